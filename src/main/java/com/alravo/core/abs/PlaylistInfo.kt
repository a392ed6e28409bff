package com.alravo.core.abs

/**
 * A playlist shared by a peer: its sequence and its text.
 */
data class PlaylistInfo(val seq: Long, val data: String)
