/*
 * Parses a subset of Markdown into a flat list of blocks holding styled text spans, and draws
 * those blocks with Compose. parseMarkdown normalizes line endings and gives the lines to
 * BlockParser, which moves one cursor through them. At each line it tries fences, headings, rules,
 * lists, quotes and tables in that order, and otherwise collects paragraph lines; a pending
 * paragraph or quote is flushed when another block begins. Inline text goes through InlineRun,
 * which recurses into links, strikethrough and emphasis, passing the accumulated style down and
 * appending to one shared span list. MarkdownText parses once per text, StreamingMarkdownText
 * first splits off the settled head of growing text, and annotated turns spans into an
 * AnnotatedString.
 */
package com.dalvitro.evoandroid.feature.session

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Blocks are flat: lists and quotes do not nest, and a list item's nesting exists only as its
 * depth value. A table row is a list of cells, and each cell is a span list.
 */
internal sealed interface MdBlock {
  data class Heading(val level: Int, val spans: List<MdSpan>) : MdBlock

  data class Paragraph(val spans: List<MdSpan>) : MdBlock

  /**
   * Every list item is its own block. depth is the leading whitespace count divided by two. number
   * is 0 for bullets and is read only when ordered is true.
   */
  data class ListItem(
    val ordered: Boolean,
    val number: Int,
    val depth: Int,
    val spans: List<MdSpan>,
  ) : MdBlock

  /**
   * Each source line of the quote keeps its own span list; the lines are not joined.
   */
  data class Quote(val lines: List<List<MdSpan>>) : MdBlock

  /**
   * language is null when the opening fence has no text after its backticks.
   */
  data class Code(val language: String?, val text: String) : MdBlock

  data object Rule : MdBlock

  data class Table(val header: List<List<MdSpan>>, val rows: List<List<List<MdSpan>>>) : MdBlock
}

/**
 * The flags combine freely, so a single span can be bold, italic and a link at once.
 */
internal data class MdSpan(
  val text: String,
  val bold: Boolean = false,
  val italic: Boolean = false,
  val code: Boolean = false,
  val link: Boolean = false,
  val strike: Boolean = false,
)

/**
 * The style inherited through inline recursion; put copies its flags into every emitted span.
 */
private data class InlineStyle(
  val bold: Boolean = false,
  val italic: Boolean = false,
  val code: Boolean = false,
  val link: Boolean = false,
  val strike: Boolean = false,
)

internal fun parseMarkdown(src: String): List<MdBlock> {
  /**
   * "\r\n" must be replaced before the lone '\r'. Otherwise each CRLF would become two newlines,
   * and the resulting empty line would break every paragraph.
   */
  val normalized = src.replace("\r\n", "\n").replace('\r', '\n')
  return BlockParser(normalized.split('\n')).parse()
}

/**
 * The parser is single-use: the cursor i and the collected blocks are never reset, so parse is
 * meant to run once.
 */
private class BlockParser(private val lines: List<String>) {
  private val blocks = mutableListOf<MdBlock>()
  private val paragraph = mutableListOf<String>()
  private val quote = mutableListOf<String>()
  private var i = 0

  fun parse(): List<MdBlock> {
    while (i < lines.size) {
      // Each successful try advances i itself. Order decides overlaps: "- - -" and "* * *" become
      // rules because tryRule runs before tryList, and a table header that also looks like a list
      // item becomes a list item.
      if (tryFence() || tryHeading() || tryRule() || tryList() || tryQuote() || tryTable()) {
        continue
      }
      // Any line that is not a quote ends a pending quote, so following text is never treated as
      // part of the quote.
      flushQuote()
      // A blank line ends the current paragraph.
      if (lines[i].isBlank()) flushParagraph() else paragraph += lines[i]
      i += 1
    }
    // At most one of the two buffers can be pending, because a quote line flushes the paragraph
    // and a paragraph line flushes the quote.
    flushQuote()
    flushParagraph()
    return blocks
  }

