package glass.relay.app.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.GraphicEq
import androidx.compose.material.icons.outlined.Language
import androidx.compose.material.icons.outlined.TheaterComedy
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.res.stringResource
import glass.relay.app.R
import glass.relay.app.RelayApplication
import glass.relay.bridge.conversation.TalkState
import glass.relay.bridge.steer.ControlKind

/**
 * The talk controls of the Your AI page.
 */
@Composable
internal fun YourAIPageContent(
    app: RelayApplication,
    onPersonality: () -> Unit,
    talk: State<TalkState>,
) {
    // Each talk control shows only when the conversation offers it.
    if (talk.value.offersLanguages) {
        // Choices pair each language tag with its name, and the chosen tag goes to
        // setTalkLanguage.
        MenuRow(
            icon = Icons.Outlined.Language,
            label = stringResource(R.string.yourai_language),
            node = "box.talk.language",
            kind = ControlKind.SET,
            choiceNode = "box.talk.language.choice",
            changingWord = talk.value.currentLanguageName,
            choices = talk.value.languages.map { it.tag to it.name },
            onChoose = { tag -> app.conversation.setTalkLanguage(tag) },
        )
    }
    if (talk.value.offersVoices) {
        // Resolved once so the row's current word and the default choice show the same label.
        val defaultVoice = stringResource(R.string.yourai_default_voice)
        MenuRow(
            icon = Icons.Outlined.GraphicEq,
            label = stringResource(R.string.yourai_voice),
            node = "box.talk.voice",
            kind = ControlKind.SET,
            choiceNode = "box.talk.voice.choice",
            changingWord = talk.value.currentVoiceName ?: defaultVoice,
            // An empty id stands for the default voice.
            choices = buildList {
                // The default entry always comes first, ahead of the voices for the current
                // language.
                add("" to defaultVoice)
                addAll(
                    talk.value.voicesForCurrentLanguage
                        .map { it.id to it.name },
                )
            },
            onChoose = { id -> app.conversation.setTalkVoice(id) },
        )
    }
    if (talk.value.offersPersonalities) {
        // Personality opens its own page, so the row navigates instead of offering inline choices.
        SettingsRow(
            icon = Icons.Outlined.TheaterComedy,
            title = stringResource(R.string.settings_personality),
            id = "settings.personality",
            kind = ControlKind.GO,
            value = talk.value.currentPersonality
                ?.let { personalityWords(it).first },
            onClick = onPersonality,
        )
    }
}
