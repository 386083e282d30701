/*
 * Turns chat message text into a tree of blocks (paragraphs, headings, code, quotes, lists,
 * tables, rules) and can flatten that tree back to plain text. parse normalizes line breaks and
 * tabs, trims a possibly unfinished last line when streaming, then hands the lines to Parser.
 * Parser walks the lines once, collecting paragraph lines until a blank line or block start
 * flushes them, and calls itself again for quote bodies and list items. Paragraph, heading and
 * table cell text goes through inline, where Inline recurses once per style mark and neighbouring
 * spans of equal style are merged. The streaming flag is passed down so that unclosed marks at the
 * end of a growing message render as if they were closed.
 */
package glass.relay.bridge.conversation

import kotlin.math.min

/**
 * A small Markdown reader for chat messages: block structure plus inline marks.
 */
object ChatMarkdown {

    /**
     * Sealed, so the when in plain must cover each kind; Quote holds nested blocks and ListBlock
     * holds items whose own blocks can nest further.
     */
    sealed class Block {
        data class Paragraph(val spans: List<Span>) : Block()
        data class Heading(val level: Int, val spans: List<Span>) : Block()
        data class Code(val language: String?, val text: String) : Block()
        data class Quote(val blocks: List<Block>) : Block()
        data class ListBlock(val ordered: Boolean, val items: List<Item>) : Block()
        /**
         * Parser cuts or pads each row to the header's cell count and cuts alignments to at most
         * that count.
         */
        data class Table(val header: List<List<Span>>, val alignments: List<Align>, val rows: List<List<List<Span>>>) : Block()
        data object Rule : Block()
    }

    /**
     * number is set only for ordered lists, counting up from the first marker's number; task is
     * null for ordinary items, true when the box is marked and false when it holds a space.
     */
    data class Item(val number: Int?, val task: Boolean?, val blocks: List<Block>)
    enum class Align { Leading, Center, Trailing }

    /**
     * One run of text with its flags; link is set only on text inside a link whose target passed
     * openable.
     */
    data class Span(
        val text: String,
        val bold: Boolean = false,
        val italic: Boolean = false,
        val strike: Boolean = false,
        val code: Boolean = false,
        val link: String? = null,
    )

    /**
     * Parses a complete or growing assistant message.
     *
     * During streaming, an unfinished trailing line (such as a fence or a partial table row) is held back.
     */
    fun parse(source: String, streaming: Boolean = false): List<Block> {
        /**
         * CRLF is replaced before lone CR so a Windows break yields one newline, not two; tabs
         * become four spaces so that indent and isBlank only need to count spaces.
         */
        val normalized = source
            .replace("\r\n", "\n")
            .replace('\r', '\n')
            .replace("\t", "    ")
        val lines = normalized.split("\n")
        /**
         * The top call starts at depth 0 with tail true, since these lines reach the end of the
         * message.
         */
        return Parser(streaming).blocks(if (streaming) holdTail(lines) else lines, 0, true)
    }

    /**
     * Trailing whitespace is trimmed, so a message ending in an empty block leaves no trailing
     * newlines.
     */
    fun plainText(source: String): String = plain(parse(source)).trimEnd()

    /**
     * Blocks are separated by a blank line, list items by one newline with an "n." prefix for
     * ordered items and a lone space for bullets, and table cells by tabs with the header row
     * first.
     */
    private fun plain(blocks: List<Block>): String = blocks.joinToString("\n\n") { block ->
        when (block) {
            is Block.Paragraph -> block.spans.joinToString("") { it.text }
            is Block.Heading -> block.spans.joinToString("") { it.text }
            is Block.Code -> block.text
            Block.Rule -> "———"
            is Block.Quote -> plain(block.blocks)
            is Block.ListBlock -> block.items.joinToString("\n") { item ->
                val prefix = item.number?.let { "$it." } ?: ""
                "$prefix " + plain(item.blocks)
            }
            is Block.Table -> (listOf(block.header) + block.rows).joinToString("\n") { row ->
                row.joinToString("\t") { cell -> cell.joinToString("") { it.text } }
            }
        }
    }

