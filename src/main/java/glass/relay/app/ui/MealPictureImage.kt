package glass.relay.app.ui

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import glass.relay.app.RelayApplication
import glass.relay.bridge.meet.MeetFitnessPicture

/** One meal photo, loaded from the app's storage. Null when it can't be loaded. */
private suspend fun mealPictureImage(app: RelayApplication, picture: MeetFitnessPicture): ImageBitmap? =
    BoxPictures.fetch(app, picture.path)?.bitmap?.asImageBitmap()
