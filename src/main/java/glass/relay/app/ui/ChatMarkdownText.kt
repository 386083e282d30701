/*
 * Renders chat markdown as Compose UI. ChatMarkdown.parse turns the source into blocks, and
 * BlockView turns each block into a paragraph, heading, list, quote, code box, rule or table,
 * recursing through Blocks for nested content. Inline spans become an AnnotatedString that carries
 * styles, links and a CODE tag over inline code. CodeText reads those tags back after text layout
 * and paints rounded fields behind each code run, line by line. Tables use their own
 * MeasurePolicy, which sizes columns from the measured cells and aligns each row on its first
 * baseline. The requested size travels through LocalMarkdownSize, and sized reads it to rescale
 * styles.
 */
package glass.relay.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CheckBox
import androidx.compose.material.icons.outlined.CheckBoxOutlineBlank
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.layout.AlignmentLine
import androidx.compose.ui.layout.FirstBaseline
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.Placeable
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withLink
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import glass.relay.bridge.conversation.ChatMarkdown
import glass.relay.bridge.design.Appearance
import glass.relay.bridge.design.TypeScale
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * Tag that marks inline-code ranges. annotated writes it and CodeText queries it, so both must use
 * this same constant.
 */
private const val CODE = "code"

/** Base font size, in sp, that [sized] scales styles to. */
private val LocalMarkdownSize: ProvidableCompositionLocal<Float> = staticCompositionLocalOf { 16f }

/**
 * Parsing is remembered on source and tight only, since size affects styling and not the parsed
 * blocks. The size reaches every descendant through LocalMarkdownSize.
 */
@Composable
fun ChatMarkdownText(source: String, tight: Boolean = false, size: Float = 16f) {
    val blocks = remember(source, tight) { ChatMarkdown.parse(source, tight) }
    // Nesting starts at depth 0, so top-level lists get the top-level marker.
    CompositionLocalProvider(LocalMarkdownSize provides size) { Blocks(blocks, 0) }
}

/** Scale a style (whose sizes are authored at the 16sp base) to [LocalMarkdownSize],
 *  recomputing its tracking for the new size. */
@Composable
private fun sized(style: TextStyle): TextStyle {
    val size = LocalMarkdownSize.current
    // At the base size the style is returned untouched and keeps its authored letterSpacing, with
    // no recomputation.
    if (size == 16f) return style
    // Proportional rescale: a 20sp style at size 14 becomes 20 * 14 / 16 = 17.5sp.
    val fontSize = style.fontSize.value * size / 16f
    return style.copy(fontSize = fontSize.sp, letterSpacing = TypeScale.trackingEm(fontSize).em)
}

/**
 * Sibling blocks are separated by 8dp. depth is passed through unchanged and only affects list
 * markers.
 */
@Composable
private fun Blocks(blocks: List<ChatMarkdown.Block>, depth: Int) {
    Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        blocks.forEach { BlockView(it, depth) }
    }
}

/**
 * Heading levels 1 and 2 use headline and deeper levels use rowTitle. Code blocks use meta without
 * sized, so they ignore LocalMarkdownSize.
 */