    /**
     * Returns a prefix of lines that leaves out the last non-blank line, and sometimes the line
     * before it, when that text may still be incomplete; otherwise returns the list unchanged,
     * including when every line is blank.
     */
    private fun holdTail(lines: List<String>): List<String> {
        val index = lines.indexOfLast { !isBlank(it) }
        if (index < 0) return lines

        // Track whether a code fence is still open before the last line.
        var openFence: String? = null
        // Only lines before the last one are scanned: the first fence opens, a later fence with
        // the same character, at least as long and with blank info text closes it, and any other
        // fence inside is body text.
        for (i in 0 until index) {
            val match = FENCE.matchEntire(lines[i]) ?: continue
            val marker = match.groupValues[2]
            openFence = if (openFence == null) marker
            else if (marker[0] == openFence[0] && marker.length >= openFence.length &&
                match.groupValues[3].isBlank()) null else openFence
        }
        val line = lines[index]
        // Inside an open fence, the last line is held back only when it is made of the fence
        // character alone, since it may be a closing fence still being typed; for example with a
        // three-backtick fence open, a last line of two backticks is dropped.
        openFence?.let { marker ->
            return if (line.trim().all { it == marker[0] }) lines.subList(0, index) else lines
        }

        val trimmed = line.trim()
        if (Regex("").matches(trimmed)) return lines.subList(0, index)
        // A fence standing as the last line is held back, so no empty code block is shown before
        // its body arrives.
        if (FENCE.matches(line)) return lines.subList(0, index)

        if (trimmed.startsWith("|")) {
            val previous = lines.getOrNull(index - 1)?.trim().orEmpty()
            // A delimiter row with fewer cells than the pipe row above it is still being typed, so
            // both it and that header are held back; for example "| a | b |" followed by "| ---
            // |".
            if (isDelimiterRow(trimmed)) {
                if (previous.startsWith("|") && cellCount(trimmed) < cellCount(previous)) {
                    return lines.subList(0, index - 1)
                }
            } else {
                // For an ordinary pipe row, the rows above are searched for a delimiter row: if
                // one exists the table is already known and the partial row is kept, otherwise the
                // row is held back because it cannot yet be told apart from paragraph text.
                var at = index - 1
                while (at >= 0 && lines[at].trim().startsWith("|")) {
                    if (isDelimiterRow(lines[at])) return lines
                    at--
                }
                return lines.subList(0, index)
            }
        }
        return lines
    }

