package com.alravo.core.p2p

/**
 * Hands out prepared PeerChannels; handed in by the library's caller.
 */
interface PeerChannelPool {
    /**
     * A null return means no prepared channel is at hand.
     */
    fun pollPeerChannel(): PeerChannel?
}
