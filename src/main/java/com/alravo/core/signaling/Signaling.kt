package com.alravo.core.signaling

import com.google.gson.JsonObject

/**
 * A connection to the signal server, which relays signals between peers.
 */
interface Signaling {
    /**
     * Passed to SignalListener.onMessage to tell which signaling a message came through.
     */
    val name: String
    var listener: SignalListener?

    fun connect()
    fun reconnect()
    fun close()
    fun destroy()
    fun isClosed(): Boolean
    fun isOpen(): Boolean
    fun isBackupConnected(): Boolean
    fun sendSignal(remotePeerId: String, data: JsonObject, extra: String?)
    fun sendReject(remotePeerId: String, reason: String?, fatal: Boolean, extra: String?)
}

/**
 * Hears a signaling connection; handed in by the library's caller.
 */
interface SignalListener {
    fun onOpen()

    /** A message from the server; [name] is the signaling it came through. */
    fun onMessage(json: JsonObject, name: String)
    fun onClose()
}