    /**
     * streaming is fixed per instance and shared by every recursive blocks call; tail varies per
     * call.
     */
    private class Parser(val streaming: Boolean) {
        /**
         * tail says whether these lines run to the end of the whole message, which decides whether
         * unclosed inline marks at the end are treated as still arriving.
         */
        fun blocks(lines: List<String>, depth: Int, tail: Boolean): List<Block> {
            val output = mutableListOf<Block>()
            val paragraph = mutableListOf<String>()

            // Text is still arriving when it ends a trailing block of a streamed message.
            fun arriving(index: Int): Boolean = streaming && tail && lines.drop(index).all(::isBlank)

            // Joins the pending paragraph lines, each trimmed, with newlines; index is the
            // position just past the paragraph and only feeds arriving.
            fun flush(index: Int) {
                if (paragraph.isEmpty()) return
                output += Block.Paragraph(inline(paragraph.joinToString("\n") { it.trim() }, arriving(index)))
                paragraph.clear()
            }

            var index = 0
            // Each non-blank line is tested for a block start in a fixed order (fence, rule,
            // heading, quote, table, list) and the first match wins; anything else joins the
            // paragraph, so a paragraph ends only at a blank line or another block start.
            while (index < lines.size) {
                val line = lines[index]
                if (isBlank(line)) {
                    flush(index)
                    index++
                    continue
                }

                val fence = FENCE.matchEntire(line)
                // A backtick fence whose info text contains a backtick is not a fence and falls
                // through to the other checks.
                if (fence != null && (fence.groupValues[2][0] != '`' || !fence.groupValues[3].contains('`'))) {
                    flush(index)
                    val marker = fence.groupValues[2]
                    // The language is the first piece of the trimmed info text, or null when that
                    // piece is empty.
                    val language = fence.groupValues[3].trim()
                        .split(*charArrayOf()).firstOrNull()?.ifEmpty { null }
                    val body = mutableListOf<String>()
                    index++
                    while (index < lines.size) {
                        val candidate = lines[index].trim()
                        // A closing fence is any line of only the marker character at least as
                        // long as the opener; its info text is not checked here, and an unclosed
                        // fence takes all remaining lines.
                        if (candidate.length >= marker.length && candidate.all { it == marker[0] }) {
                            break
                        }
                        body += lines[index]
                        index++
                    }
                    // Steps past the closing line; with no closing line index goes past the end,
                    // which simply ends the outer loop.
                    index++
                    output += Block.Code(language, body.joinToString("\n"))
                    continue
                }
                if (RULE.matches(line)) { flush(index); output += Block.Rule; index++; continue }
                val heading = HEADING.matchEntire(line)
                if (heading != null) {
                    flush(index)
                    // The level is the number of # characters; the heading is one line, so
                    // arriving is checked from the line after it.
                    output += Block.Heading(heading.groupValues[1].length,
                        inline(heading.groupValues[2], arriving(index + 1)))
                    index++
                    continue
                }
                if (QUOTE.matches(line)) {
                    flush(index)
                    val quoted = mutableListOf<String>()
                    // A quote runs until a blank line; lines without the quote mark are kept whole
                    // as continuation text, and the body is parsed again at the same depth.
                    while (index < lines.size && !isBlank(lines[index])) {
                        val match = QUOTE.matchEntire(lines[index])
                        quoted += match?.groupValues?.get(1) ?: lines[index]
                        index++
                    }
                    output += Block.Quote(blocks(quoted, depth, arriving(index)))
                    continue
                }
                // A table starts only when a pipe line is directly followed by a delimiter row
                // with at least as many cells, so a lone pipe line stays paragraph text.
                if (line.contains('|') && index + 1 < lines.size &&
                    isDelimiterRow(lines[index + 1]) && cellCount(lines[index + 1]) >= cellCount(line)) {
                    flush(index)
                    val header = cells(line, false)
                    // A cell with a colon at both ends is centered, one ending with a colon is
                    // trailing, and all others are leading.
                    val alignments = lines[index + 1].trim().trim(*charArrayOf()).split(*charArrayOf()).map {
                        val cell = it.trim()
                        when {
                            cell.startsWith(":") && cell.endsWith(":") -> Align.Center
                            cell.endsWith(":") -> Align.Trailing
                            else -> Align.Leading
                        }
                    }.take(header.size)
                    index += 2
                    val rows = mutableListOf<List<List<Span>>>()
                    // Body rows continue until a blank line or a line without a pipe.
                    while (index < lines.size && !isBlank(lines[index]) && lines[index].contains('|')) {
                        rows += cells(lines[index], arriving(index + 1))
                            .let { cells -> List(header.size) { cells.getOrElse(it) { emptyList() } } }
                        index++
                    }
                    output += Block.Table(header, alignments, rows)
                    continue
                }
                if (marker(line) != null) {
                    // With no pending paragraph any marker starts a list; while a paragraph is
                    // open only a bullet or an ordered marker numbered 1 interrupts it, so "2. x"
                    // after text stays in the paragraph.
                    if (paragraph.isEmpty() || marker(line)!!.number?.let { it != 1 } != true) {
                        flush(index)
                        index = parseList(lines, index, depth, output, tail)
                        continue
                    }
                }
                paragraph += line
                index++
            }
            flush(index)
            return output
        }

