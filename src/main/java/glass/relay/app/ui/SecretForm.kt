package glass.relay.app.ui

import android.view.autofill.AutofillManager
import android.widget.EditText
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.snapshots.SnapshotStateMap
import glass.relay.bridge.conversation.SecretText

/**
 * Secret-field occupancy without secret retention.
 *
 * The typed text lives in the native password [EditText] buffer, never in a
 * Compose state value — Compose state is GC-managed and cannot be scrubbed.
 * Each field's view is registered here through [attach], so reading the form
 * can reach the buffers; state below holds only whether each field has
 * anything in it ([filled]) or anything other than whitespace ([typed]),
 * never the characters themselves.
 *
 * Autofill passes its matched value in through [place], straight to the EditText.
 */
class SecretForm {
    private val boxes = HashMap<String, EditText>()
    private val pictures = HashMap<String, SecretText>()
    val typed = mutableStateMapOf<String, Boolean>()
    val filled = mutableStateMapOf<String, Boolean>()
    /** Values chosen rather than typed, set through [pick]. */
    val picked = mutableStateMapOf<String, String>()

    /**
     * A later attach under the same name replaces the earlier box.
     */
    internal fun attach(name: String, box: EditText) { boxes[name] = box }
    internal fun changed(name: String, text: CharSequence) {
        filled[name] = text.isNotEmpty()
        // Typed means some character is not whitespace.
        typed[name] = text.any { !it.isWhitespace() }
    }
    internal fun place(name: String, text: CharSequence) { boxes[name]?.setText(text) }
    internal fun pick(name: String, value: String) { picked[name] = value; filled[name] = true; typed[name] = true }

    /** File-backed secret (PEM, key file); set only here, clearing the one it replaces. */
    internal fun picture(name: String, value: SecretText?) {
        // The replaced secret is scrubbed before its reference is dropped.
        pictures.remove(name)?.clear()
        if (value != null) pictures[name] = value
        filled[name] = value != null
        typed[name] = value != null
    }

    fun filledNames(): Set<String> = filled.filterValues { it }.keys
    fun typedNames(): Set<String> = typed.filterValues { it }.keys

    /**
     * Collects every non-empty field and clears the panel. Returns a map of
     * name to a fresh, owned [SecretText]; each caller uses the entry and
     * calls [SecretText.clear] on it so the char array is scrubbed.
     */
    fun read(): Map<String, SecretText> {
        val out = HashMap<String, SecretText>()
        for ((name, box) in boxes) {
            val value = box.text
            if (value != null && value.isNotEmpty()) out[name] = SecretText.of(value)
            // The buffer is cleared only after SecretText.of has read the value, so the entry is
            // taken first.
            value?.clear() // empties the box's buffer
        }
        // Later writes win: a picked value overrides a typed one with the same name, and a
        // file-backed secret overrides both.
        for ((name, sentinel) in picked) out[name] = SecretText.of(sentinel)
        out.putAll(pictures)
        // These are not cleared one by one, because the same SecretText instances are now in the
        // returned map and belong to the caller.
        pictures.clear()
        picked.clear()
        typed.clear()
        filled.clear()
        // Cancel any in-flight autofill session while the fields are still attached.
        boxes.values.firstOrNull()?.context?.getSystemService(AutofillManager::class.java)?.cancel()
        return out
    }

    /**
     * Empties every box and clears every file-backed secret without
     * unpacking the panel into [SecretText]s.
     */
    fun discard() {
        // Boxes are emptied before being forgotten, so no buffer is left holding text once it is
        // detached.
        for (box in boxes.values) box.text?.clear()
        for (picture in pictures.values) picture.clear()
        pictures.clear()
        picked.clear()
        typed.clear()
        filled.clear()
        boxes.clear()
    }
}
