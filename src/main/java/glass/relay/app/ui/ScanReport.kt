/*
 * Draws a fitness scan's result as one column: a header row with the kind's glyph, the score or a
 * dash, and the band, then the body section or the face section. The section is picked by the kind
 * passed in, not by which part of the scan happens to be filled. Heading, Lines and Routine are
 * the helpers the sections are built from. Lines and Routine draw nothing for an empty list,
 * heading included, so a section with no content leaves no stray title.
 */
package glass.relay.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import glass.relay.app.R
import glass.relay.bridge.fitness.FitnessRoutineStep
import glass.relay.bridge.fitness.FitnessScan
import glass.relay.bridge.fitness.ScanBand
import glass.relay.bridge.fitness.band
import glass.relay.bridge.fitness.score
import glass.relay.bridge.fitness.title

/**
 * What a scan found, read as [kind]: the score and its band, then what was seen in each body group
 * or face area, and what would help.
 */
@Composable
fun ScanReport(scan: FitnessScan, kind: FitnessScan.Kind) {
    // Read once here, so every group title below is rendered in the same locale.
    val locale = locale()
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(scanGlyph(kind), null, Modifier.size(28.dp), tint = Palette.ink)
            // A null score shows an em dash, so the header row keeps its shape.
            Text(scan.score?.toString() ?: "\u2014", color = Palette.ink, style = RelayType.title)
            scan.band?.let { Text(it, color = Palette.inkMid, style = RelayType.body) }
        }
        // Only the part matching kind is kept, so body data on a face scan is ignored. If the
        // matching part is null, its section is skipped and only the header shows.
        val body = scan.body.takeIf { kind == FitnessScan.Kind.Body }
        val face = scan.face.takeIf { kind == FitnessScan.Kind.Face }
        if (body != null) {
            bodyFatLine(LocalContext.current, body.bodyFat, locale)?.let { Note(it) }
            body.summary?.let { Text(it, color = Palette.ink, style = RelayType.body) }
            Heading(R.string.fitness_what_we_see)
            for (group in body.groups) {
                // A scored group reads as the number plus the spread label, joined with a space
                // when spreadLabel gives one. For example, 72 with no label reads just "72". With
                // no score, the whole value falls back to the not-visible words.
                val score = group.score?.let { s -> listOfNotNull(s.toString(), ScanBand.spreadLabel(group.spread)).joinToString(" ") }
                RowLine(group.title(locale), score ?: stringResource(R.string.fitness_not_visible), group.note)
            }
            Lines(R.string.fitness_strongest, body.strengths)
            Lines(R.string.fitness_weakest, body.priorities)
        }
        if (face != null) {
            // The could-reach note needs potential strictly above overall; equal figures say
            // nothing.
            if (face.potential > face.overall) Note(stringResource(R.string.fitness_could_reach, face.potential.toString()))
            face.summary?.let { Text(it, color = Palette.ink, style = RelayType.body) }
            Heading(R.string.fitness_what_we_see)
            for (area in face.areas) {
                // What was seen becomes the row's hint only when non-empty, so an empty string
                // adds no blank line.
                RowLine(area.title, listOfNotNull(area.score.toString(), ScanBand.spreadLabel(area.spread)).joinToString(" "), area.seen.takeIf { it.isNotEmpty() })
            }
            // Only areas with a lever are listed, each as "title: lever". If none has one, Lines
            // draws no heading either.
            Lines(R.string.fitness_what_would_help, face.areas.mapNotNull { a -> a.lever?.let { "${a.title}: $it" } })
            Routine(R.string.fitness_morning, face.morning)
            Routine(R.string.fitness_evening, face.evening)
            Routine(R.string.fitness_weekly, face.weekly)
            Lines(R.string.fitness_habits, face.habits)
            face.doctor?.let { Note(it, fault = true) }
        }
    }
}

@Composable
private fun Heading(words: Int) = Text(stringResource(words), color = Palette.ink, style = RelayType.headline)

/** A heading over its lines; nothing when there are none. */
@Composable
private fun Lines(words: Int, lines: List<String>) {
    if (lines.isEmpty()) return
    Heading(words)
    for (line in lines) Text("\u2022 $line", color = Palette.ink, style = RelayType.body)
}

/** A routine's steps under its heading: the step, what to do, and why. */
@Composable
private fun Routine(words: Int, steps: List<FitnessRoutineStep>) {
    if (steps.isEmpty()) return
    Heading(words)
    // What and why are joined with a middle dot, and an empty what is dropped. When both are
    // absent the joined string is empty and is turned to null, so the row gets no hint.
    for (step in steps) RowLine(step.step, null, listOfNotNull(step.what.takeIf { it.isNotEmpty() }, step.why).joinToString(" \u00b7 ").ifEmpty { null })
}