        /**
         * Consumes one list starting at start, appends one ListBlock to output, and returns the
         * index of the first line not consumed.
         */
        private fun parseList(lines: List<String>, start: Int, depth: Int,
                              output: MutableList<Block>, tail: Boolean): Int {
            val first = marker(lines[start])!!
            val ordered = first.number != null
            val items = mutableListOf<Item>()
            var index = start
            // Numbers count up from the first marker and ignore later written numbers, so "3. a"
            // then "1. b" gives items 3 and 4.
            var next = first.number ?: 1

            while (index < lines.size) {
                val current = marker(lines[index]) ?: break
                // The list ends at a marker indented more than one space past the first marker or
                // at a switch between ordered and bullet markers.
                if (current.indent > first.indent + 1 || (current.number != null) != ordered) break
                val content = mutableListOf<String>(current.content)
                index++

                while (index < lines.size) {
                    val line = lines[index]
                    if (isBlank(line)) {
                        // At a blank line the next non-blank line decides: if there is none the
                        // item ends, and it continues when that line is indented to this item's
                        // content or is a sibling marker of the same kind.
                        val peek = lines.drop(index + 1).firstOrNull { !isBlank(it) } ?: break
                        val peekMarker = marker(peek)
                        if (indent(peek) >= current.contentIndent ||
                            (peekMarker != null && peekMarker.indent <= first.indent + 1
                                    && (peekMarker.number != null) == ordered)) {
                            // The blank is kept in the content only for indented continuation, so
                            // that text splits into separate paragraphs inside the item.
                            if (indent(peek) >= current.contentIndent) content += ""
                            index++
                            continue
                        }
                        break
                    }

                    val nested = marker(line)
                    // A marker at sibling indent ends the current item; markers indented deeper
                    // stay in the content and become a nested list when it is parsed.
                    if (nested?.indent?.let { it <= first.indent + 1 } == true) break
                    // An unindented rule, heading, fence or quote ends the list; other unindented
                    // text continues the item.
                    val likelyBlock = nested == null && indent(line) < 2 &&
                            (RULE.matches(line) || HEADING.matches(line) || FENCE.matches(line) || QUOTE.matches(line))
                    if (likelyBlock) break

                    // Indented lines lose at most contentIndent leading spaces, so with
                    // contentIndent 2 the line "    x" becomes "  x"; lines indented less than 2
                    // are trimmed fully.
                    if (indent(line) >= 2) content += line.drop(min(indent(line), current.contentIndent))
                    else content += line.trimStart()
                    index++
                }

                // Trailing empty lines are removed before the item's content is parsed.
                while (content.isNotEmpty() && content.last().isEmpty()) content.removeAt(content.lastIndex)
                val task = TASK.matchEntire(content.first())
                // Any mark other than a space inside the task box counts as checked, and the box
                // is removed from the first line.
                val checked = task?.let { it.groupValues[1] != " " }
                if (task != null) content[0] = task.groupValues[2]
                items += Item(if (ordered) next else null, checked,
                    blocks(content, depth + 1, tail && lines.drop(index).all(::isBlank)))
                next++
            }
            output += Block.ListBlock(ordered, items)
            return index
        }

        /**
         * Strips one leading pipe and one unescaped trailing pipe, splits at unescaped pipes and
         * turns "\|" into "|"; for example "| a | b\|c |" gives cells "a" and "b|c".
         */
        private fun cells(line: String, streamingTail: Boolean): List<List<Span>> {
            val text = line.trim().let { if (it.startsWith("|")) it.drop(1) else it }
            val body = if (text.endsWith("|") && !text.endsWith("\\|")) text.dropLast(1) else text
            return body.split(Regex("""(?<!\\)\|""")).map { cell ->
                inline(cell.trim().replace("\\|", "|"), streamingTail)
            }
        }
    }

    /**
     * Nested marks add to the style through copy, so italic inside bold is both.
     */
    private data class Style(val bold: Boolean = false, val italic: Boolean = false,
                             val strike: Boolean = false)

