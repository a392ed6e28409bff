package com.alravo.core.p2p

/**
 * The header of a piece: `attachments` binary chunks of `size` bytes in all follow it.
 */
data class PieceMsg(
    val sn: Long,
    val segId: String,
    val level: Int,
    val size: Int,
    val attachments: Int,
    val reverse: Boolean
)

/**
 * The piece being uploaded, and whether its transfer was canceled.
 */
class SendingPiece(val segId: String?, val sn: Long, val level: Int, @Volatile var canceled: Boolean)