@Composable
private fun BlockView(block: ChatMarkdown.Block, depth: Int) {
    when (block) {
        is ChatMarkdown.Block.Paragraph ->
            CodeText(block.spans.annotated(), sized(RelayType.body), Palette.ink)
        is ChatMarkdown.Block.Heading -> CodeText(
            block.spans.annotated(),
            sized(if (block.level <= 2) RelayType.headline else RelayType.rowTitle),
            Palette.ink,
        )
        is ChatMarkdown.Block.ListBlock -> Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            block.items.forEach { item ->
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // A null task means a plain list item. true and false draw a checked or
                    // unchecked box, and the unchecked box is tinted dimmer.
                    when (item.task) {
                        true -> Icon(
                            Icons.Outlined.CheckBox, null, Modifier.size(18.dp), tint = Palette.ink,
                        )
                        false -> Icon(
                            Icons.Outlined.CheckBoxOutlineBlank,
                            null,
                            Modifier.size(18.dp),
                            tint = Palette.inkMid,
                        )
                        null -> {
                            // Numbered items show their number with a dot, so 3 becomes "3.".
                            // Unnumbered items get one marker at depth 0 and another at any deeper
                            // depth.
                            val marker = item.number?.let { "$it." } ?: if (depth == 0) "\u2022" else "\u25e6"
                            Text(
                                marker,
                                color = Palette.inkMid,
                                style = RelayType.figures(sized(RelayType.body)),
                            )
                        }
                    }
                    // Depth is capped at 1, so lists nested three or more levels reuse the nested
                    // marker. weight(1f) gives the item content all the row width left after the
                    // marker.
                    Box(Modifier.weight(1f)) { Blocks(item.blocks, (depth + 1).coerceAtMost(1)) }
                }
            }
        }
        is ChatMarkdown.Block.Quote -> Row(Modifier.height(IntrinsicSize.Min)) {
            // The Row's IntrinsicSize.Min height is what lets fillMaxHeight stretch this 2dp bar
            // to the height of the quoted content.
            Box(Modifier.width(2.dp).fillMaxHeight().background(Palette.line))
            // Quotes pass depth through unchanged, so a list inside a quote keeps the marker of
            // its surrounding level.
            Box(Modifier.padding(start = 12.dp)) { Blocks(block.blocks, depth) }
        }
        is ChatMarkdown.Block.Code -> Box(
            Modifier.fillMaxWidth()
                .clip(RoundedCornerShape(10.dp))
                .background(Palette.surface)
                .horizontalScroll(rememberScrollState())
                .padding(12.dp),
        ) {
            // softWrap false keeps each code line unbroken, and the enclosing horizontalScroll
            // lets wide lines scroll instead.
            Text(
                block.text,
                color = Palette.ink,
                softWrap = false,
                style = RelayType.meta.copy(fontFamily = FontFamily.Monospace),
            )
        }
        // Rule is a singleton, so it is matched by value without is.
        ChatMarkdown.Block.Rule -> Box(Modifier.fillMaxWidth().height(1.dp).background(Palette.line))
        is ChatMarkdown.Block.Table -> MarkdownTable(block)
    }
}

// Widest a table cell may grow before its text wraps, in dp.
private const val TABLE_CELL_WIDTH = 240

/**
 * Header cells use meta without sized, so only body cells follow LocalMarkdownSize. Short rows are
 * padded with empty cells, so every row emits exactly columns children.
 */