    /**
     * Inline fills out in source order; the fold then joins neighbouring spans that differ only in
     * text and drops empty ones.
     */
    fun inline(source: String, streaming: Boolean = false): List<Span> {
        val out = mutableListOf<Span>()
        Inline(source, streaming, out).run(0, source.length, Style())
        return out.fold(mutableListOf<Span>()) { merged, span ->
            val last = merged.lastOrNull()
            // Link and code flags are compared too, so plain text next to a code span or link is
            // never joined with it.
            if (last != null && last.copy(text = "") == span.copy(text = "")) {
                merged[merged.lastIndex] = last.copy(text = last.text + span.text)
            } else if (span.text.isNotEmpty()) merged += span
            merged
        }
    }

    /**
     * Holds the whole source; run works on the slice from from to to and recurses for nested
     * marks, all appending to the shared out list.
     */
    private class Inline(
        val s: String,
        val streaming: Boolean,
        val out: MutableList<Span>,
    ) {
        val buf = StringBuilder()
        var style = Style()

        /**
         * Empty text never becomes a span.
         */
        fun emit(text: String, st: Style, code: Boolean = false, link: String? = null) {
            if (text.isEmpty()) return
            out += Span(text, st.bold, st.italic, st.strike, code, link)
        }

        /**
         * Plain characters gather in text and are flushed as one span with st before any code,
         * link or styled span is emitted, which keeps out in source order.
         */
        fun run(from: Int, to: Int, st: Style) {
            val text = StringBuilder()

            fun flush() {
                if (text.isNotEmpty()) {
                    emit(text.toString(), st)
                    text.setLength(0)
                }
            }

            // Walks from the opening bracket counting bracket depth, skipping escaped characters,
            // to the matching close; then it needs "(" right after and takes the first ")". For
            // "[a](b)" at 0 it returns 2 to 6.
            fun link(start: Int): Pair<Int, Int>? {
                var label = 0
                var i = start
                while (i < to) {
                    when (s[i]) {
                        '\\' -> i++
                        '[' -> label++
                        ']' -> if (--label == 0) break
                    }
                    i++
                }
                // With no matching bracket the walk stops at to and this returns null.
                if (i + 1 >= to || s[i + 1] != '(') return null
                val destination = s.indexOf(')', i + 2)
                if (destination < 0 || destination >= to) return null
                return i to (destination + 1)
            }

            // A mark opens only when a non-whitespace character follows it; underscore marks also
            // need no letter or digit before them, so snake_case does not start italic.
            fun opens(index: Int, marker: String): Boolean = index + marker.length < to &&
                    !s[index + marker.length].isWhitespace() &&
                    (marker[0] != '_' || index <= from || !s[index - 1].isLetterOrDigit())

            // Finds where marker closes: escapes and closed code spans are skipped, and the
            // candidate must follow a non-whitespace character. Returns that start index, or null.
            fun closing(from: Int, marker: String): Int? {
                var i = from
                while (i < to) {
                    if (s[i] == '\\') { i += 2; continue }
                    if (s[i] == '`') {
                        val ticks = run(i, '`', to)
                        val end = s.indexOf("`".repeat(ticks), i + ticks)
                        if (end in 0 until to) { i = end + ticks; continue }
                    }
                    if (s.startsWith(marker, i) && i > from && !s[i - 1].isWhitespace()) {
                        // A single mark next to another copy of itself belongs to a double mark.
                        val doubled = marker.length == 1 &&
                                (i + 1 < to && s[i + 1] == marker[0] || s[i - 1] == marker[0])
                        // An underscore closer must not be followed by a letter or digit.
                        val boundary = marker[0] != '_' || i + marker.length >= to ||
                                !s[i + marker.length].isLetterOrDigit()
                        if (!doubled && boundary) return i
                        i += if (doubled) 2 else 1
                        continue
                    }
                    i++
                }
                return null
            }

            // The scheme is the lowercased text before the first colon; http and https targets
            // also need "://". The url is returned unchanged when accepted and null otherwise.
            fun openable(url: String): String? {
                val scheme = url.substringBefore(':', "").lowercase()
                if (scheme !in OPENABLE) return null
                return if (scheme == "https" || scheme == "http") {
                    url.takeIf { "://" in it }
                } else url
            }

            var i = from
            while (i < to) {
                val c = s[i]
                if (c == '\\' && i + 1 < to && s[i + 1] in "") {
                    text.append(s[i + 1]); i += 2; continue
                }
                // While streaming, a trailing backslash is dropped since the character it escapes
                // has not arrived.
                if (c == '\\' && i + 1 == to && streaming) { i++; continue }
                // The opener's backtick run is counted and the same run searched for later; the
                // content is taken raw with no marks, and one space is stripped from each end when
                // both ends have one and it is longer than 2, so "`` `x` ``" gives "`x`".
                if (c == '`') {
                    val ticks = run(i, '`', to)
                    val end = s.indexOf("`".repeat(ticks), i + ticks)
                    if (end in 0 until to && end + ticks <= to) {
                        flush()
                        val code = s.substring(i + ticks, end)
                        emit(if (code.length > 2 && code.startsWith(" ") && code.endsWith(" "))
                            code.substring(1, code.length - 1) else code, st, code = true)
                        i = end + ticks
                        continue
                    }
                    // While streaming, an unclosed code span shows the rest as code and ends this
                    // run; otherwise the backticks stay literal text.
                    if (streaming) { flush(); emit(s.substring(i + ticks, to), st, code = true); return }
                    text.append(s, i, i + ticks); i += ticks; continue
                }
                // An image shows only its alt text as plain text, with no link; while streaming
                // without a closed target, the text up to the next "]" is shown and the run ends.
                if (c == '!' && i + 1 < to && s[i + 1] == '[') {
                    val parts = link(i + 1)
                    if (parts != null) {
                        flush(); run(i + 2, parts.first, st); i = parts.second; continue
                    }
                    if (streaming) {
                        flush(); val end = s.indexOf(']', i + 2)
                        run(i + 2, if (end in 0 until to) end else to, st); return
                    }
                }
                if (c == '[') {
                    val parts = link(i)
                    if (parts != null) {
                        flush()
                        // Only the first word of the target is checked, and only an accepted
                        // target is added to the spans the label produced; otherwise the label
                        // stays styled text without a link.
                        val target = s.substring(parts.first + 2, parts.second - 1)
                        val href = openable(target.trim().substringBefore(' '))
                        val start = out.size
                        run(i + 1, parts.first, st)
                        if (href != null) {
                            for (j in start until out.size) out[j] = out[j].copy(link = href)
                        }
                        i = parts.second
                        continue
                    }
                    // While streaming, "[label](" with an unfinished target shows the label and
                    // drops the rest.
                    if (streaming) {
                        val end = s.indexOf(']', i + 1)
                        if (end in 0 until to && end + 1 < to && s[end + 1] == '(') {
                            flush(); run(i + 1, end, st); return
                        }
                    }
                }
                if (c == '<') {
                    val end = s.indexOf('>', i)
                    if (end in 0 until to) {
                        val raw = s.substring(i + 1, end)
                        val tag = raw.trim().lowercase()
                        if (tag.matches(Regex(""))) {
                            if (tag.startsWith("")) text.append('\n')
                            i = end + 1; continue
                        }
                        // Angle-bracketed text with an accepted scheme becomes one link span
                        // showing the raw text.
                        val href = openable(raw)
                        if (href != null) {
                            flush(); emit(raw, st, link = href); i = end + 1; continue
                        }
                    }
                }
                // A bare http or https address starting a word runs until whitespace or "<" and
                // becomes a link to itself.
                if (c == 'h' && (i == from || !s[i - 1].isLetterOrDigit()) &&
                    (s.startsWith("https://", i) || s.startsWith("http://", i))) {
                    var end = i
                    while (end < to && !s[end].isWhitespace() && s[end] != '<') end++
                    while (end > i && s[end - 1] in "") end--
                    val url = s.substring(i, end)
                    flush(); emit(url, st, link = url); i = end; continue
                }

                // Double marks are checked before single ones, so "**" is read as bold, not two
                // italics.
                val marker = when {
                    s.startsWith("**", i) -> "**"
                    s.startsWith("__", i) -> "__"
                    s.startsWith("~~", i) -> "~~"
                    c == '*' || c == '_' -> c.toString()
                    else -> null
                }
                if (marker != null && opens(i, marker)) {
                    // For "**bold**" at 0, the closer is found at 6, the inner slice from 2 to 6
                    // is run with bold set, and scanning resumes at 8.
                    val end = closing(i + marker.length, marker)
                    val newStyle = if (marker.startsWith("~")) st.copy(strike = true)
                    else if (marker.length == 2) st.copy(bold = true) else st.copy(italic = true)
                    if (end != null) {
                        flush()
                        run(i + marker.length, end, newStyle)
                        i = end + marker.length
                        continue
                    }
                    // While streaming, an unclosed mark styles the rest of the slice as if it were
                    // closed and ends this run.
                    if (streaming) { flush(); run(i + marker.length, to, newStyle); return }
                }
                // While streaming, a mark at the very end is dropped since it may be the start of
                // a mark still arriving.
                if (marker != null && streaming && i + marker.length >= to) { i = to; continue }
                text.append(c)
                i++
            }
            flush()
        }

        /**
         * Counts consecutive ch from i without passing to.
         */
        private fun run(i: Int, ch: Char, to: Int): Int {
            var count = 0
            while (i + count < to && s[i + count] == ch) count++
            return count
        }
    }

