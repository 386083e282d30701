/*
 * Renders a settings screen from the conversation's work state, with a choice of default trust
 * level for new jobs and a list of kept rules that can be removed. The page collects
 * conversation.work as lifecycle-aware state and asks the conversation to load it when the page
 * enters composition. Each tap goes through WorkSettingsActions.send with a string key, either
 * "trust.default" or "rule.<id>". That same key is checked in work.acting to disable the control
 * and in work.notices to show a refusal next to it. Heading is a private helper for section
 * titles.
 */
package glass.relay.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material.icons.outlined.Rule
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import glass.relay.app.R
import glass.relay.app.RelayApplication
import glass.relay.app.telemetry.tapClickable
import glass.relay.bridge.steer.ControlKind
import glass.relay.bridge.work.ProposalCard
import glass.relay.bridge.work.Trust
import glass.relay.bridge.work.WorkJournal
import glass.relay.bridge.work.WorkJournal.Action
import glass.relay.bridge.work.WorkPeek

/**
 * Work settings: the default trust for new jobs, and the kept rules, newest
 * first, each of which can be removed.
 */
@Composable
fun WorkSettingsPage() {
    // The conversation is both the source of the work flow and the target of every action on this
    // page.
    val conversation = RelayApplication.from(LocalContext.current).conversation
    val work by conversation.work.collectAsStateWithLifecycle()
    // Keyed on Unit, so loadWork runs once each time the page enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { conversation.loadWork() }
    // Keyed on the conversation, so the same WorkSettingsActions instance survives recompositions
    // and is rebuilt only if the conversation changes.
    val actions = remember(conversation) { WorkSettingsActions(conversation) }
    // Maps the board's stored trust value to a Trust entry, which each row compares against to
    // decide whether it is selected.
    val chosen = Trust.of(work.board.trust)
    // Only rules whose state is exactly "kept" are listed. A null time counts as 0, so rules at
    // 300, null and 120 show as 300, 120, null.
    val kept = work.board.rules.values.filter { it.state == "kept" }.sortedByDescending { it.at ?: 0L }
    val scroll = rememberScrollState()

    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(scroll).padding(horizontal = 16.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Heading(stringResource(R.string.work_new_jobs))
        Group {
            // One row per Trust entry, in declaration order.
            Trust.entries.forEach { level ->
                val selected = level == chosen
                // Every trust row shares the key "trust.default", so while any default-trust
                // change is in work.acting, all of the rows are disabled.
                val acting = work.acting.contains("trust.default")
                // The row merges its children's semantics and reports selected, so accessibility
                // services read the level, its description and its selection as one item.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .tapClickable("work.settings.trust", ControlKind.CONSENT, level.wire, enabled = !acting, role = Role.Button) {
                            // Tapping the level that is already chosen sends nothing. Any other
                            // level sends a WorkPeek trust preview with no second argument under
                            // "trust.default". The trailing lambda passes its argument to
                            // WorkJournal.fields together with the new level's wire value.
                            if (!selected) actions.send(
                                WorkPeek.trust(level, null),
                                "trust.default",
                                Action.Trust,
                            ) { WorkJournal.fields(Action.Trust, it, to = level.wire) }
                        }
                        .heightIn(min = 44.dp)
                        .padding(horizontal = 16.dp, vertical = 8.dp)
                        .semantics(mergeDescendants = true) { this.selected = selected },
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column(
                        modifier = Modifier.weight(1f),
                        verticalArrangement = Arrangement.spacedBy(3.dp),
                    ) {
                        Text(
                            text = trustWord(level),
                            color = Palette.ink,
                            style = RelayType.rowTitle,
                        )
                        Text(
                            text = trustLine(level),
                            color = Palette.inkMid,
                            style = RelayType.meta,
                        )
                    }
                    // The check mark has no content description because the row's selected
                    // semantics already report the state.
                    if (selected) {
                        Icon(
                            imageVector = Icons.Outlined.Check,
                            contentDescription = null,
                            modifier = Modifier.size(15.dp),
                            tint = Palette.ink,
                        )
                    }
                }
            }
            // A refusal for the default trust appears once, below all the trust rows, not under
            // any single row.
            work.notices["trust.default"]?.let { FaultLine(refusalWords(it), Modifier.padding(horizontal = 16.dp, vertical = 8.dp)) }
        }

        Heading(stringResource(R.string.work_rules))
        Group {
            // Shows a placeholder line instead of an empty group when no rule is kept.
            if (kept.isEmpty()) {
                Text(
                    text = stringResource(R.string.work_rules_empty),
                    style = RelayType.meta,
                    color = Palette.inkMid,
                    modifier = Modifier.heightIn(min = 44.dp).padding(horizontal = 16.dp, vertical = 12.dp),
                )
            } else {
                // Each rule is keyed as "rule." plus its id, for example id 7 gives "rule.7". This
                // key links the remove button, its pending state and its refusal notice.
                kept.forEach { rule ->
                    val key = "rule." + rule.id
                    Row(
                        modifier = Modifier.fillMaxWidth().heightIn(min = 44.dp).padding(horizontal = 16.dp, vertical = 8.dp),
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Icon(
                            imageVector = Icons.Outlined.Rule,
                            contentDescription = null,
                            modifier = Modifier.size(20.dp),
                            tint = Palette.ink,
                        )
                        Column(
                            modifier = Modifier.weight(1f),
                            verticalArrangement = Arrangement.spacedBy(3.dp),
                        ) {
                            // A rule with no text still gets a row, with an empty title.
                            Text(
                                text = rule.text.orEmpty(),
                                color = Palette.ink,
                                style = RelayType.body,
                            )
                            // The job line appears only when the rule names a job and the board
                            // holds that job; otherwise nothing is drawn.
                            rule.job?.let { work.board.jobs[it]?.name }?.let {
                                Text(
                                    text = it,
                                    color = Palette.inkMid,
                                    style = RelayType.meta,
                                )
                            }
                            // A refusal for this rule is shown inside its own row.
                            work.notices[key]?.let { FaultLine(refusalWords(it)) }
                        }
                        // Pending state is checked per rule key, so one pending removal leaves the
                        // other rules' buttons usable.
                        val acting = work.acting.contains(key)
                        // The outer Box carries the click target with a 44dp minimum height, while
                        // the visible pill inside is only 36dp.
                        Box(
                            modifier = Modifier
                                .heightIn(min = 44.dp)
                                .tapClickable("work.settings.rule_remove", ControlKind.DELETE, rule.id, enabled = !acting, role = Role.Button) {
                                    // Removal sends ProposalCard.rule with the rule id and false,
                                    // under this rule's key.
                                    actions.send(ProposalCard.rule(rule.id, false), key, Action.RuleRemove) {
                                        WorkJournal.fields(Action.RuleRemove, it)
                                    }
                                },
                            contentAlignment = Alignment.Center,
                        ) {
                            // The label drops to 40% alpha while the rule is acting, matching the
                            // disabled click target.
                            Text(
                                text = stringResource(R.string.work_remove),
                                modifier = Modifier
                                    .clip(CircleShape)
                                    .background(Palette.lift)
                                    .heightIn(min = 36.dp)
                                    .padding(horizontal = 12.dp, vertical = 8.dp),
                                color = Palette.ink.copy(alpha = if (acting) 0.4f else 1f),
                                style = RelayType.meta.copy(fontWeight = FontWeight.SemiBold),
                            )
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun Heading(title: String) {
    // Marked as a heading without merging descendants, so screen readers can jump between the two
    // sections.
    Text(
        text = title,
        style = RelayType.meta.copy(fontWeight = FontWeight.SemiBold),
        color = Palette.inkMid,
        modifier = Modifier.padding(start = 16.dp, top = 16.dp).semantics(mergeDescendants = false) { heading() },
    )
}
