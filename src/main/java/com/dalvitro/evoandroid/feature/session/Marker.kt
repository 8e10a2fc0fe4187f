package com.dalvitro.evoandroid.feature.session

/**
 * Same fields as MdBlock.ListItem, but with text as a plain string instead of spans.
 */
internal data class Marker(val ordered: Boolean, val number: Int, val depth: Int, val text: String)
