package glass.relay.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import glass.relay.app.R
import glass.relay.bridge.accounts.Said

/**
 * What an accounts resolver said, in words: a literal as it stands, a key through the string
 * catalog with its filling. A key the catalog does not hold says nothing.
 */
@Composable
internal fun said(said: Said): String = when (said) {
    is Said.Box -> said.text
    is Said.Key -> {
        val id = remember(said.name) { catalog(said.name) }
        when {
            id == 0 -> ""
            said.arg.isEmpty() -> stringResource(id)
            else -> stringResource(id, said.arg)
        }
    }
}

/** The string the catalog holds under [name], or 0. */
private fun catalog(name: String): Int =
    runCatching { R.string::class.java.getField(name).getInt(null) }.getOrDefault(0)