@Composable
private fun MarkdownTable(table: ChatMarkdown.Block.Table) {
    // The column count is the widest of the header and all rows: a 2-cell header with rows of 3
    // and 1 cells gives 3 columns.
    val columns = maxOf(table.header.size, table.rows.maxOfOrNull { it.size } ?: 0)
    // A table with no cells at all renders nothing.
    if (columns == 0) return
    val headStyle = RelayType.figures(RelayType.meta.copy(fontWeight = FontWeight.SemiBold))
    val cellStyle = RelayType.figures(sized(RelayType.body))
    // Columns without a declared alignment default to Leading.
    val alignments = List(columns) { table.alignments.getOrNull(it) ?: ChatMarkdown.Align.Leading }
    Box(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState())) {
        // The grid is its own Layout so column widths come from the measured cells.
        val measure = remember(columns, alignments) {
            // The policy captures columns and alignments, which is why both are remember keys.
            MeasurePolicy { measurables, constraints ->
                // Every cell gets the same bounded width, so long text wraps within its column.
                val cellLimit = TABLE_CELL_WIDTH.dp.roundToPx()
                // Only maxWidth is bounded. minWidth is 0 and height is unbounded, so each cell
                // takes its natural size up to the width limit.
                val placeables = measurables.map { it.measure(Constraints(maxWidth = cellLimit)) }
                // chunked depends on the content order, header first and then each row, with
                // exactly columns cells per row.
                val rows = placeables.chunked(columns)
                // Each column is as wide as its widest cell across the header and all rows. rows
                // is never empty here, because the header row is always emitted.
                val width = IntArray(columns) { column -> rows.maxOf { it[column].width } }
                val spaceX = 20.dp.roundToPx()
                val spaceY = 8.dp.roundToPx()
                val tops = IntArray(rows.size)
                val baselines = IntArray(rows.size)
                var accumulated = 0
                rows.forEachIndexed { index, cells ->
                    val cellBaseline = cells.maxOf { it.baseline() }
                    tops[index] = accumulated
                    baselines[index] = cellBaseline
                    // The row height covers every cell hung from the shared baseline. A cell with
                    // baseline 12 and height 20 and another with baseline 18 and height 24 give a
                    // row baseline of 18 and a height of max(18 - 12 + 20, 24) = 26. spaceY is
                    // added after every row except the last.
                    accumulated += cells.maxOf { cellBaseline - it.baseline() + it.height } +
                        if (index < rows.size - 1) spaceY else 0
                }
                // Column widths of 100 and 80 give a grid 100 + 80 + 20dp wide.
                val gridWidth = width.sum() + spaceX * (columns - 1)
                // The size is not clamped to the constraints. The horizontally scrolling parent
                // measures with unbounded width, so wide grids scroll.
                layout(gridWidth, accumulated) {
                    rows.forEachIndexed { index, cells ->
                        // Baseline-aligned across a row so small cells sit on the same line as
                        // the largest; each column honours its declared alignment inside its slot.
                        var x = 0
                        cells.forEachIndexed { column, cell ->
                            val offset = when (alignments[column]) {
                                ChatMarkdown.Align.Leading -> 0
                                // Centering inside the column slot: a column 100 wide holding a
                                // 60-wide cell gives an offset of 20, and Trailing gives 40.
                                ChatMarkdown.Align.Center -> (width[column] - cell.width) / 2
                                ChatMarkdown.Align.Trailing -> width[column] - cell.width
                            }
                            // y = row top + row baseline − cell baseline, which puts every cell's
                            // first baseline on the same line.
                            cell.place(offset + x, tops[index] + baselines[index] - cell.baseline())
                            x += width[column] + spaceX
                        }
                    }
                }
            }
        }
        // Children are emitted header first, then row by row, left to right. The MeasurePolicy's
        // chunking relies on exactly this order.
        Layout(
            content = {
                repeat(columns) { column ->
                    TableCell(table.header.getOrElse(column) { emptyList() }, headStyle, Palette.inkMid, alignments[column])
                }
                table.rows.forEach { row ->
                    repeat(columns) { column ->
                        TableCell(row.getOrElse(column) { emptyList() }, cellStyle, Palette.ink, alignments[column])
                    }
                }
            },
            measurePolicy = measure,
        )
    }
}

// A cell without a first baseline reports AlignmentLine.Unspecified; treat it as zero.
private fun Placeable.baseline() = this[FirstBaseline].let { if (it == AlignmentLine.Unspecified) 0 else it }

/**
 * The cell's box is placed by the table's MeasurePolicy. TextAlign only moves lines within a
 * cell's own width, so it shows when a cell wraps to several lines of different widths.
 */
@Composable
private fun TableCell(
    cell: List<ChatMarkdown.Span>,
    style: TextStyle,
    color: Color,
    alignment: ChatMarkdown.Align,
) = CodeText(
    cell.annotated(),
    style,
    color,
    when (alignment) {
        ChatMarkdown.Align.Leading -> TextAlign.Start
        ChatMarkdown.Align.Center -> TextAlign.Center
        ChatMarkdown.Align.Trailing -> TextAlign.End
    },
)

/** Item of the [CODE] annotation; only the tag is ever read. */
private const val ARG = ""

/**
 * Each span gets its own style scope, so attributes never leak into the next span. ink is read
 * once before building and used only for link styling.
 */
@Composable
private fun List<ChatMarkdown.Span>.annotated(): AnnotatedString {
    val ink = Palette.ink
    return buildAnnotatedString {
        this@annotated.forEach { span ->
            // Null attributes inherit from the surrounding text style.
            val attrs = SpanStyle(
                fontWeight = span.bold.takeIf { it }?.let { FontWeight.SemiBold },
                fontStyle = if (span.italic) FontStyle.Italic else null,
                textDecoration = if (span.strike) TextDecoration.LineThrough else null,
            )
            // Narrow no-break spaces pad code so its background has room at each end.
            val text = if (span.code) "\u202f${span.text}\u202f" else span.text
            val link = span.link
            // The code tag is pushed before any link and popped after, so its range covers the
            // padded text. The pop must stay paired with this push.
            if (span.code) pushStringAnnotation(CODE, ARG)
            if (link != null) {
                // Links are drawn in ink with an underline rather than a separate link colour.
                withLink(LinkAnnotation.Url(link, TextLinkStyles(SpanStyle(color = ink, textDecoration = TextDecoration.Underline)))) {
                    withStyle(attrs) { append(text) }
                }
            } else {
                withStyle(attrs) { append(text) }
            }
            if (span.code) pop()
        }
    }
}