  private fun tryFence(): Boolean {
    val first = lines[i]
    val trimmed = first.trimStart()
    // A fence is recognized at any indentation.
    if (!trimmed.startsWith("```")) return false
    flushQuote()
    flushParagraph()
    // "```kotlin" gives "kotlin", while a bare "```" gives null.
    val language = trimmed.removePrefix("```").trim().ifEmpty { null }
    i += 1
    val code = mutableListOf<String>()
    // The fence closes on any line starting with ``` after leading whitespace, even if text
    // follows it. An unclosed fence takes the rest of the input.
    while (i < lines.size && !lines[i].trimStart().startsWith("```")) {
      code += lines[i]
      i += 1
    }
    // The closing fence is skipped only if one was found.
    if (i < lines.size) i += 1
    // Trailing empty lines are dropped: ["a", ""] joins to "a\n" and trims to "a". Lines that hold
    // only spaces are kept.
    blocks += MdBlock.Code(language, code.joinToString("\n").trimEnd('\n'))
    return true
  }

  private fun tryHeading(): Boolean {
    val trimmed = lines[i].trimStart()
    val (level, text) = headingLevel(trimmed) ?: return false
    flushQuote()
    flushParagraph()
    blocks += MdBlock.Heading(level, parseInline(text))
    i += 1
    return true
  }

  private fun tryRule(): Boolean {
    if (!isRule(lines[i].trim())) return false
    flushQuote()
    flushParagraph()
    blocks += MdBlock.Rule
    i += 1
    return true
  }

  private fun tryList(): Boolean {
    // The untrimmed line is passed so that its indentation can produce the depth.
    val marker = listMarker(lines[i]) ?: return false
    flushQuote()
    flushParagraph()
    blocks += MdBlock.ListItem(marker.ordered, marker.number, marker.depth, parseInline(marker.text))
    i += 1
    return true
  }

  private fun tryQuote(): Boolean {
    val trimmed = lines[i].trimStart()
    // Only "> text" or a bare ">" counts; ">text" without a space stays paragraph text. Only one
    // "> " is removed, so "> > x" keeps "> x" as literal text.
    if (!trimmed.startsWith("> ") && trimmed != ">") return false
    flushParagraph()
    quote +=
      if (trimmed.startsWith("> ")) {
        trimmed.substring(2)
      } else {
        ""
      }
    i += 1
    return true
  }

  private fun tryTable(): Boolean {
    val head = lines[i]
    // A table needs both a header line and a delimiter line, so the last line of the input can
    // never start one.
    val delim = lines.getOrNull(i + 1) ?: return false
    if (!head.contains('|') || !isTableDelimiter(delim)) return false
    flushQuote()
    flushParagraph()
    val header = tableRow(head)
    // This skips the header and the delimiter.
    i += 2
    val rows = mutableListOf<List<List<MdSpan>>>()
    // The body ends at the first blank line or the first line without a pipe. Rows may differ in
    // cell count; MdTable pads the short ones.
    while (i < lines.size && lines[i].contains('|') && lines[i].isNotBlank()) {
      rows += tableRow(lines[i])
      i += 1
    }
    blocks += MdBlock.Table(header, rows)
    return true
  }

  private fun flushQuote() {
    if (quote.isEmpty()) return
    blocks += MdBlock.Quote(quote.map(::parseInline))
    quote.clear()
  }

  private fun flushParagraph() {
    if (paragraph.isEmpty()) return
    // Soft line breaks become single spaces, so "a" and "b" on two lines render as "a b".
    blocks += MdBlock.Paragraph(parseInline(paragraph.joinToString(" ").trim()))
    paragraph.clear()
  }

  private fun tableRow(line: String): List<List<MdSpan>> = splitRow(line).map(::parseInline)
}

private data class Marker(val ordered: Boolean, val number: Int, val depth: Int, val text: String)

/**
 * "## Title ##" gives a rest of " Title ##", which trims to "Title ##"; the regex then strips the
 * closing hashes to leave "Title". "#foo" and seven hashes return null. A lone "#" is a level-1
 * heading with empty text.
 */
private fun headingLevel(trimmed: String): Pair<Int, String>? {
  val level = trimmed.takeWhile { it == '#' }.count()
  if (level !in 1..6) return null
  val rest = trimmed.substring(level)
  if (rest.isNotEmpty() && !rest.startsWith(" ")) return null
  return level to rest.trim().replace(Regex("(^|\\s+)#+$"), "")
}

/**
 * The first character picks the marker, and only that character and spaces may follow. "-*-" fails
 * and "--" is too short.
 */
private fun isRule(trimmed: String): Boolean {
  if (trimmed.length < 3) return false
  val c = trimmed[0]
  if (c != '-' && c != '*' && c != '_') return false
  return trimmed.all { it == c || it == ' ' } && trimmed.count { it == c } >= 3
}

