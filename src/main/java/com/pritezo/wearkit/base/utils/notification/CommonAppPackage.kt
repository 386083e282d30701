/*
 * Holds Android application package names as Kotlin const val strings, grouped under readable
 * names, for the notification utilities to compare against a package name. Because const val
 * values are inlined at each call site at compile time, changing a value here only reaches callers
 * after they are recompiled. Some names share one string: deprecated aliases keep an older name
 * alive, and ReplaceWith points callers to the current constant. Equal strings are
 * indistinguishable in any equality check, so code cannot tell two constants with the same value
 * apart.
 */
package com.pritezo.wearkit.base.utils.notification

object CommonAppPackage {

    /**
     * @see <a href="https://play.google.com/store/apps/details?id=com.android.mms">
     *    标准短信 </a>
     */
    @Deprecated(
        "",
        replaceWith = ReplaceWith("SMS")
    )
    /**
     * Holds the same string as SMS, so a package equal to "com.android.mms" matches both names.
     * Deprecation with ReplaceWith only changes which name callers write, never what they match.
     */
    const val SMS_STANDARD = "com.android.mms"

    /**
     * An exact comparison against SMS does not match MMS_SERVICE, because
     * "com.android.mms.service" is a different string. Only a prefix check such as startsWith(SMS)
     * would cover both.
     */
    const val SMS = "com.android.mms"

    /**
     * @see <a href="https://play.google.com/store/apps/details?id=com.samsung.android.messaging">
     *    三星短信 </a>
     */
    const val SMS_SAMSUNG = "com.samsung.android.messaging"

    /**
     * @see <a href="https://play.google.com/store/apps/details?id=com.google.android.apps.messaging">
     *    谷歌短信 </a>
     */
    const val SMS_GOOGLE = "com.google.android.apps.messaging"

    /**
     * @see <a href="https://play.google.com/store/apps/details?id=com.oneplus.mms">
     *    一加短信 </a>
     */
    const val SMS_ONE_PLUS = "com.oneplus.mms"

    /**
     * @see <a href="https://play.google.com/store/apps/details?id=com.hihonor.mms">
     *    荣耀短信 </a>
     */
    const val SMS_HONOR = "com.hihonor.mms"

    /**
     * @see <a href="https://play.google.com/store/apps/details?id=com.android.messaging">
     *    华为|vivo|5元短信等 </a>
     */
    const val SMS_OTHERS = "com.android.messaging"

    /**
     * @see <a href="https://play.google.com/store/apps/details?id=net.one97.paytm">
     *     Paytm - UPI, Cards, Shopping</a>
     */
    const val PAYTM = "net.one97.paytm"

    /**
     * @see <a href="https://play.google.com/store/apps/details?id=com.clearland.kismetos">
     *     Kismet OS - AI Concierge</a>
     */
    const val KISMETOS = "com.clearland.kismetos"


    /**
     * @see <a href="https://play.google.com/store/apps/details?id=com.zing.zalo">
     *     Zalo - Video Call</a>
     */
    const val ZALO = "com.zing.zalo"

    /**
     * @see <a href="https://play.google.com/store/apps/details?id=com.makemytrip">
     *     MakeMyTrip</a>
     */
    const val MAKE_MY_TRIP = "com.makemytrip"

    /**
     * @see <a href="https://play.google.com/store/apps/details?id=in.startv.hotstar">
     *     Jio Hotstar</a>
     */
    const val JIO_HOTSTAR = "in.startv.hotstar"

    /**
     * @see <a href="https://play.google.com/store/apps/details?id=com.gaana">
     *     Gaana</a>
     */
    const val GAANA = "com.gaana"

    /**
     *  @see <a href="https://play.google.com/store/apps/details?id=com.application.zomato">
     *     Zomato</a>
     */
    const val ZOMATO = "com.application.zomato"

    /**
     * @see <a href="https://play.google.com/store/apps/details?id=com.google.android.gm">
     *     Gmail</a>
     */
    const val EMAIL_GMAIL = "com.google.android.gm"

    /**
     * @see <a href="https://play.google.com/store/apps/details?id=com.microsoft.office.outlook">
     *     Microsoft Outlook: Organize Email & Calendar</a>
     */
    const val EMAIL_OUTLOOK = "com.microsoft.office.outlook"

    /**
     * EMAIL_18 holds the identical string, so a match on one of these two names is also a match on
     * the other.
     */
    const val EMAIL = "com.android.email"

    /**------------ 以下未定义  ------------*/