/** Text that paints a rounded background behind its inline-code runs; text without code
 *  is drawn plainly, with no layout tracking. */
@Composable
private fun CodeText(
    text: AnnotatedString,
    style: TextStyle,
    color: Color,
    align: TextAlign? = null,
) {
    // Runs are looked up once per text. With none, the plain Text path skips layout tracking and
    // drawing entirely.
    val runs = remember(text) { text.getStringAnnotations(CODE, 0, text.length) }
    if (runs.isEmpty()) {
        Text(text, textAlign = align, style = style, color = color)
        return
    }
    // Code background: surface in the light appearance, lift otherwise.
    val bed = if (LocalAppearance.current == Appearance.LIGHT) Palette.surface else Palette.lift
    // The layout result is stored in state that drawBehind reads, so each new layout redraws the
    // fields. Until the first layout it is null and no fields are drawn.
    var laid by remember { mutableStateOf<TextLayoutResult?>(null) }
    Text(
        text,
        textAlign = align,
        style = style,
        color = color,
        onTextLayout = { laid = it },
        // Fill behind the glyphs so the text stays on top.
        modifier = Modifier.drawBehind { laid?.let { codeFills(it, runs, bed) } },
    )
}

/**
 * Paints a rounded field behind each code run, one per line the run covers. Fields that
 * meet on the same line are joined into one.
 */
private fun DrawScope.codeFills(
    layout: TextLayoutResult,
    runs: List<AnnotatedString.Range<String>>,
    fill: Color,
) {
    // Corner radius cap; the actual corner is reduced below this for short lines.
    val radius = 6.dp.toPx()
    for (line in 0 until layout.lineCount) {
        val lineStart = layout.getLineStart(line)
        // visibleEnd excludes trailing whitespace at a wrap, so a field does not stretch over the
        // space where a run breaks.
        val lineEnd = layout.getLineEnd(line, visibleEnd = true)
        // Left and right edge of each run's part on this line.
        val boxes = ArrayList<FloatArray>()
        for (run in runs) {
            // Each run is clipped to this line. Runs that do not touch the line give start >= end
            // and are skipped.
            val start = max(run.start, lineStart)
            val end = min(run.end, lineEnd)
            if (start < end) {
                val first = layout.getBoundingBox(start)
                val last = layout.getBoundingBox(end - 1)
                // Taking the min and max of the first and last character boxes gives correct edges
                // even when the first character lies to the right, as in right-to-left text.
                boxes.add(floatArrayOf(min(first.left, last.left), max(first.right, last.right)))
            }
        }
        // Sorting by left edge makes runs that meet become neighbours, so a single pass can merge
        // them.
        boxes.sortBy { it[0] }
        val fields = ArrayList<FloatArray>()
        for (box in boxes) {
            val previous = fields.lastOrNull()
            // Edges within 1px count as touching: [10, 40] and [40.5, 70] merge into [10, 70].
            // previous is mutated in place, which works because each array is created inside this
            // call.
            if (previous != null && abs(previous[1] - box[0]) < 1f) {
                previous[1] = max(previous[1], box[1])
                continue
            }
            fields.add(box)
        }
        val top = layout.getLineTop(line)
        val lineHeight = layout.getLineBottom(line) - top
        // A 4% inset at top and bottom keeps the fields on adjacent lines from touching. A 50px
        // line gives an inset of 2px, a field height of 46px and a corner of min(radius, 15.3px).
        val inset = lineHeight * 0.04f
        val fieldHeight = lineHeight - 2 * inset
        val corner = min(radius, fieldHeight / 3)
        for (field in fields) {
            drawRoundRect(
                fill,
                Offset(field[0], top + inset),
                Size(field[1] - field[0], fieldHeight),
                CornerRadius(corner),
            )
        }
    }
}
