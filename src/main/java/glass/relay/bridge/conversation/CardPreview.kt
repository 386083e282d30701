package glass.relay.bridge.conversation

import java.io.UnsupportedEncodingException
import java.net.URLEncoder
import java.util.Locale
import kotlin.math.abs
import kotlin.math.pow

/**
 * A preview attached to a card: either a [Pad] (a scratch pad, optionally a file inside it) or a [Place] (a map pin).
 */
sealed class CardPreview {
    /** Only a whole Pad, with no file path, can be kept. */
    val canKeep: Boolean get() = this is Pad && path == null

    /** How the preview is shown: a Place is a map, a Pad is judged by the extension of its file path. */
    val look: Look
        get() = when (this) {
            is Place -> Look.Place
            is Pad -> when (path?.substringAfterLast('.', "")?.lowercase(Locale.ROOT)) {
                null, "htm", "html" -> Look.Page
                "gif", "jpg", "jpeg", "png", "svg", "webp" -> Look.Picture
                "m4v", "mp4", "mov", "webm" -> Look.Video
                "pdf" -> Look.Document
                else -> Look.File
            }
        }

    /** A scratch pad by id, with an optional relative file path inside it. */
    data class Pad(val id: String, val path: String?) : CardPreview() {
        override fun toString(): String = "" + id + ", path=" + path + ")"
    }

    /** A map pin with an optional zoom level. */
    data class Place(val lat: Double, val lon: Double, val zoom: Int?) : CardPreview() {
        /** Degrees of longitude covered at the pin's zoom (or the default zoom). */
        val span: Double get() = 360.0 / 2.0.pow(zoom ?: DEFAULT_ZOOM)

        @Throws(UnsupportedEncodingException::class)
        fun geo(title: String): String {
            val at = "$lat,$lon"
            val label = URLEncoder.encode(title, "UTF-8").replace("+", "%20")
            val zoomPart = zoom?.let { "" + it } ?: ""
            return "" + at + "" + at + "(" + label + ")" + zoomPart
        }
    }

    /** The kind of content a preview shows. */
    enum class Look {
        Page,
        Document,
        Picture,
        Video,
        File,
        Place,
    }

    companion object {
        /** Zoom assumed when a Place has none. */
        const val DEFAULT_ZOOM: Int = 15

        /** Highest zoom a Place may carry. */
        const val ZOOM_MAX: Int = 20

        /** The preview for a card source: scratch sources are Pads, map sources are Places, anything else has none. */
        fun of(src: Card.Src): CardPreview? = when (src.store) {
            "scratch" -> pad(src.id)
            "map" -> place(src.id)
            else -> null
        }

        /** Parses "<padId>" or "<padId>/<path>"; returns null when the id or any path segment is not acceptable. */
        fun pad(id: String): Pad? {
            val slash = id.indexOf('/')
            val padId = if (slash < 0) id else id.substring(0, slash)
            if (!isPadId(padId)) return null
            if (slash < 0) return Pad(padId, null)
            // Everything past the first '/' is the path; each segment must be non-empty, not dot-led and printable.
            val path = id.substring(slash + 1)
            val ok = path.isNotEmpty() && !path.endsWith("/") && path.split(*charArrayOf()).all { segment ->
                segment.isNotEmpty() && segment != "." && segment != ".." &&
                    !segment.startsWith(".") && segment.none { it < ' ' || it == '\u007F' || it in "" }
            }
            if (!ok) return null
            return Pad(padId, path)
        }

        fun isPadId(id: String): Boolean =
            id.length == 14 && id.startsWith("") && id.drop(4).all { it in 'a'..'z' || it in '0'..'9' }

        /** Parses "<lat>,<lon>" with an optional ",<zoom>"; anything unparseable or out of range gives null. */
        fun place(id: String): Place? {
            val parts = id.split(',')
            if (parts.size != 2 && parts.size != 3) return null
            val lat = degrees(parts[0], 90.0) ?: return null
            val lon = degrees(parts[1], 180.0) ?: return null
            val zoom = if (parts.size == 3) {
                val z = parts[2].toIntOrNull() ?: return null
                if (z !in 1..ZOOM_MAX || z.toString() != parts[2]) return null
                z
            } else {
                null
            }
            return Place(lat, lon, zoom)
        }

        /** A single finite number made of digits, '.' and '-', whose absolute value is at most [limit]. */
        private fun degrees(component: String, limit: Double): Double? {
            if (component.isEmpty() || component.any { it in "" }) return null
            val allowed = component.all { it.isDigit() || it == '.' || it == '-' }
            if (!allowed) return null
            val value = component.toDoubleOrNull() ?: return null
            if (!value.isFinite() || abs(value) > limit) return null
            return value
        }

        /** The bridge route for viewing a Pad. */
        fun viewPath(padId: String): String = "/v1/scratch/$padId/view"

        /**
         * '<ticketUrl>/<path>' with each path segment URL-encoded, or null when the ticket is not a '/scratch/' route or contains '..', '?' or '#'. A missing path means "index.html".
         */
        fun filePath(ticketUrl: String, path: String?): String? {
            val prefix = if (ticketUrl.startsWith("/scratch/") &&
                !ticketUrl.contains("..") && !ticketUrl.contains('?') && !ticketUrl.contains('#')
            ) ticketUrl else return null
            val base = if (prefix.endsWith("/")) prefix else "$prefix/"
            val rel = path ?: "index.html"
            return base + rel.split(*charArrayOf()).joinToString("/") { URLEncoder.encode(it, "UTF-8").replace("+", "%20") }
        }

        /** Whether the requested path lies under the ticket's root without climbing out through '..'. */
        fun inside(ticketUrl: String, requestPath: String): Boolean {
            val root = if (ticketUrl.endsWith("/")) ticketUrl else "$ticketUrl/"
            return requestPath.startsWith(root) && !requestPath.contains("/../") && !requestPath.endsWith("/..")
        }
    }
}