    const val EMAIL_1 = "com.google.android.gm"

    /**
     * The numbered EMAIL_n names carry no meaning beyond their string values. EMAIL_1 equals
     * EMAIL_GMAIL and EMAIL_6 equals EMAIL_OUTLOOK, so a set built from all of these collapses
     * those pairs into single entries.
     */
    const val EMAIL_2 = "com.tencent.androidqqmail"

    const val EMAIL_3 = "com.netease.mail"

    const val EMAIL_4 = "com.netease.mobimail"

    const val EMAIL_5 = "com.yahoo.mobile.client.android.mail"

    const val EMAIL_6 = "com.microsoft.office.outlook"

    const val EMAIL_7 = "com.my.mail"

    const val EMAIL_8 = "com.mailbox.email"

    const val EMAIL_9 = "com.appple.app.email"

    const val EMAIL_10 = "com.tohsoft.mail.email.emailclient"

    const val EMAIL_11 = "ru.mail.mailapp"


    const val EMAIL_12 = "me.bluemail.mail"

    const val EMAIL_13 = "net.daum.android.solmail"

    const val EMAIL_14 = "ch.protonmail.android"

    const val EMAIL_15 = "park.outlook.sign.in.clint"

    const val EMAIL_16 = "park.yahoo.sign.in.app"

    const val EMAIL_17 = "com.google.android.apps.inbox"

    const val EMAIL_18 = "com.android.email"

    const val EMAIL_19 = "com.google.android.gm.lite"

    const val EMAIL_20 = "com.huawei.email"


    const val QQ = "com.tencent.mobileqq"


    const val WECHAT = "com.tencent.mm"
    /**
     * WHATS_APP and WHATS_APP_BUSINESS are distinct strings. Exact equality with "com.whatsapp"
     * leaves "com.whatsapp.w4b" unmatched, while startsWith(WHATS_APP) would match both. A caller
     * must choose which behaviour it wants.
     */
    const val WHATS_APP = "com.whatsapp"

    const val APPLE_MUSIC = "com.apple.android.music"

    const val NETFLIX = "com.netflix.mediaclient"

    const val MY_GP = "com.cc.grameenphone"

    @Deprecated(
        message = ("This package is MyGP, not Google Pay. Use MY_GP instead."),
        replaceWith = ReplaceWith("MY_GP")
    )
    const val GPAY = "com.cc.grameenphone"

    const val ZOOM = "us.zoom.videomeetings"

    const val MYNTRA = "com.myntra.android"

    const val PHONEPE = "com.phonepe.app"

    const val AMAZON = "com.amazon.mShop.android.shopping"

    const val AMAZON_IN = "in.amazon.mShop.android.shopping"

    const val SPOTIFY = "com.spotify.music"

    const val YOUTUBE_MUSIC = "com.google.android.apps.youtube.music"

    const val FLIPKART = "com.flipkart.android"

    @Deprecated(
        "",
        replaceWith = ReplaceWith("TIKTOK")
    )
    /**
     * TIKTOK_STANDARD has the same value as TIKTOK, so switching uses to TIKTOK through
     * ReplaceWith keeps matching behaviour unchanged.
     */
    const val TIKTOK_STANDARD = "com.ss.android.ugc.trill"

    const val TIKTOK = "com.ss.android.ugc.trill"

    //国内tiktok
    const val DOUYIN = "com.ss.android.ugc.aweme"
    const val JIOTV = "com.jio.jioplay.tv"
    const val JIOSAAVN = "com.jio.media.jiobeats"
    const val PAYTM_MALL = "com.paytmmall"
    const val PAYTM_BUSINESS = "com.paytm.business"
    const val PAYTM_MONEY = "com.paytmmoney"
    const val MYJIO = "com.jio.myjio"
    const val PINTEREST = "com.pinterest"
    const val BIGBASKET = "com.bigbasket.mobileapp"
    const val OLA = "com.olacabs.customer"
    const val UBER = "com.ubercab"
    const val RAPIDO = "com.rapido.passenger"
    const val LINKEDIN = "com.linkedin.android"
    const val LINKEDIN_LITE = "com.linkedin.android.lite"
    const val DAILYHUNT = "com.eterno"
    const val DAILYHUNT_GO = "com.eterno.go"

    const val BLINKIT = "com.grofers.customerapp"
    const val ZEPTO = "com.zeptoconsumerapp"
    const val SWIGGY = "in.swiggy.android"