private fun listMarker(line: String): Marker? {
  // A tab counts as one character here. Four spaces give depth 2, while one tab gives depth 0.
  val indent = line.takeWhile { it == ' ' || it == '\t' }.count()
  val rest = line.substring(indent)
  val depth = indent / 2
  return when {
    rest.firstOrNull() == '-' || rest.firstOrNull() == '*' || rest.firstOrNull() == '+' ->
      if (rest.length > 1 && rest[1] == ' ') Marker(false, 0, depth, rest.substring(2)) else if (rest.length == 1) Marker(false, 0, depth, "") else null
    else -> {
      val digits = rest.takeWhile(Char::isDigit)
      // At most nine digits keeps the number inside Int range; the `?: 1` below is a fallback for
      // when conversion fails.
      if (digits.isEmpty() || digits.length > 9) {
        null
      } else {
        val after = rest.substring(digits.length)
        // && binds tighter than ||, so this rejects input that is too short, that has neither '.'
        // nor ')', or that lacks a space after it. "3. x" gives number 3. "3." alone is rejected,
        // unlike a lone bullet.
        if (after.length < 2 || after[0] != '.' && after[0] != ')' || after[1] != ' ') {
          null
        } else {
          Marker(true, digits.toIntOrNull() ?: 1, depth, after.substring(2))
        }
      }
    }
  }
}

private fun isTableDelimiter(line: String): Boolean {
  val t = line.trim()
  if ('-' !in t) return false
  val cells = splitRow(t)
  // Colons are trimmed for alignment but not kept. "|---|:--:|" passes, while "| a |" fails.
  return cells.isNotEmpty() && cells.all { it.trim().trim(':').let { c -> c.isNotEmpty() && c.all { ch -> ch == '-' } } }
}

/**
 * "| a | b |" gives ["a", "b"]. Only one leading and one trailing pipe are removed.
 */
private fun splitRow(line: String): List<String> {
  var t = line.trim()
  if (t.startsWith("|")) t = t.substring(1)
  if (t.endsWith("|")) t = t.dropLast(1)
  return t.split('|').map(String::trim)
}

internal fun parseInline(src: String): List<MdSpan> = mutableListOf<MdSpan>().also { spans ->
  inlineInto(src, InlineStyle(), spans)
}

private fun inlineInto(src: String, style: InlineStyle, out: MutableList<MdSpan>) {
  InlineRun(src, style, out).parse()
}

/**
 * Each branch either consumes a whole construct or emits its marker as literal text and moves past
 * it, so i advances on every pass.
 */
private class InlineRun(
  private val src: String,
  private val style: InlineStyle,
  private val out: MutableList<MdSpan>,
) {
  private var i = 0

  private fun put(text: String, current: InlineStyle) {
    // Empty text is dropped, so an empty pair such as "~~~~" emits nothing.
    if (text.isNotEmpty()) out += MdSpan(text, current.bold, current.italic, current.code, current.link, current.strike)
  }

  fun parse() {
    while (i < src.length) {
      when (src[i]) {
        '\\' ->
          if (i + 1 < src.length && src[i + 1] in "!\"#\$%&'()*+,-./:;<=>?@[\\]^_`{|}~") {
            put(src[i + 1].toString(), style)
            i += 2
          } else {
            put("\\", style)
            i += 1
          }
        '`' -> {
          // The closing delimiter must be the same number of backticks as the opening run. "`` a`b
          // ``" yields the code text "a`b".
          var ticks = 1
          while (i + ticks < src.length && src[i + ticks] == '`') ticks += 1
          val ticksText = "`".repeat(ticks)
          val close = src.indexOf(ticksText, i + ticks)
          if (close > i + ticks) {
            // Code content is not parsed further, so markers inside it stay literal. It keeps an
            // enclosing link flag but drops bold, italic and strike.
            out += MdSpan(src.substring(i + ticks, close).trim(), code = true, link = style.link)
            i = close + ticks
          } else {
            put(ticksText, style)
            i += ticks
          }
        }
        '[' -> {
          // The label ends at the first ']', and '(' must follow it immediately.
          val labelEnd = src.indexOf(']', i + 1)
          if (labelEnd > i && src.getOrNull(labelEnd + 1) == '(') {
            val urlEnd = src.indexOf(')', labelEnd + 2)
            if (urlEnd > labelEnd + 1) {
              // The URL between the parentheses is discarded; only the label is rendered, with
              // link style and its own inline parsing.
              inlineInto(
                src.substring(i + 1, labelEnd),
                style.copy(link = true),
                out,
              )
              i = urlEnd + 1
            } else {
              put("[", style)
              i += 1
            }
          } else {
            put("[", style)
            i += 1
          }
        }
        '~' ->
          if (src.getOrNull(i + 1) == '~') {
            val close = src.indexOf("~~", i + 2)
            if (close > i + 1) {
              // Any "~~" found after the opener closes the pair, and the content is parsed with
              // strike added.
              inlineInto(src.substring(i + 2, close), style.copy(strike = true), out)
              i = close + 2
            } else {
              put("~~", style)
              i += 2
            }
          } else {
            put("~", style)
            i += 1
          }
        '*', '_' -> {
          // A doubled marker adds bold and a single one adds italic, on top of the inherited
          // style.
          val marker = if (src.startsWith("**", i) || src.startsWith("__", i)) {
            src.substring(i, i + 2)
          } else {
            src[i].toString()
          }
          val close = findClosing(src, marker, i + marker.length, src[i])
          // The close must come after at least one character, so "**" followed directly by "**" is
          // emitted as literal text.
          if (close > i + marker.length) {
            inlineInto(
              src.substring(i + marker.length, close),
              style.copy(bold = style.bold || marker.length == 2, italic = style.italic || marker.length == 1),
              out,
            )
            i = close + marker.length
          } else {
            put(marker, style)
            i += marker.length
          }
        }
        else -> {
          // Plain text runs up to the next character that could start a construct. In "ab*c"
          // starting at 0, "ab" is emitted and i moves to 2.
          val next = src.indexOfFirst(i, "\\*_`[~").takeIf { it >= 0 } ?: src.length
          put(src.substring(i, next), style)
          i = next
        }
      }
    }
  }
}

