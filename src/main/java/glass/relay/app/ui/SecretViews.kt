/*
 * Compose building blocks for a secret-entry form: a native EditText bridged through AndroidView,
 * an account dropdown, a photo field and a composable that holds a SecureCount reference on the
 * window. Each field reports to a shared SecretForm under its name: text through attach and
 * changed, choices through pick, images through picture. PictureBox hands the picked Uri to fit on
 * the IO dispatcher, which decodes it, asks PictureBudget for the first rung that yields bytes and
 * packs them. A local status state then drives the icon and label. SecureWindow pairs an acquire
 * on entering composition with a release on dispose.
 */
package glass.relay.app.ui

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Typeface
import android.net.Uri
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material.icons.outlined.Photo
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import glass.relay.app.R
import glass.relay.app.telemetry.TrackedDropdownMenuItem
import glass.relay.app.telemetry.rememberTrackedLauncher
import glass.relay.app.telemetry.tapClickable
import glass.relay.bridge.conversation.PictureBudget
import glass.relay.bridge.conversation.SecretKeyboard
import glass.relay.bridge.steer.ControlKind
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Single-line EditText for a secret field; input type, IME options and autofill hints come from [SecretKeyboard]. */
@Composable
fun SecretBox(
    form: SecretForm,
    name: String,
    numeric: Boolean,
    hint: String,
    enabled: Boolean,
    focusOnStart: Boolean = false,
    round: Boolean = false,
) {
    val ink = Palette.ink.toArgb()
    val inkDim = Palette.inkDim.toArgb()
    // Keyed on name and numeric, so the keyboard settings are rebuilt only when one of those
    // changes. Recomposing with other arguments reuses them.
    val keyboard = remember(name, numeric) { SecretKeyboard.of(name, numeric) }
    // Round fields are a taller pill on the surface colour; the others a rounded box on the lift colour.
    val shape = if (round) CircleShape else RoundedCornerShape(22.dp)
    val fill = if (round) Palette.surface else Palette.lift
    Box(
        Modifier
            .fillMaxWidth()
            .defaultMinSize(minHeight = if (round) 52.dp else 44.dp)
            .clip(shape)
            .background(fill)
            .padding(horizontal = if (round) 20.dp else 16.dp),
        contentAlignment = Alignment.CenterStart,
    ) {
        // The factory runs once per view, while update reruns on every recomposition. Colours,
        // hint and enabled follow state, but anything set in the factory is not reapplied.
        AndroidView(
            modifier = Modifier.fillMaxWidth(),
            factory = { ctx ->
                EditText(ctx).apply {
                    // Removing the EditText's own background lets the Box's clipped fill show
                    // through as the only field shape.
                    background = null
                    setPadding(0, 0, 0, 0)
                    isSingleLine = true
                    inputType = keyboard.inputType
                    typeface = Typeface.DEFAULT
                    imeOptions = keyboard.imeOptions
                    setAutofillHints(*keyboard.autofillHints.toTypedArray())
                    importantForAutofill = View.IMPORTANT_FOR_AUTOFILL_YES
                    textSize = 16f
                    // The view is handed to the form under this name before the text watcher is
                    // added.
                    form.attach(name, this)
                    addTextChangedListener(object : TextWatcher {
                        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit

                        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit

                        override fun afterTextChanged(s: Editable?) {
                            // A null Editable is reported as an empty string, so the form always
                            // receives a non-null CharSequence.
                            form.changed(name, s ?: "")
                        }
                    })
                    // post defers the focus request until the view has been attached, since the
                    // factory runs before it is in a window.
                    if (focusOnStart) post { requestFocus() }
                }
            },
            update = {
                it.setTextColor(ink)
                it.setHintTextColor(inkDim)
                it.hint = hint
                it.isEnabled = enabled
            },
        )
    }
}

/** Dropdown for choosing one of [options] (id to label); the chosen id is stored in the form under [name].
 *  Shows a placeholder until something is picked. */
@Composable
fun AccountPicker(form: SecretForm, name: String, options: List<Pair<String, String>>, enabled: Boolean) {
    var open by remember { mutableStateOf(false) }
    val selection = form.picked[name]
    // The label is null both when nothing is picked and when the stored id matches no option. For
    // example, picked "b" with options [("a", "Main")] gives null, so the placeholder shows.
    val shown = selection?.let { chosen -> options.firstOrNull { it.first == chosen }?.second }
    Box(
        Modifier
            .fillMaxWidth()
            .defaultMinSize(minHeight = 44.dp)
            .clip(RoundedCornerShape(22.dp))
            .background(Palette.lift)
            .tapClickable("secret.account_picker.card_choose", ControlKind.FIELD, role = Role.DropdownList, item = name, enabled = enabled) { open = true }
            .padding(horizontal = 16.dp),
        contentAlignment = Alignment.CenterStart,
    ) {
        Text(text = shown ?: stringResource(R.string.card_choose),
            color = if (shown == null) Palette.inkDim else Palette.ink, style = RelayType.body)
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            // Each item is tagged with the field name plus its index, so the third option becomes
            // "<name>.2".
            options.forEachIndexed { index, (option, label) ->
                TrackedDropdownMenuItem("secret.account_picker.option", ControlKind.FIELD,
                    text = { Text(label) },
                    onClick = { form.pick(name, option); open = false }, item = "$name.$index")
            }
        }
    }
}

