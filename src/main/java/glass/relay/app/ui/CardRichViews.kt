/*
 * Renders the three rich card blocks in Compose: a data table, a bar or line chart, and a grid of
 * stats. The table view measures its column widths once per table with a text measurer. It lays
 * the header and the current rows inside a horizontally scrolling column, and keeps its fold state
 * in saveable state that a tap toggles. The chart view builds a ChartPlot once per chart and maps
 * the plot's normalised coordinates onto the Canvas size. The stats view asks CardStatsLayout for
 * rows based on the font scale and pads short rows so the cells line up. Each block replaces its
 * children's semantics with one spoken description per row, chart or stat.
 */
package glass.relay.app.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import glass.relay.app.R
import glass.relay.app.telemetry.tapClickable
import glass.relay.bridge.conversation.CardChart
import glass.relay.bridge.conversation.CardStat
import glass.relay.bridge.conversation.CardStatsLayout
import glass.relay.bridge.conversation.CardTable
import glass.relay.bridge.conversation.ChartPlot
import glass.relay.bridge.design.TypeScale
import glass.relay.bridge.steer.ControlKind
import java.util.Locale

/**
 * The rich data-card family: tables ([CardTable]), charts ([CardChart])
 * and stat grids ([CardStat]). Figures use tabular digits, charts are
 * drawn on a Canvas, and every element carries a spoken value.
 */

private const val CELL_WIDTH = 240

// MARK: - Table

/**
 * A quiet grid: end-aligned columns keep digits comparable in place,
 * each column hugs its widest cell (capped at [CELL_WIDTH]), and the
 * table scrolls horizontally rather than scattering a row. Rows beyond
 * the visible set fold behind a tap.
 */
