package glass.relay.app.ui

import android.content.Context
import glass.relay.app.RelayApplication
import glass.relay.bridge.people.MobileNumberLookup

/** Reads the phone's own number. */
internal suspend fun meetInviteNumberLookup(context: Context): MobileNumberLookup = RelayApplication.from(context).ownNumber.read()
