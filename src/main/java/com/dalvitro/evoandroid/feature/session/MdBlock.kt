package com.dalvitro.evoandroid.feature.session

/** A parsed markdown block. */
sealed interface MdBlock {
    data class Heading(val level: Int, val spans: List<MdSpan>) : MdBlock
    data class Paragraph(val spans: List<MdSpan>) : MdBlock
    data class ListItem(val ordered: Boolean, val number: Int, val depth: Int, val spans: List<MdSpan>) : MdBlock
    /**
     * One span list per quoted line.
     */
    data class Quote(val lines: List<List<MdSpan>>) : MdBlock
    data class Code(val language: String?, val text: String) : MdBlock
    /** A GFM table. */
    data class Table(val header: List<List<MdSpan>>, val rows: List<List<List<MdSpan>>>) : MdBlock
    data object Rule : MdBlock
}
