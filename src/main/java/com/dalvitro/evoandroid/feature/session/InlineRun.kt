package com.dalvitro.evoandroid.feature.session

/**
 * Parses one inline markdown run and appends spans to out in source order. A marker with no match
 * stays literal text.
 */
internal class InlineRun(
    private val src: String,
    private val style: InlineStyle,
    private val out: MutableList<MdSpan>,
) {
    private val text = StringBuilder()

    fun parse() {
        var i = 0
        while (i < src.length) {
            val next = handle(i)
            if (next != null) {
                i = next
            } else {
                text.append(src[i])
                i++
            }
        }
        flush()
    }

    private fun handle(index: Int): Int? = when (src[index]) {
        '*', '_' -> emphasis(index, src[index])
        '`' -> codeSpan(index)
        '~' -> strikethrough(index)
        '[' -> link(index)
        else -> null
    }

    private fun flush() {
        if (text.isNotEmpty()) {
            out.add(
                MdSpan(
                    text.toString(),
                    style.bold, style.italic, style.code, style.strike, style.link,
                ),
            )
            text.clear()
        }
    }

    private fun nested(inner: String, next: InlineStyle) {
        // Flush first so that pending plain text lands ahead of the nested spans.
        flush()
        inlineInto(inner, next, out)
    }

    private fun codeSpan(index: Int): Int? {
        val close = src.indexOf('`', index + 1)
        // Also catches a missing closing backtick, where indexOf gives -1, and rejects an empty
        // span. The content is emitted as code without further parsing.
        if (close <= index + 1) return null
        flush()
        out.add(
            MdSpan(
                src.substring(index + 1, close),
                style.bold, style.italic, true, style.strike, style.link,
            ),
        )
        return close + 1
    }

    private fun strikethrough(index: Int): Int? {
        if (!src.startsWith("~~", index)) return null
        val close = src.indexOf("~~", index + 2)
        if (close <= index + 2) return null
        nested(src.substring(index + 2, close), style.copy(strike = true))
        return close + 2
    }

    private fun emphasis(index: Int, c: Char): Int? {
        val marker = markerAt(index, c)
        // part of identifiers, not emphasis
        if (marker == "_" && index > 0 && src[index - 1].isLetterOrDigit()) return null
        val from = index + marker.length
        val close = findClosing(src, marker, from, c)
        // Also catches a missing closer. For example, "**a**" gives from 2, close 3 and inner "a",
        // and parsing resumes at 5.
        if (close <= from) return null
        val inner = src.substring(from, close)
        val next = when (marker.length) {
            2 -> style.copy(bold = true)
            3 -> style.copy(bold = true, italic = true)
            else -> style.copy(italic = true)
        }
        nested(inner, next)
        return close + marker.length
    }

    private fun markerAt(index: Int, c: Char): String = when {
        src.startsWith("$c$c$c", index) -> "$c$c$c"
        src.startsWith("$c$c", index) -> "$c$c"
        else -> "$c"
    }

    private fun link(index: Int): Int? {
        val closeBracket = src.indexOf(']', index + 1)
        if (closeBracket <= index) return null
        // Checked before reading src[closeBracket + 1], so a trailing "]" cannot index past the
        // end.
        if (closeBracket + 1 >= src.length || src[closeBracket + 1] != '(') return null
        val closeParen = src.indexOf(')', closeBracket + 2)
        if (closeParen <= closeBracket) return null
        // Only the bracket text becomes spans, and the target inside the parentheses is skipped.
        nested(src.substring(index + 1, closeBracket), style.copy(link = true))
        return closeParen + 1
    }
}
