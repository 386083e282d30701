package glass.relay.app

import android.Manifest
import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.graphics.Bitmap
import android.net.Uri
import android.provider.ContactsContract
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isOn
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.google.gson.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/** The Life tab's ways out, from MainActivity with the stand-in relay playing the box. */
@RunWith(RobolectricTestRunner::class)
@Config(application = RelayApplication::class, qualifiers = "w411dp-h891dp")
class LifeTabTest {
    /**
     * The rule is empty because PairedApp launches MainActivity itself through ActivityScenario;
     * the rule only gives the tests access to the composed screen.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * Clicks the single node showing the app's string [word]. Unlike tapTag it does not wait, so
     * it fails if that text is absent or shows more than once.
     */
    private fun PairedApp.tap(word: Int) = compose.onNodeWithText(app.getString(word)).performClick()

    /** The Life tab's Finance, opened on its [section]. */
    private fun PairedApp.openFinance(section: String) {
        tap(R.string.tab_life)
        tap(R.string.life_tile_finance)
        // The row's tag is built from [section], so "goals" taps finance.section_row.goals; tapTag
        // waits for that row, while the two taps above do not wait.
        compose.tapTag("finance.section_row.$section")
    }

    /**
     * Unlike the file-level heard in PairedApp, this returns null at once when no frame of [type]
     * has gone. That lets it sit inside an idleUntil condition. As a member extension, it is the
     * one paired.heard resolves to inside this class.
     */
    private fun PairedApp.heard(type: String): JsonObject? =
        relay.heard.lastOrNull { it.get("type")?.asString == type }?.getAsJsonObject("payload")

    @Test
    fun theStoreOpensFromTheLifeTabAndInstallsAnApp() = PairedApp(
        """{"store": {"apps": [{"id": "com.example.notes", "name": "Notes", "description": "Quick notes"}]},
            "store_sheet": {"action_id": "act-1", "sheet": {"app_id": "com.example.notes", "name": "Notes",
                "permissions": [{"scope": "notes.read", "grants": "Read your notes", "reason": "To list them"}]}}}""",
    ).use { paired ->
        paired.tap(R.string.tab_life)
        compose.onNodeWithContentDescription(paired.app.getString(R.string.life_apps)).performClick()
        compose.showsText("Quick notes")
        paired.tap(R.string.store_install)
        compose.showsText("Read your notes")
        // Allowing the sheet's permissions is what sends consent.decision with the sheet's
        // action_id, act-1, which is checked below.
        paired.tap(R.string.install_allow)

        // Polls the app's life state until its installed list holds the id given in the store
        // data.
        idleUntil("the box installs it") { paired.app.conversation.life.value.installed.any { it.id == "com.example.notes" } }
        assertEquals("act-1", paired.heard("consent.decision")?.get("action_id")?.asString)
        // The open store's row reads Open now.
        compose.showsText(paired.app.getString(R.string.store_open))
        // After Back, the installed app still shows by the name Notes.
        compose.onNodeWithContentDescription(paired.app.getString(R.string.job_back)).performClick()
        compose.showsText("Notes")
    }

    @Test
    fun anAppTheBoxShowsOpensItsPage() = PairedApp("""{"apps": {"apps": [{"id": "com.example.notes", "name": "Notes"}]}}""").use { paired ->
        val life = paired.app.conversation.life
        // The app list from the data must arrive first, because app.show names only the id while
        // the waiting line shows the name Notes.
        idleUntil("the box tells its apps") { life.value.installed.isNotEmpty() }

        paired.relay.tell("app.show", JsonObject().apply { addProperty("app", "com.example.notes") })

        compose.showsText(paired.app.getString(R.string.app_waiting, "Notes"))
        // The phone answers by sending app.open with the id under appId, and life's opening then
        // goes back to null.
        idleUntil("the box hears the app open") { paired.heard("app.open")?.get("appId")?.asString == "com.example.notes" }
        idleUntil("the launch is taken") { life.value.opening == null }
    }

    @Test
    fun anAutomationIdeaPutsItsWordsInTheComposer() = PairedApp("""{"automations": {"automations": []}}""").use { paired ->
        paired.tap(R.string.tab_life)
        paired.tap(R.string.life_tile_automations)
        compose.showsText(paired.app.getString(R.string.automation_idea_other))
        paired.tap(R.string.automation_idea_other)

        val words = paired.app.getString(R.string.automation_idea_other_line)
        idleUntil("the composer holds the idea's words") {
            // The node must match both a set-text action and the words, so a plain label with the
            // same words does not count as the composer.
            compose.onAllNodes(hasSetTextAction() and hasText(words)).fetchSemanticsNodes().isNotEmpty()
        }
    }

