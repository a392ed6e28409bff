package com.alravo.core.p2p

import org.webrtc.PeerConnection

/**
 * The settings a DataChannel reads.
 */
class P2pConfig(
    val iceServers: List<PeerConnection.IceServer> = emptyList(),
    val isSharePlaylist: Boolean = false,
    val isSetTopBox: Boolean = false
)