@Composable
fun CardTableView(
    table: CardTable,
    item: String,
) {
    // Keyed on the table, so passing a different table starts folded again, while the choice
    // survives configuration changes for the same table.
    var showAll by rememberSaveable(table) { mutableStateOf(false) }
    val measurer = rememberTextMeasurer()
    val density = LocalDensity.current
    // The header style is built here and reused by the width measurement below, so measured and
    // rendered headers match.
    val headerStyle = RelayType.meta.copy(fontWeight = FontWeight(600))
    // Cells render and measure with this one style, so a column's width fits its widest value as
    // drawn.
    val cellStyle = RelayType.figures(RelayType.body)
    // Hug each column to its widest cell (header included), measured
    // with the same styles it renders with and capped at CELL_WIDTH.
    val widths =
        remember(table) {
            with(density) {
                // The cap in pixels; at density 2.0, 240 dp becomes 480 px. It bounds both the
                // measurement constraints and the final width.
                val maxWidth = CELL_WIDTH.dp.roundToPx()
                // Produces exactly one width per column, in column order, which is why the header
                // row can index widths directly.
                table.columns.indices.map { col ->
                    val samples = buildList {
                        // The header label is always a sample, so maxOf below never sees an empty
                        // list, even for a table with no rows.
                        add(table.columns[col].label to headerStyle)
                        // getOrNull skips rows that have fewer cells than there are columns.
                        table.rows.forEach { r -> r.getOrNull(col)?.let { add(it to cellStyle) } }
                    }
                    // Example at density 2.0: a header measuring 110 px and cells of 90 px and 130
                    // px give 130 px, which converts back to 65 dp.
                    minOf(
                        samples.maxOf { (value, style) ->
                            measurer.measure(value, style, constraints = Constraints(maxWidth = maxWidth)).size.width
                        },
                        maxWidth,
                    ).toDp()
                }
            }
        }

    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // Marked as a heading so screen readers can navigate to the table by its title.
        table.title?.let { Text(it, style = RelayType.rowTitle, color = Palette.ink, modifier = Modifier.semantics { heading() }) }

        // The table scrolls horizontally inside the card.
        Column(
            modifier = Modifier.horizontalScroll(rememberScrollState()).padding(vertical = 2.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The header row is cleared from accessibility. Column names reach the listener
            // through each row's spoken description instead.
            Row(
                modifier = Modifier.clearAndSetSemantics {},
                horizontalArrangement = Arrangement.spacedBy(20.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Header alignment follows the same endAligned rule as the cells, so labels sit
                // over their values.
                table.columns.forEachIndexed { col, column ->
                    Text(
                        column.label,
                        style = headerStyle,
                        color = Palette.inkMid,
                        modifier = Modifier.width(widths[col]),
                        // A wide header wraps onto two lines; only the
                        // excess beyond that truncates with an ellipsis.
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                        textAlign = if (table.endAligned(col)) TextAlign.End else TextAlign.Start,
                    )
                }
            }
            // Only the rows that visibleRows returns for the current fold state are composed;
            // toggling showAll changes that set.
            table.visibleRows(showAll).forEach { values ->
                Row(
                    modifier =
                        Modifier.clearAndSetSemantics {
                            // The whole row is read as one description built by table.spoken,
                            // rather than cell by cell.
                            contentDescription = table.spoken(values)
                        },
                    horizontalArrangement = Arrangement.spacedBy(20.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // A row can hold more values than there are columns. Those extra cells fall
                    // back to the full CELL_WIDTH because widths has no entry for them.
                    values.forEachIndexed { col, value ->
                        // SelectionContainer is scoped to the cell, so each
                        // data value is selectable and copyable while the
                        // title and header labels stay unselectable.
                        SelectionContainer(
                            modifier = Modifier.width(widths.getOrElse(col) { CELL_WIDTH.dp }),
                        ) {
                            // The first column is set at weight 500 as a row label, unless it
                            // holds figures; all other cells keep the plain cell style.
                            Text(
                                value,
                                style = if (col == 0 && !table.figureColumn(col)) cellStyle.copy(fontWeight = FontWeight(500)) else cellStyle,
                                color = Palette.ink,
                                modifier = Modifier.fillMaxWidth(),
                                textAlign = if (table.endAligned(col)) TextAlign.End else TextAlign.Start,
                            )
                        }
                    }
                }
            }
        }

        // When hiddenRows is null, no toggle is shown. Otherwise its count drives the plural
        // label.
        table.hiddenRows?.let { hidden ->
            val label =
                if (showAll) {
                    // The accessibility label tracks the state: once expanded it names the fold
                    // action, and when collapsed it names how many rows are hidden.
                    stringResource(R.string.card_rich_folds_table)
                } else {
                    // The count is passed twice: once to pick the plural form and once to fill the
                    // format argument, so 3 hidden rows select and print "3".
                    pluralStringResource(R.plurals.card_rich_more_rows, hidden, hidden)
                }
            // The visible text differs from the label. When collapsed, it offers all rows using
            // the total row count rather than the hidden count.
            Text(
                if (showAll) stringResource(R.string.card_rich_show_fewer) else stringResource(R.string.card_rich_show_all_rows, table.rows.size),
                style = RelayType.meta.copy(fontWeight = FontWeight(500)),
                color = Palette.inkMid,
                modifier =
                    Modifier
                        .heightIn(min = 44.dp)
                        .tapClickable(
                            id = "card.table.show_all",
                            kind = ControlKind.ANSWER,
                            item = item,
                            label = label,
                            role = Role.Button,
                        ) { showAll = !showAll }
                        .padding(vertical = 12.dp),
            )
        }
    }
}

// MARK: - Chart

/**
 * A bar or line chart drawn on a Canvas, with optional title, edge
 * labels under the plot and a summary line.
 */
@Composable
fun CardChartView(chart: CardChart) {
    // The plot geometry is derived once per chart instance and reused on every redraw of the
    // Canvas.
    val plot = remember(chart) { ChartPlot(chart) }
    // The colours are captured here so that the non-composable draw block below works with plain
    // values.
    val ink = Palette.ink
    val inkMid = Palette.inkMid
    val line = Palette.line
    // A missing title becomes empty, which the semantics block uses to decide where the spoken
    // summary goes.
    val title = chart.title ?: ""
    val spoken = chart.spoken

    Column(
        modifier =
            Modifier.clearAndSetSemantics {
                // With a title, the title is the description and the spoken summary becomes the
                // state. Without one, the spoken summary is the description and no state is set.
                contentDescription = title.ifEmpty { spoken }
                if (title.isNotEmpty()) {
                    stateDescription = spoken
                }
            },
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        chart.title?.let { Text(it, style = RelayType.rowTitle, color = Palette.ink) }
        Spacer(Modifier.height(4.dp))
        // The Canvas height depends on the chart kind, and clipping keeps round caps and the dot
        // from drawing outside it.
        Canvas(
            Modifier
                .fillMaxWidth()
                .height(ChartPlot.height(chart.kind).dp)
                .clipToBounds(),
        ) {
            // Plot coordinates are fractions, so x values are multiplied by w and y values go
            // through y(). For example, with h = 200, a value of 0.25 maps to 150 px from the top.
            val w = size.width
            val h = size.height

            // Plot values are normalised 0..1 from the bottom edge.
            fun y(value: Double): Float = (h * (1 - value)).toFloat()

            // The zero line is drawn first, so bars and the line paint over it.
            plot.zeroY?.let { zero ->
                drawLine(line, Offset(0f, y(zero)), Offset(w, y(zero)), strokeWidth = 1.dp.toPx())
            }
            when (chart.kind) {
                CardChart.Kind.Bars -> {
                    for (i in chart.points.indices) {
                        // Example: with w = 300 and h = 200, a bar with left 0.1, right 0.2, head
                        // 0.8 and foot 0.2 draws at x 30, top 40, 30 px wide and 120 px tall.
                        val bar = plot.bar(i)
                        // Only the bar whose index equals highlighted gets the full ink colour;
                        // every other bar uses the mid tone.
                        drawRoundRect(
                            color = if (i == chart.highlighted) ink else inkMid,
                            topLeft = Offset((bar.left * w).toFloat(), y(bar.head)),
                            size = Size(((bar.right - bar.left) * w).toFloat(), ((bar.head - bar.foot) * h).toFloat()),
                            cornerRadius = CornerRadius(2.dp.toPx()),
                        )
                    }
                }
                CardChart.Kind.Line -> {
                    val path = Path()
                    // The path moves to the first segment's start only once. Each later curve
                    // begins where the previous one ended, and with no segments the path stays
                    // empty.
                    plot.segments().forEachIndexed { i, segment ->
                        if (i == 0) {
                            path.moveTo((segment.fromX * w).toFloat(), y(segment.fromY))
                        }
                        path.cubicTo(
                            (segment.c1X * w).toFloat(),
                            y(segment.c1Y),
                            (segment.c2X * w).toFloat(),
                            y(segment.c2Y),
                            (segment.toX * w).toFloat(),
                            y(segment.toY),
                        )
                    }
                    // The round cap and join soften the ends and bends of the 1.5 dp stroke.
                    drawPath(
                        path,
                        ink,
                        style = Stroke(width = 1.5.dp.toPx(), cap = StrokeCap.Round, join = StrokeJoin.Round),
                    )
                    // getOrNull means a highlighted index outside the points, such as a negative
                    // one, draws no dot. The dot's centre uses the same plot mapping as the line.
                    chart.points.getOrNull(chart.highlighted)?.let { point ->
                        drawCircle(
                            ink,
                            radius = 3.3.dp.toPx(),
                            center = Offset((plot.x(chart.highlighted) * w).toFloat(), y(plot.y(point.value))),
                        )
                    }
                }
            }
        }
        // The second edge label may be null, in which case only the first is shown at the start
        // edge.
        val (first, last) = chart.edgeLabels
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(first, style = RelayType.figures(RelayType.meta), color = Palette.inkMid)
            // The weighted spacer takes the remaining width, pushing the last label to the end
            // edge.
            Spacer(Modifier.weight(1f).width(12.dp))
            last?.let { Text(it, style = RelayType.figures(RelayType.meta), color = Palette.inkMid) }
        }
        Text(
            chart.summary,
            style = RelayType.meta,
            color = Palette.inkMid,
            modifier = Modifier.padding(top = 4.dp),
        )
    }
}

// MARK: - Stats

/**
 * A grid of stat cells: each shows its value, an uppercase label and
 * an optional detail line.
 */
@Composable
fun CardStatsView(stats: List<CardStat>) {
    // Row partitioning lives in CardStatsLayout; at accessibility font
    // sizes the stats stack instead of sitting side by side.
    val density = LocalDensity.current
    // At accessibility font scales the layout returns stacked rows, so each stat gets the full
    // width.
    val stacked = CardStatsLayout.isAccessibilitySize(density.fontScale)
    val rows = CardStatsLayout.rows(stats, stacked)
    // The first row sets the column count. An empty list falls back to 1, though no rows are drawn
    // in that case.
    val columnCount = rows.firstOrNull()?.size ?: 1 // shorter rows pad to the first row's width
    val valueStyle =
        RelayType.figures(RelayType.body).copy(
            fontSize = 20.sp,
            fontWeight = FontWeight(600),
            letterSpacing = TypeScale.trackingEm(20f).em,
        )
    // Clearing fontFeatureSettings drops whatever features the time style carries, so labels use
    // the font's defaults.
    val labelStyle = RelayType.time.copy(fontWeight = FontWeight(500), fontFeatureSettings = null, letterSpacing = 0.04.em)

    Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
        rows.forEach { row ->
            Row(
                modifier = Modifier,
                horizontalArrangement = Arrangement.spacedBy(16.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Each cell takes an equal weight, so cells in one row share the width evenly.
                row.forEach { stat ->
                    Column(
                        modifier =
                            Modifier
                                .weight(1f)
                                .clearAndSetSemantics {
                                    // The label is spoken as the name, and the value plus any
                                    // detail as the state; a value of "42" with detail "up 3"
                                    // reads "42, up 3".
                                    contentDescription = stat.label
                                    stateDescription = listOfNotNull(stat.value, stat.detail).joinToString(", ")
                                },
                        verticalArrangement = Arrangement.spacedBy(3.dp),
                    ) {
                        // Scale the value to fit the cell; past its floor
                        // it truncates rather than breaking digit by digit.
                        FitText(
                            stat.value,
                            valueStyle,
                            Palette.ink,
                            minimumScale = 0.70f,
                        )
                        // Locale.ROOT keeps the uppercase mapping the same on every device locale,
                        // avoiding language-specific case rules.
                        Text(
                            stat.label.uppercase(Locale.ROOT),
                            style = labelStyle,
                            color = Palette.inkMid,
                            maxLines = 2,
                            overflow = TextOverflow.Ellipsis,
                        )
                        // With no detail, only the value and label are shown and the cell is
                        // shorter.
                        stat.detail?.let {
                            // Detail is secondary text under the value.
                            Text(
                                it,
                                style = RelayType.meta,
                                color = Palette.inkMid,
                                modifier = Modifier.padding(top = 1.dp),
                            )
                        }
                    }
                }
                // Example: with 3 columns, a 2-stat row gets one weighted spacer, so each stat
                // keeps a third of the width. A row longer than the first adds nothing, since
                // repeat with a negative count does not run.
                repeat(columnCount - row.size) { Spacer(Modifier.weight(1f)) }
            }
        }
    }
}
