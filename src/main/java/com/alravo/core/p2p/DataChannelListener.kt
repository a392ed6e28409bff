/*
 * Declares the two sets of callbacks a DataChannel reports to. One covers the connection's life
 * and the exchange of peers and peer signals over it; the other covers piece traffic: requests,
 * pieces, acks, cancels, aborts, not-found replies and have notices. Every callback takes the
 * channel as its first argument, so one listener object can serve many channels.
 */
package com.alravo.core.p2p

import com.alravo.core.tracking.TrackerPeer
import com.google.gson.JsonObject

/**
 * Hears a DataChannel's connection events and peer exchange; handed in by the library's caller.
 */
interface DataChannelListener {
    fun onDataChannelSignal(dc: DataChannel, signal: JsonObject)
    fun onDataChannelOpen(dc: DataChannel)
    fun onDataChannelTimeout(dc: DataChannel)
    fun onDataChannelClose(dc: DataChannel, fatal: Boolean)
    fun onDataChannelFail(dc: DataChannel, retry: Boolean)
    fun onDataChannelMetaData(dc: DataChannel, metadata: JsonObject)
    fun onDataChannelPeers(dc: DataChannel, peers: List<TrackerPeer>)
    fun onDataChannelGetPeers(dc: DataChannel)
    /**
     * Carries a signal from fromPeerId to toPeerId under action. Both data and reason are
     * nullable, so an implementation must handle either being absent.
     */
    fun onDataChannelPeerSignal(
        dc: DataChannel,
        action: String,
        toPeerId: String,
        fromPeerId: String,
        data: JsonObject?,
        reason: String?,
        fatal: Boolean
    )
}

/**
 * Hears the piece messages a DataChannel receives; handed in by the library's caller.
 */
interface DataChannelMsgListener {
    /**
     * segId is nullable here, as in the not-found and lost callbacks, unlike in ack, cancel, abort
     * and have, so request handling cannot rely on it.
     */
    fun onDataChannelRequest(dc: DataChannel, segId: String?, sn: Long, level: Int, urgent: Boolean, reverse: Boolean)
    fun onDataChannelPiece(dc: DataChannel, piece: PieceMsg)
    fun onDataChannelPieceAck(dc: DataChannel, segId: String, sn: Long, level: Int, size: Int, speed: Int)
    fun onDataChannelPieceCancel(dc: DataChannel, segId: String, sn: Long, level: Int)
    fun onDataChannelPieceAbort(dc: DataChannel, sn: Long, segId: String, level: Int, reason: String?)
    fun onDataChannelPieceNotFound(dc: DataChannel, segId: String?, sn: Long, level: Int)
    fun onDataChannelHave(dc: DataChannel, sn: Long, segId: String, level: Int, reverse: Boolean, complete: Boolean)
    fun onDataChannelLost(dc: DataChannel, sn: Long, segId: String?, level: Int)
    fun onDataChannelDisconnect(dc: DataChannel)
}
