package glass.relay.app.telemetry

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.os.Handler
import android.os.Looper
import android.text.InputType
import android.view.PixelCopy
import android.view.View
import android.view.ViewGroup
import android.view.accessibility.AccessibilityNodeInfo
import android.webkit.WebView
import android.widget.EditText
import glass.relay.bridge.diagnostics.BugShot
import java.io.ByteArrayOutputStream
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

/** Captures the current window for a bug report and blurs text inputs and web surfaces before
 * the picture is encoded. Screens whose treatment is blank get a plain card in the caller's
 * colour instead of a picture.
 */
object BugReportPicture {

    private const val MAX_DEPTH = 40

    class Draft(val png: ByteArray, val preview: Bitmap, val blank: Boolean)

    /** [card] is the colour of the blank card. */
    suspend fun make(activity: Activity, stack: List<String>, card: Int): Draft? {
        val decor = activity.window.decorView
        val width = decor.width
        val height = decor.height
        /**
         * A decor view that has not been laid out yet has zero size, and createBitmap rejects
         * that, so no draft is made.
         */
        if (width <= 0 || height <= 0) return null

        /**
         * The blank treatment never copies the window, so no on-screen content can reach the
         * picture.
         */
        val blank = BugShot.treatment(BugShot.subject(stack).screen) == BugShot.Treatment.Blank

        val image: Bitmap = if (blank) {
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply { eraseColor(card) }
        } else {
            (capture(activity, width, height) ?: return null).also { hide(it, regions(decor)) }
        }

        /**
         * If fit yields no bytes, there is no draft. The preview keeps the full-size bitmap, not
         * the scaled copy.
         */
        val png = BugShot.fit { scale -> encode(image, scale) } ?: return null
        return Draft(png, image, blank)
    }

    /** Copies the window's pixels; null when the copy fails. */
    internal suspend fun capture(activity: Activity, width: Int, height: Int): Bitmap? {
        val target = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        // The listener runs on the main looper. The coroutine resumes exactly once: there, or from
        // onFailure if the request throws.
        return suspendCoroutine { cont ->
            // A request that cannot be made resumes with no picture.
            runCatching {
                PixelCopy.request(
                    activity.window,
                    target,
                    PixelCopy.OnPixelCopyFinishedListener { result ->
                        cont.resume(if (result == PixelCopy.SUCCESS) target else null)
                    },
                    Handler(Looper.getMainLooper()),
                )
            }.onFailure { cont.resume(null) }
        }
    }

    internal fun encode(bitmap: Bitmap, scale: Float): ByteArray? {
        // A scale of 1 or more reuses the bitmap, so it is never upscaled. Each side keeps at
        // least 1px; for example, 1080×2400 at 0.25 gives 270×600.
        val shot = if (scale >= 1f) bitmap
        else Bitmap.createScaledBitmap(
            bitmap,
            (bitmap.width * scale).toInt().coerceAtLeast(1),
            (bitmap.height * scale).toInt().coerceAtLeast(1),
            true,
        )
        val png = ByteArrayOutputStream().use { stream ->
            if (shot.compress(Bitmap.CompressFormat.PNG, 100, stream)) stream.toByteArray() else null
        }
        // Only the temporary scaled copy is recycled, so the caller's bitmap remains usable as the
        // preview.
        if (shot !== bitmap) shot.recycle()
        return png
    }

    /** Regions to blur, relative to the root view: text inputs and web surfaces from the view tree,
     *  plus editable and password nodes reported by accessibility. */
    internal fun regions(root: View): List<BugShot.Region> {
        // The root's screen position, taken off every bound so the regions are relative to the root.
        val origin = IntArray(2).also(root::getLocationOnScreen)
        val nodes = ArrayList<BugShot.Node>()
        collectViews(root, nodes, origin)
        // Accessibility may report inputs that are not EditText views; any failure here is ignored.
        runCatching { collectAccessibility(root.createAccessibilityNodeInfo(), nodes, depth = 0, origin) }
        return BugShot.blurRegions(nodes)
    }