/**
 * Returns the earliest index at or after from of any of the characters, or -1 when none occurs.
 */
private fun String.indexOfFirst(from: Int, chars: String): Int {
  var best = -1
  for (c in chars) {
    val at = indexOf(c, from)
    if (at >= 0 && (best < 0 || at < best)) best = at
  }
  return best
}

// Finds a closing marker whose run of marker chars has exactly the marker's width.
private fun findClosing(src: String, marker: String, from: Int, c: Char): Int {
  // In "_a_b_" with marker "_", the '_' at 2 is rejected because 'b' follows it, and the '_' at 4
  // ends the string, so the result is 4 and "a_b" becomes italic. A run of "***" never closes "**"
  // because runs of a different width are skipped whole.
  var search = from
  while (true) {
    val at = src.indexOf(marker, search)
    if (at < 0) return -1
    val end = at + marker.length
    var run = 0
    while (at + run < src.length && src[at + run] == c) run += 1
    val ok = run == marker.length && (marker != "_" || end >= src.length || !src[end].isLetterOrDigit())
    if (ok) return at
    search = at + maxOf(run, 1)
  }
}

// ---------- composables ----------

@Composable
internal fun MarkdownText(text: String, modifier: Modifier = Modifier) {
  // Parsing is redone only when text changes.
  val blocks = remember(text) { parseMarkdown(text) }
  Column(modifier, verticalArrangement = Arrangement.spacedBy(6.dp), horizontalAlignment = Alignment.Start) {
    blocks.forEach {
      MdBlockView(it)
    }
  }
}

// Splits at the last blank line outside a code fence: the head no longer changes while text streams in.
internal fun splitStableMarkdown(text: String): Pair<String, String> {
  // boundary is the offset just past the last qualifying blank line. A blank line counts only when
  // a newline follows it. For "a\n\nb" the boundary is 3, which yields ("a\n\n", "b").
  var boundary = 0
  var fence = false
  var offset = 0
  while (offset < text.length) {
    val next = text.indexOf('\n', offset).let { if (it < 0) text.length else it }
    val line = text.substring(offset, next)
    val lineEnd = if (next < text.length) next + 1 else next
    // Every ``` line toggles the fence state, and blank lines inside a fence never move the
    // boundary.
    if (line.trimStart().startsWith("```")) {
      fence = !fence
    } else if (!fence && line.isBlank() && next < text.length) {
      boundary = lineEnd
    }
    offset = lineEnd
  }
  return text.substring(0, boundary) to text.substring(boundary)
}