    /**
     * READ_CONTACTS is granted in before, ahead of the activity launch, so the import does not
     * stop at a permission request the way it does in the next test.
     */
    @Test
    fun peopleSharesThePhonesContacts() = PairedApp(before = { shadowOf(it).grantPermissions(Manifest.permission.READ_CONTACTS) }).use { paired ->
        Robolectric.buildContentProvider(PhoneContacts::class.java).create(ContactsContract.AUTHORITY)
        paired.tap(R.string.tab_life)
        paired.tap(R.string.life_tile_people)
        compose.onNodeWithContentDescription(paired.app.getString(R.string.settings_title)).performClick()
        compose.onNodeWithText("Import from contacts").performClick()
        compose.showsText("Ana Lima")
        compose.onNodeWithText("Ana Lima").performClick()
        paired.tap(R.string.contacts_share)

        // The whole payload is matched as text, so the number passes wherever it sits in the
        // frame's shape.
        idleUntil("the box gets the contacts") { paired.heard("people.contacts.put")?.toString()?.contains("+14155550199") == true }
    }

    @Test
    fun peopleSaysWhyWhenContactsAreRefused() = PairedApp().use { paired ->
        paired.tap(R.string.tab_life)
        paired.tap(R.string.life_tile_people)
        compose.onNodeWithContentDescription(paired.app.getString(R.string.settings_title)).performClick()
        compose.onNodeWithText("Import from contacts").performClick()
        compose.showsText(paired.app.getString(R.string.people_contacts_disclosure_title))
        // Without the grant, Continue on the disclosure asks for the permission, and Robolectric
        // records that request instead of showing a dialog.
        paired.tap(R.string.meet_continue)

        paired.activity.onActivity { activity ->
            val asked = shadowOf(activity).lastRequestedPermission
            // The recorded request is answered as denied under its own request code, which is what
            // the app's result handler receives after a refusal.
            activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        }
        compose.showsText(paired.app.getString(R.string.people_contacts_not_granted))
    }

    @Test
    fun moneyIsPutTowardAFinanceGoal() = PairedApp(
        """{"finance": {"available": true, "goals": [{"id": "g1", "name": "Trip", "target": 1000, "saved": 200, "currency": "USD"}]}}""",
    ).use { paired ->
        paired.openFinance("goals")
        compose.tapTag("finance.goal.fund")

        // The amount field is found by its label on an editable node.
        compose.onNode(hasSetTextAction() and hasText(paired.app.getString(R.string.finance_amount))).performTextInput("50")
        compose.tapTag("finance.goal.fund_confirm")

        val goal = { paired.relay.finance.state.getAsJsonArray("goals")[0].asJsonObject }
        idleUntil("the box puts 50 toward the goal") { goal().get("saved").asDouble == 250.0 }
        // A substring match accepts 250 inside a longer text, such as a formatted amount.
        compose.showsText("250", substring = true)
    }

    @Test
    fun aRoomClearedInTheTaxDetailsIsClearedOnTheBox() = PairedApp(
        """{"finance": {"available": true, "tax": {"year": 2026, "profile": {"rrsp_room": 5000}}}}""",
    ).use { paired ->
        paired.openFinance("taxes")
        compose.tapTag("finance.tax.details")

        // Clearing the field leaves the room empty rather than setting it to zero.
        compose.onNode(hasSetTextAction() and hasText(paired.app.getString(R.string.finance_rrsp_room))).performTextClearance()
        compose.tapTag("finance.tax.profile_save")

        val room = { paired.relay.finance.state.getAsJsonObject("tax").getAsJsonObject("profile").get("rrsp_room") }
        // The room started as the number 5000. Once cleared, it must reach the box as an object
        // whose amount is JSON null, not as a number or a missing key.
        idleUntil("the box clears the RRSP room") { room().isJsonObject && room().asJsonObject.get("amount").isJsonNull }
    }

    @Test
    fun aFinanceGoalRemovedLeavesThePage() = PairedApp(
        """{"finance": {"available": true, "goals": [{"id": "g1", "name": "Trip", "target": 1000, "saved": 200, "currency": "USD"}]}}""",
    ).use { paired ->
        paired.openFinance("goals")
        compose.tapTag("finance.goal.remove")
        compose.tapTag("finance.goal.remove_confirm")

        compose.showsText(paired.app.getString(R.string.finance_goals_empty))
        // The only goal, g1, is gone from the box as well as from the screen.
        assertEquals(0, paired.relay.finance.state.getAsJsonArray("goals").size())
    }