    const val AJIO = "com.ril.ajio"
    const val WHATS_APP_BUSINESS = "com.whatsapp.w4b"
    /**
     * GOOGLE_PAY is a different string from MY_GP and GPAY. Matching on GPAY therefore never
     * catches "com.google.android.apps.nbu.paisa.user".
     */
    const val GOOGLE_PAY = "com.google.android.apps.nbu.paisa.user"
    const val BOOK_MY_SHOW = "com.bt.bms"

    const val INSHORTS = "com.nis.app"
    const val GOOGLE_CALENDAR = "com.google.android.calendar"
    const val GOOGLE_DRIVE = "com.google.android.apps.docs"
    /**
     * Android package names are case-sensitive, so the capital S in "com.Slack" must be kept.
     * Equality with "com.slack" would not match.
     */
    const val SLACK = "com.Slack"
    const val YONO_BY_SBI = "com.sbi.lotusintouch"
    const val HDFC = "com.hdfcbank.android.now"
    const val IMOBILE_PAY = "com.csam.icici.bank.imobile"
    const val TELEGRAM = "org.telegram.messenger"
    const val TWITTER = "com.twitter.android"
    const val TWITTER_LITE = "com.twitter.android.lite"
    const val FACEBOOK = "com.facebook.katana"
    const val FACEBOOK_LITE = "com.facebook.lite"
    const val FACEBOOK_MESSENGER = "com.facebook.orca"
    const val FACEBOOK_MESSENGER_LITE = "com.facebook.mlite"
    const val VIBER = "com.viber.voip"
    const val SNAPCHAT = "com.snapchat.android"

    /**
     * TIKTOK_MUSICAL_LY and TIKTOK differ in value. A check that should cover both apps has to
     * list both names.
     */
    const val TIKTOK_MUSICAL_LY = "com.zhiliaoapp.musically"
    const val INSTAGRAM = "com.instagram.android"
    const val THREADS = "com.instagram.barcelona"
    const val HIKE = "com.bsb.hike"
    const val DING_TALK = "com.alibaba.android.rimet"
    const val AHA = "ahaflix.tv"
    const val WYNK_MUSIC = "com.bsbportal.music"
    const val AIRTEL = "com.myairtelapp"
    const val LARK = "com.ss.android.lark"
    const val LARK_SUITE = "com.larksuite.suite"

    @Deprecated(
        message = "",
        replaceWith = ReplaceWith("SKYPE")
    )
    const val SKYPE_STANDARD = "com.skype.raider"
    /**
     * SKYPE_INSIDER and SKYPE_ROVER share the "com.skype." prefix with SKYPE but are separate
     * strings. Matching on SKYPE alone catches only "com.skype.raider".
     */
    const val SKYPE = "com.skype.raider"
    const val SKYPE_INSIDER = "com.skype.insiders"
    const val SKYPE_ROVER = "com.skype.rover"
    const val LINE = "jp.naver.line.android"
    const val KAKAO_TALK = "com.kakao.talk"
    const val YOUTUBE = "com.google.android.youtube"
    const val CRICBUZZ = "com.cricbuzz.android"
    /**
     * HOTSTAR_ONLY and HOTSTAR_DPLUS both begin with JIO_HOTSTAR's "in.startv.hotstar". A
     * startsWith(JIO_HOTSTAR) test would match all three, while exact equality matches only one.
     */
    const val HOTSTAR_ONLY = "in.startv.hotstaronly"
    const val MMS_SERVICE = "com.android.mms.service"
    const val YOUTUBE_KIDS = "com.google.android.apps.youtube.kids"
    const val HOTSTAR_DPLUS = "in.startv.hotstar.dplus"

    /**
     * PRIME_VIDEO_LIVINGROOM and PRIME_VIDEO are unrelated strings that share no common prefix
     * beyond "com.amazon.", so each has to be listed on its own.
     */
    const val PRIME_VIDEO_LIVINGROOM = "com.amazon.amazonvideo.livingroom"

    const val PRIME_VIDEO = "com.amazon.avod.thirdpartyclient"
    const val MICROSOFT_TEAMS = "com.microsoft.teams"
    const val CULT_FIT = "fit.cure.android"
    const val NYKAA_MAN = "com.fsn.nykaa.man"
    const val URBAN_COMPANY = "com.urbanclap.urbanclap"
    const val TITAN_SMART_WORLD = "com.titan.smartworld"
    /**
     * Both values start with "com.titan.", but the suffixes differ. A prefix test on "com.titan."
     * would match both constants.
     */
    const val FASTRACK_SMART_WORLD = "com.titan.fastrack.reflex"
}
