package com.alravo.core.tracking

/**
 * One peer of a PEERS list.
 */
data class TrackerPeer(val id: String? = null)