    @Test
    fun aRevenueKeyConnectsItsSource() = PairedApp(
        """{"finance": {"available": true, "revenue": {"sources": [{"id": "s1", "kind": "stripe", "status": "reauth"}]}}}""",
    ).use { paired ->
        paired.openFinance("revenue")
        // The source kind stripe is shown through the connect button's format as Stripe.
        val connect = paired.app.getString(R.string.finance_connect_named, "Stripe")
        compose.showsText(connect)
        compose.onNodeWithText(connect).performClick()

        // The key's problem shows as it is typed, and goes once the key is a restricted one.
        val field = compose.onNode(hasSetTextAction())
        field.performTextInput("rk")
        compose.showsText(paired.app.getString(R.string.finance_key_not_restricted))
        // performTextInput appends, so after this the field holds rk_test_51H.
        field.performTextInput("_test_51H")
        compose.tapTag("finance.revenue.key_connect")

        val source = { paired.relay.finance.state.getAsJsonObject("revenue").getAsJsonArray("sources")[0].asJsonObject }
        // The source's status moves from reauth in the data to ok.
        idleUntil("the box connects the Stripe source") { source().get("status").asString == "ok" }
        compose.showsText(paired.app.getString(R.string.finance_connected))
        idleUntil("the key sheet closes") { compose.onAllNodesWithTag("finance.revenue.key_connect").fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun aFinanceActionIsApproved() = PairedApp(
        """{"finance": {"available": true, "actions": [{"id": "a1", "title": "Cancel the old gym plan"}]}}""",
    ).use { paired ->
        paired.openFinance("actions")
        compose.tapTag("finance.action.approve")

        compose.showsText(paired.app.getString(R.string.finance_action_starting))
        // Once a1, the only action, is approved, the list shows its empty text.
        compose.showsText(paired.app.getString(R.string.finance_actions_empty))
    }

    @Test
    fun aFinanceActionOpensFromItsRow() = PairedApp(
        """{"finance": {"available": true, "actions": [{"id": "a1", "title": "Cancel the old gym plan", "detail": "Unused since March"}]}}""",
    ).use { paired ->
        paired.openFinance("actions")
        compose.tapTag("finance.action.open")

        compose.showsText("Unused since March")
    }

    @Test
    fun theTaxYearIsExportedAndOfferedToShare() = PairedApp(
        """{"finance": {"available": true, "tax": {"year": 2025},
            "transactions": [{"id": "t1", "date": "2025-03-02", "name": "Design invoice", "amount": 1200, "currency": "USD"}]}}""",
    ).use { paired ->
        paired.openFinance("taxes")
        compose.tapTag("finance.tax.export")

        lateinit var chooser: Intent
        idleUntil("the export is offered to share") {
            // Drains started activities in order until one is a chooser, and ends at null if none
            // is; any activities started before the chooser are used up along the way.
            generateSequence { shadowOf(paired.app).nextStartedActivity }.firstOrNull { it.action == Intent.ACTION_CHOOSER }
                ?.also { chooser = it } != null
        }
        // The chooser wraps the actual send intent under EXTRA_INTENT.
        @Suppress("DEPRECATION") val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND to "text/csv", send.action to send.type)
        @Suppress("DEPRECATION") val csv = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        // The app's own file behind the shared uri: FileProvider's tax-export folder in the cache.
        assertEquals("${paired.app.packageName}.files", csv.authority)
        // The uri's last segment is the file name inside the cache's tax-export folder.
        val text = File(File(paired.app.cacheDir, "tax-export"), csv.lastPathSegment!!).readText()
        // The file's text is also the failure message, and the transaction's name is expected to
        // appear in quotes.
        assertTrue(text, "\"Design invoice\"" in text)
    }

    /**
     * Native graphics mode lets Bitmap.compress write real JPEG bytes for the picked file.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun aTaxReceiptIsFiledFromAPickedPhoto() = PairedApp(
        """{"finance": {"available": true, "tax": {"year": 2025, "can": {"photo": true}}}}""",
    ).use { paired ->
        paired.openFinance("taxes")
        compose.showsText(paired.app.getString(R.string.finance_add_receipt))
        paired.tap(R.string.finance_add_receipt)
        compose.tapTag("finance.tax.upload_photo")
        val picked = File(paired.app.cacheDir, "receipt.jpg").apply {
            // A 64 by 48 JPEG written to the cache is the photo returned as the pick.
            outputStream().use { Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        }
        paired.activity.onActivity { activity ->
            val asked = shadowOf(activity).nextStartedActivityForResult.intent
            // The picker's launch is only recorded. It is answered with RESULT_OK and the file's
            // uri as the result data.
            shadowOf(activity).receiveResult(asked, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
        }

        val documents = { paired.relay.finance.state.getAsJsonObject("tax").getAsJsonArray("documents") }
        // documents may be absent before the upload, so the any is null-safe and compared with
        // true.
        idleUntil("the box files the receipt") { documents()?.any { it.asJsonObject.get("kind").asString == "receipt" } == true }
        idleUntil("the upload closes") { compose.onAllNodesWithTag("finance.tax.upload_photo").fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun yourTaxDetailsAreSavedAndShown() = PairedApp(
        """{"finance": {"available": true, "tax": {"year": 2025, "profile": {"employment": {"gross": 60000, "source": "paystub"}, "self_employed": false}}}}""",
    ).use { paired ->
        paired.openFinance("taxes")
        compose.tapTag("finance.tax.details")
        // The switch starts false in the data, so one tap turns self_employed on.
        compose.tapTag("finance.tax.self_employed")
        compose.tapTag("finance.tax.profile_save")

        val profile = { paired.relay.finance.state.getAsJsonObject("tax").getAsJsonObject("profile") }
        idleUntil("the box keeps the switch") { profile().get("self_employed").asBoolean }
        idleUntil("the details close") { compose.onAllNodesWithTag("finance.tax.profile_save").fetchSemanticsNodes().isEmpty() }
        // Opened again, the details are the box's new profile.
        compose.tapTag("finance.tax.details")
        // The reopened sheet must show the switch on, which means it reads the profile the box now
        // holds.
        idleUntil("the switch reads on") { compose.onAllNodes(hasTestTag("finance.tax.self_employed") and isOn()).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun aCompanyNumberIsGotReadAndReleased() = PairedApp(
        """{"account": {"phone": "+14155550123"}, "line": {"numbers": ["+14155550100"]}}""",
        signedIn = true,
    ).use { paired ->
        paired.tap(R.string.tab_life)
        paired.tap(R.string.life_tile_people)
        compose.onNodeWithText("Company number").performClick()
        compose.showsText(paired.app.getString(R.string.line_get))
        paired.tap(R.string.line_get)

        // The number is shown grouped, as +1 415 555 0100, while it is stored as +14155550100.
        compose.showsText("+1 415 555 0100")
        assertEquals("+14155550100", paired.services.line?.get("number")?.asString)
        paired.tap(R.string.line_release)
        val release = paired.app.getString(R.string.line_release)
        // After the first tap, Release shows both on the page and in the confirm dialog; requiring
        // a dialog ancestor picks the dialog's button.
        compose.onNode(hasText(release) and hasAnyAncestor(isDialog())).performClick()

        compose.showsText(paired.app.getString(R.string.line_none))
        assertNull(paired.services.line?.get("number"))
        // Once released, the number goes back onto the services' list of free numbers.
        assertEquals(listOf("+14155550100"), paired.services.freeNumbers.toList())
    }
}

/** The phone's contacts as the test fills them: the data rows the contacts reader asks for, in SQLite as the provider keeps them. */
class PhoneContacts : ContentProvider() {
    /**
     * The database is lazy, so it is built on the first query rather than in onCreate; every query
     * after that reads the same two rows.
     */
    private val data by lazy {
        // create(null) makes a database that lives only in memory.
        SQLiteDatabase.create(null).apply {
            // The columns follow the contacts Data names. For the name row, data1 to data3 are the
            // display, given and family names.
            execSQL("CREATE TABLE data (lookup TEXT, mimetype TEXT, data1, data2, data3, data4, data5, data6, data7)")
            val row = "INSERT INTO data (lookup, mimetype, data1, data2, data3) VALUES (?, ?, ?, ?, ?)"
            execSQL(row, arrayOf("ana", ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, "Ana Lima", "Ana", "Lima"))
            execSQL(row, arrayOf("ana", ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, "+14155550199", 2, ""))
        }
    }

    /**
     * onCreate reports success without doing any work, since the rows are made lazily.
     */
    override fun onCreate() = true

    /**
     * The uri, projection, selection, args and sort are all ignored, so every query gets both
     * rows, name and phone alike.
     */
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor =
        data.rawQuery("SELECT * FROM data", null)

    /**
     * Writes are refused: insert returns null, and delete and update touch no rows.
     */
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
}
