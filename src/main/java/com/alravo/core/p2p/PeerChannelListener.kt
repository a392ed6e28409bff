/*
 * Declares the callbacks PeerChannel makes: each emitted signal, the channel's open, close,
 * disconnect and failure, and each message, binary or parsed JSON.
 */
package com.alravo.core.p2p

import com.google.gson.JsonObject
import java.nio.ByteBuffer

/**
 * Hears what a PeerChannel produces and receives.
 */
interface PeerChannelListener {
    fun onSignal(json: JsonObject)
    fun peerChannelDidOpen()
    fun peerChannelDidClose()
    fun peerChannelDidDisconnect()
    fun peerChannelDidFail()
    fun didReceiveBinaryMessage(data: ByteBuffer)
    fun didReceiveJSONMessage(json: JsonObject)
}