@Composable
internal fun StreamingMarkdownText(text: String, modifier: Modifier = Modifier) {
  // The stable head is passed unchanged between updates, so its own MarkdownText keeps its cached
  // parse and only the tail is parsed again.
  val (stable, tail) = remember(text) { splitStableMarkdown(text) }
  Column(modifier, verticalArrangement = Arrangement.spacedBy(6.dp), horizontalAlignment = Alignment.Start) {
    if (stable.isNotEmpty()) MarkdownText(stable)
    if (tail.isNotEmpty()) MarkdownText(tail)
  }
}

@Composable
private fun MdBlockView(block: MdBlock) {
  when (block) {
    is MdBlock.Heading -> {
      // Level 1 uses titleLarge, level 2 uses titleMedium, and levels 3 to 6 use titleSmall.
      Text(
        annotated(block.spans),
        fontWeight = FontWeight.Bold,
        style = if (block.level == 1) MaterialTheme.typography.titleLarge else if (block.level == 2) MaterialTheme.typography.titleMedium else MaterialTheme.typography.titleSmall,
      )
    }
    is MdBlock.Paragraph -> Text(annotated(block.spans), style = MaterialTheme.typography.bodyMedium)
    is MdBlock.ListItem ->
      Row(
        Modifier.padding(start = (minOf(block.depth, 6) * 14).dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
      ) {
        // Ordered items show the number from the source; they are not renumbered.
        Text(if (block.ordered) "${block.number}." else "•", style = MaterialTheme.typography.bodyMedium, modifier = Modifier.padding(end = 6.dp))
        Text(annotated(block.spans), style = MaterialTheme.typography.bodyMedium)
      }
    is MdBlock.Quote ->
      Row(Modifier.fillMaxWidth().height(IntrinsicSize.Min), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
        Box(Modifier.padding(end = 8.dp).width(3.dp).fillMaxHeight().background(MaterialTheme.colorScheme.outlineVariant))
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
          block.lines.forEach { Text(annotated(it), style = MaterialTheme.typography.bodyMedium) }
        }
      }
    is MdBlock.Code ->
      Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(6.dp), color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.55f)) {
        Column(Modifier.padding(8.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
          block.language?.let { Text(it, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant) }
          Text(block.text, style = MaterialTheme.typography.bodySmall.copy(fontFamily = FontFamily.Monospace, fontSize = 12.sp))
        }
      }
    MdBlock.Rule -> HorizontalDivider()
    is MdBlock.Table -> MdTable(block)
  }
}

/**
 * The header row gets a full divider beneath it, and each body row gets a fainter one.
 */
@Composable
private fun MdTable(table: MdBlock.Table) {
  // The column count is the widest of the header and all rows, so no cell is ever dropped.
  val width = maxOf(table.header.size, table.rows.maxOfOrNull { it.size } ?: 0)
  Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
    TableRow(table.header, width, header = true)
    HorizontalDivider()
    table.rows.forEach {
      TableRow(it, width, false)
      HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.5f))
    }
  }
}

@Composable
private fun TableRow(
  cells: List<List<MdSpan>>,
  width: Int,
  header: Boolean,
) {
  Row(
    Modifier.fillMaxWidth().padding(vertical = 4.dp),
    horizontalArrangement = Arrangement.Start,
    verticalAlignment = Alignment.Top,
  ) {
    repeat(width) { index ->
      Box(Modifier.weight(1f).padding(end = 6.dp), contentAlignment = Alignment.TopStart) {
        // Rows with fewer cells are padded with empty cells, and every column gets equal weight.
        Text(annotated(cells.getOrNull(index).orEmpty()), style = MaterialTheme.typography.bodySmall, fontWeight = if (header) FontWeight.Bold else null)
      }
    }
  }
}

@Composable
private fun annotated(spans: List<MdSpan>): AnnotatedString {
  // accent is read outside remember and used as a key, so a theme color change rebuilds the
  // string. Spans compare as data classes.
  val accent = MaterialTheme.colorScheme.primary
  return remember(spans, accent) { buildAnnotatedString {
    spans.forEach { span ->
      withStyle(
        SpanStyle(
          color = if (span.link) accent else Color.Unspecified,
          fontWeight = if (span.bold) FontWeight.Bold else null,
          fontStyle = if (span.italic) FontStyle.Italic else null,
          fontFamily = if (span.code) FontFamily.Monospace else null,
          textDecoration = if (span.link && span.strike) TextDecoration.combine(listOf(TextDecoration.Underline, TextDecoration.LineThrough)) else if (span.link) TextDecoration.Underline else if (span.strike) TextDecoration.LineThrough else null,
        ),
      ) { append(span.text) }
    }
  } }
}
