/*
 * Declares sixteen string labels, such as Email, Phone and several messaging apps, plus a
 * StringDef annotation that lists all of them.
 */
package com.pritezo.wearkit.apis.model.special

import androidx.annotation.StringDef
import kotlin.annotation.AnnotationRetention

/**
 * BINARY retention keeps the annotation in compiled classes for lint but not at runtime, so
 * nothing rejects other strings while the app runs.
 */
@Retention(AnnotationRetention.BINARY)
@StringDef(
    WKBusinessCard.CUSTOM,
    WKBusinessCard.EMAIL,
    WKBusinessCard.PHONE,
    WKBusinessCard.FACEBOOK,
    WKBusinessCard.LINKEDIN,
    WKBusinessCard.INSTAGRAM,
    WKBusinessCard.WHATSAPP,
    WKBusinessCard.FACEBOOK_MESSENGER,
    WKBusinessCard.X,
    WKBusinessCard.SKYPE,
    WKBusinessCard.SNAPCHAT,
    WKBusinessCard.LINE,
    WKBusinessCard.QQ,
    WKBusinessCard.WECHAT,
    WKBusinessCard.ALIPAY,
    WKBusinessCard.ZALO
)
annotation class WKBusinessCard {
    companion object {
        /**
         * Any code comparing these values must use the exact spelling and case shown.
         */
        const val CUSTOM = "Custom"
        const val EMAIL = "Email"
        const val PHONE = "Phone"
        const val FACEBOOK = "Facebook"
        const val LINKEDIN = "Linkedin"
        const val INSTAGRAM = "Instagram"
        const val WHATSAPP = "WhatsApp"
        const val FACEBOOK_MESSENGER = "FacebookMessenger"
        const val X = "X"
        const val SKYPE = "Skype"
        const val SNAPCHAT = "Snapchat"
        const val LINE = "Line"
        const val QQ = "QQ"
        const val WECHAT = "Wechat"
        const val ALIPAY = "Alipay"
        const val ZALO = "zalo"
    }
}