    /**
     * indent is the spaces before the marker, number is set only for ordered markers, content is
     * the text after it, and contentIndent is the column where continuation lines are cut.
     */
    private class Marker(val indent: Int, val number: Int?, val content: String, val contentIndent: Int)

    private fun marker(line: String): Marker? {
        BULLET.matchEntire(line)?.let {
            // A line that is also a rule is never a bullet.
            if (RULE.matches(line)) return null
            return Marker(it.groupValues[1].length, null, it.groupValues[3],
                it.groupValues[1].length + it.groupValues[2].length + 1)
        }
        ORDERED.matchEntire(line)?.let {
            return Marker(it.groupValues[1].length, it.groupValues[2].toInt(), it.groupValues[3],
                it.groupValues[1].length + it.groupValues[2].length + 2)
        }
        return null
    }

    private fun isDelimiterRow(line: String): Boolean {
        val body = line.trim().trim(*charArrayOf())
        return body.isNotEmpty() && body.split(*charArrayOf()).all { it.matches(Regex("")) }
    }

    /**
     * Counts the pieces left after splitting the trimmed line at unescaped pipes.
     */
    private fun cellCount(line: String): Int = line.trim().trim(*charArrayOf()).split(Regex("""(?<!\\)\|""")).size
    /**
     * Counts only leading spaces; tabs were already expanded by parse.
     */
    private fun indent(line: String): Int = line.takeWhile { it == ' ' }.length
    /**
     * True for an empty line or a line of only spaces.
     */
    private fun isBlank(line: String): Boolean = line.all { it == ' ' }

    private val RULE = Regex("")
    /**
     * Up to three leading spaces, one to six #, optional text after spaces, and an optional
     * closing run of # that is left out of the text.
     */
    private val HEADING = Regex("""^ {0,3}(#{1,6})(?: +(.*?))?(?: +#+)? *$""")
    private val QUOTE = Regex("")
    private val BULLET = Regex("")
    private val ORDERED = Regex("")
    private val TASK = Regex("")
    private val FENCE = Regex("")
    private val OPENABLE = setOf("https", "http", "mailto", "")
}
