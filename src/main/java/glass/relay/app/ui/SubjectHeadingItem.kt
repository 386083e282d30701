/*
 * Shows a subject's title as a heading row inside a lazy list.
 */
package glass.relay.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import glass.relay.bridge.day.NoteList

@Suppress("FunctionName")
@Composable
internal fun LazyItemScope.SubjectHeadingItem(subject: NoteList.Subject) {
    Heading(subject.title)
}
