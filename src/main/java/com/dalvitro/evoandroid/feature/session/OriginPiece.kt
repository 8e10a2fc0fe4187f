package com.dalvitro.evoandroid.feature.session

/**
 * A piece of a prompt's rendered origin.
 */
sealed interface OriginPiece {
    /** A card block for a received request. */
    data class Card(val request: ReceivedRequest) : OriginPiece

    /** A non-card origin line, shown as-is. */
    data class Plain(val text: String) : OriginPiece
}