/** Picture field: opens the photo picker for an image, fits it with [fit] and stores the result in the form
 *  under [name]. Shows the current [PictureStatus]. */
@Composable
fun PictureBox(form: SecretForm, name: String) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The status lives only in this composition and starts at Empty. It is not read back from the
    // form.
    val status = remember { mutableStateOf(PictureStatus.Empty) }
    val launcher = rememberTrackedLauncher("picker.photos.secret", ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri == null) return@rememberTrackedLauncher
        status.value = PictureStatus.Loading
        // The previous picture is cleared before fitting starts, so the form holds no picture
        // while loading or after a failed fit.
        form.picture(name, null)
        scope.launch {
            // Decoding and compressing block, so fit runs on the IO dispatcher. Both a null result
            // (unreadable image) and TooBusy fall back to Empty.
            when (val frame = withContext(Dispatchers.IO) { fit(context, uri) }) {
                is PictureFit.Fitted -> {
                    form.picture(name, frame.value)
                    status.value = PictureStatus.Chosen
                }
                else -> status.value = PictureStatus.Empty
            }
        }
    }
    val chosen = status.value == PictureStatus.Chosen
    Row(
        Modifier
            .fillMaxWidth()
            .defaultMinSize(minHeight = 44.dp)
            .clip(RoundedCornerShape(22.dp))
            .background(Palette.lift)
            .tapClickable("secret.picture_box.pick_screenshot", ControlKind.FIELD, role = Role.Button, item = name) {
                // ImageOnly limits the picker to still images.
                launcher.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
            }
            .padding(horizontal = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        val ink = if (chosen) Palette.ink else Palette.inkMid
        Icon(
            imageVector = if (chosen) Icons.Outlined.Check else Icons.Outlined.Photo,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = ink,
        )
        // Each status carries a string resource id for its label.
        Text(text = stringResource(status.value.words), color = ink, style = RelayType.body)
    }
}

/** Decodes the picked image and re-encodes it at the first [PictureBudget] rung that fits.
 *  Returns `Fitted` with the packed value, `TooBusy` when no rung fits, or null when the image
 *  can't be read. The encoded bytes are zeroed after packing. */
private fun fit(context: Context, uri: Uri): PictureFit? {
    // A failure to open or decode the stream, a null stream, or a null bitmap from decodeStream
    // all end in a null result.
    val source = try {
        context.contentResolver.openInputStream(uri)?.use(BitmapFactory::decodeStream)
    } catch (e: Exception) {
        null
    } ?: return null
    return try {
        // The lambda turns one rung into encoded bytes, or null when the rung gives no usable
        // size. A null overall result maps to TooBusy.
        val jpeg = PictureBudget.firstFitting { rung ->
            val (width, height) = PictureBudget.scale(source.width, source.height, rung.side)
            if (width == 0) return@firstFitting null // no usable size at this rung
            // When the scale leaves the size unchanged, the source is reused without making a
            // copy. For example, 800×600 scaled to 800×600 compresses the source itself.
            val scaled = if (width == source.width && height == source.height) {
                source
            } else {
                Bitmap.createScaledBitmap(source, width, height, true)
            }
            val out = ByteArrayOutputStream()
            // PNG ignores the quality argument. JPEG rungs must carry a quality, or the !! throws.
            if (rung.isPNG) {
                scaled.compress(Bitmap.CompressFormat.PNG, 100, out)
            } else {
                scaled.compress(Bitmap.CompressFormat.JPEG, rung.quality!!, out)
            }
            // Only a scaled copy is recycled here. The source is still needed for later rungs and
            // is recycled in the finally block.
            if (scaled !== source) scaled.recycle()
            out.toByteArray()
        }
        if (jpeg == null) {
            PictureFit.TooBusy
        } else {
            val packed = PictureFit.Fitted(PictureBudget.value(jpeg))
            // The encoded bytes are zeroed only after PictureBudget.value has produced the packed
            // value from them.
            jpeg.fill(0)
            packed
        }
    } finally {
        // The finally block recycles the source on every path, including exceptions thrown while
        // scaling, compressing or packing.
        source.recycle()
    }
}

/** Holds a [SecureCount] reference on the hosting activity's window while in composition
 *  and releases it on dispose. Does nothing when there is no activity window. */
@Composable
fun SecureWindow() {
    // Contexts with no activity, and activities with no window, skip the effect entirely, so no
    // acquire happens.
    val activity = LocalContext.current.findActivity() ?: return
    val window = activity.window ?: return
    // Keyed on the window: if it changes, the old window is released before the new one is
    // acquired, so every acquire is matched by exactly one release.
    DisposableEffect(window) {
        SecureCount.acquire(window)
        onDispose { SecureCount.release(window) }
    }
}

/** Walks the context wrappers down to the hosting activity, if any. */
private fun Context.findActivity(): Activity? {
    var context = this
    // The loop unwraps nested ContextWrappers until it reaches an Activity. A base that is neither
    // an Activity nor a wrapper ends the walk with null.
    while (context !is Activity) {
        if (context !is ContextWrapper) return null
        context = context.baseContext
    }
    return context
}

/** A line of body text in [color], muted by default. */
@Composable
fun BoxNote(words: String, color: Color = Palette.inkMid) {
    Text(text = words, color = color, style = RelayType.body)
}
