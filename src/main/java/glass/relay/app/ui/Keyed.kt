package glass.relay.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext

/**
 * The string resource named [key], for words the shared code picks by name. A name with no
 * resource shows as itself.
 */
@Composable
fun keyed(key: String): String {
    val context = LocalContext.current
    val id = context.resources.getIdentifier(key, "string", context.packageName)
    return if (id != 0) context.getString(id) else key
}
