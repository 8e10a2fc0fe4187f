package com.dalvitro.evoandroid.feature.session

import androidx.compose.ui.text.AnnotatedString

// 줄 단위 순차 해석기 — 연속된 일반 줄을 한 문단(하드 브레이크 보존)으로 모으다, 블록 경계를 만나면 닫는다.
private class BlockParser(private val lines: List<String>) {
    private val out = ArrayList<MdBlock>()
    private val paragraph = ArrayList<String>()
    private var at = 0

    fun parse(): List<MdBlock> {
        while (at < lines.size) {
            // A null from blockAt makes the line part of the open paragraph, with trailing spaces
            // trimmed and leading ones kept.
            blockAt(at)?.let { at = it } ?: run {
                paragraph.add(lines[at].trimEnd()); at += 1
            }
        }
        // Closes a paragraph still open at the end of input.
        flushParagraph()
        return out
    }

    /** [index] 줄이 연 블록을 소비한 뒤의 다음 줄 번호, 아니면 null(=문단의 한 줄로 처리). */
    private fun blockAt(index: Int): Int? {
        val line = lines[index].trim()
        // A blank line ends the paragraph and adds no block of its own.
        if (line.isEmpty()) { flushParagraph(); return index + 1 }
        when {
            line.startsWith("```") -> { flushParagraph(); return codeBlock(index, line) }
            headingLevel(line) != null -> {
                flushParagraph()
                val h = headingLevel(line)!!
                out.add(MdBlock.Heading(h.first, parseInline(h.second)))
                return index + 1
            }
            // Rules are tested before list markers, so a line matching both becomes a Rule.
            isRule(line) -> { flushParagraph(); out.add(MdBlock.Rule); return index + 1 }
            line.startsWith(">") -> { flushParagraph(); return quoteBlock(index) }
            // The untrimmed line is passed so leading indentation still reaches listMarker.
            listMarker(lines[index]) != null -> {
                val marker = listMarker(lines[index])!!
                flushParagraph()
                out.add(MdBlock.ListItem(marker.ordered, marker.number, marker.depth, parseInline(marker.text)))
                return index + 1
            }
            // Tables are tested last; a pipe line with no delimiter row after it stays paragraph
            // text.
            isTableStart(index) -> { flushParagraph(); return tableBlock(index) }
            else -> return null
        }
    }

    // 울타리 코드: 여는 줄의 언어 태그를 헤더로, 닫는 ``` 까지를 원문 그대로 한 덩어리로.
    // 닫힘 없는 펜스는 입력 끝까지 코드로 묶인다.
    private fun codeBlock(index: Int, line: String): Int {
        val language = line.removePrefix("```").trim().ifEmpty { null }
        val body = ArrayList<String>()
        var j = index + 1
        while (j < lines.size && !lines[j].trim().startsWith("```")) { body.add(lines[j]); j += 1 }
        out.add(MdBlock.Code(language, body.joinToString("\n")))
        // Skips the closing fence. An unclosed fence returns lines.size, which ends the parse.
        return if (j < lines.size) j + 1 else j
    }

    private fun quoteBlock(index: Int): Int {
        val body = ArrayList<String>()
        var j = index
        while (j < lines.size && lines[j].trim().startsWith(">")) {
            // Strips one '>' and at most one space, so "> > x" keeps "> x" as text instead of
            // nesting.
            body.add(lines[j].trim().removePrefix(">").removePrefix(" ").trimEnd())
            j += 1
        }
        out.add(MdBlock.Quote(body.map { parseInline(it) }))
        return j
    }

    private fun isTableStart(index: Int): Boolean =
        lines[index].trim().contains('|') && index + 1 < lines.size && isTableDelimiter(lines[index + 1])

    // 헤더 + 구분선 + 데이터 행들. 데이터 행은 파이프가 있는 동안 소비한다.
    private fun tableBlock(index: Int): Int {
        val header = splitRow(lines[index].trim()).map { parseInline(it) }
        // index + 1 is the delimiter row already checked by isTableStart, so data starts at index
        // + 2.
        var j = index + 2
        val rows = buildList<List<AnnotatedString>> {
            // Rows stop at the first line without a pipe.
            while (j < lines.size && lines[j].trim().contains('|') && lines[j].trim().isNotEmpty()) {
                add(splitRow(lines[j].trim()).map { parseInline(it) })
                j += 1
            }
        }
        out.add(MdBlock.Table(header, rows))
        return j
    }

    private fun flushParagraph() {
        // Runs of blank lines add nothing because an empty paragraph is never emitted.
        if (paragraph.isEmpty()) return
        // 줄바꿈은 공백으로 합치지 않고 그대로 둔다.
        out.add(MdBlock.Paragraph(parseInline(paragraph.joinToString("\n"))))
        paragraph.clear()
    }
}