    private fun collectViews(view: View, into: MutableList<BugShot.Node>, origin: IntArray) {
        // A view that is not visible is skipped together with its whole subtree.
        if (view.visibility != View.VISIBLE) return
        val web = view is WebView
        val input = view is EditText
        if (web || input) {
            val at = IntArray(2)
            view.getLocationOnScreen(at)
            at[0] -= origin[0]
            at[1] -= origin[1]
            val edit = view as? EditText
            // These bounds are relative to the root, matching the accessibility bounds collected
            // below.
            into.add(
                BugShot.Node(
                    editable = input,
                    password = edit != null && isPasswordInput(edit.inputType),
                    web = web,
                    hasText = (edit?.text?.length ?: 0) > 0,
                    left = at[0],
                    top = at[1],
                    right = at[0] + view.width,
                    bottom = at[1] + view.height,
                ),
            )
        }
        if (view is ViewGroup) for (i in 0 until view.childCount) collectViews(view.getChildAt(i), into, origin)
    }

    private fun collectAccessibility(node: AccessibilityNodeInfo?, into: MutableList<BugShot.Node>, depth: Int, origin: IntArray) {
        // Recursion stops below depth 40, so a very deep node tree cannot exhaust the stack.
        if (node == null || depth > MAX_DEPTH) return
        val at = Rect().also(node::getBoundsInScreen)
        at.offset(-origin[0], -origin[1])
        if (node.isEditable || node.isPassword) {
            into.add(
                BugShot.Node(
                    editable = node.isEditable,
                    password = node.isPassword,
                    web = false,
                    hasText = !node.text.isNullOrEmpty(),
                    left = at.left, top = at.top, right = at.right, bottom = at.bottom,
                ),
            )
        }
        for (i in 0 until node.childCount) collectAccessibility(node.getChild(i), into, depth + 1, origin)
    }

    /** True for the text and number password input types. */
    private fun isPasswordInput(inputType: Int): Boolean {
        // Class and variation are separate bit fields, and a variation only counts together with
        // its class.
        val variation = inputType and InputType.TYPE_MASK_VARIATION
        val cls = inputType and InputType.TYPE_MASK_CLASS
        return (cls == InputType.TYPE_CLASS_TEXT && variation in setOf(
            InputType.TYPE_TEXT_VARIATION_PASSWORD,
            InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD,
            InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD,
        )) || (cls == InputType.TYPE_CLASS_NUMBER && variation == InputType.TYPE_NUMBER_VARIATION_PASSWORD)
    }

    /** Pixelates every region: it is scaled down to a handful of blocks and drawn back up.
     *  Each region then gets a thin translucent outline. */
    internal fun hide(bitmap: Bitmap, regions: List<BugShot.Region>) {
        val canvas = Canvas(bitmap)
        val paint = Paint().apply { isFilterBitmap = false } // keep the blocks hard-edged
        for (region in regions) {
            // Regions may reach past the bitmap edges. Clamping keeps createBitmap within its
            // bounds.
            val rect = Rect(
                region.left.coerceIn(0, bitmap.width),
                region.top.coerceIn(0, bitmap.height),
                region.right.coerceIn(0, bitmap.width),
                region.bottom.coerceIn(0, bitmap.height),
            )
            // Slivers under 2px in either direction are left untouched.
            if (rect.width() < 2 || rect.height() < 2) continue
            // Block size is at least 12px, or half the region's height.
            val block = maxOf(12, rect.height() / 2)
            // For example, a 600×100 region gets block 50, shrinks to 12×2 pixels and is stretched
            // back over the region.
            val blocks = Bitmap.createScaledBitmap(
                Bitmap.createBitmap(bitmap, rect.left, rect.top, rect.width(), rect.height()),
                maxOf(1, rect.width() / block),
                maxOf(1, rect.height() / block),
                true,
            )
            canvas.drawBitmap(blocks, null, rect, paint)
            blocks.recycle()
        }
        val edge = Paint().apply {
            style = Paint.Style.STROKE
            strokeWidth = 2f
            color = Color.argb(90, 0x11, 0x11, 0x10)
        }
        // Outlines are drawn after all pixelation, so a later overlapping region cannot blur an
        // earlier outline.
        for (region in regions) {
            canvas.drawRect(region.left.toFloat(), region.top.toFloat(), region.right.toFloat(), region.bottom.toFloat(), edge)
        }
    }
}
