/*
 * Runs WebSocket connections that can reopen themselves. WsConnection opens a socket through
 * OkHttp and ignores events from any socket but its current one. When that socket closes or fails
 * with reconnect on, it schedules a new open on one shared daemon thread. The delay grows from one
 * second by the factor up to the cap and resets on a successful open. The builder sets the URL,
 * the reconnect flag, the cap, the factor and the client; startConnect begins and stopConnect
 * ends, cancelling any pending reopen.
 */
package com.alravo.core.utils

import android.content.Context
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

object WsManager {
    /**
     * One daemon thread runs the reopen timers of every connection, so a pending reopen does not
     * keep the process alive.
     */
    private val scheduler = Executors.newSingleThreadScheduledExecutor { Thread(it, "ws-reconnect").apply { isDaemon = true } }

    interface WsStatusListener {
        fun onOpen(response: Response)
        fun onReconnect()
        fun onMessage(text: String)
        fun onBinaryMessage(bytes: ByteString)
        fun onClosed(code: Int, reason: String)
        fun onFailure(t: Throwable)
    }

    /**
     * One WebSocket. With reconnect on, a socket that fails or that the server closes is opened again after a delay
     * that starts at one second and grows by the backoff factor up to the cap; while it waits, status is 0.
     */
    class WsConnection private constructor(builder: WsConnectionBuilder) {
        private val url = builder.url
        private val needReconnect = builder.needReconnect
        private val maxReconnectInterval = builder.maxReconnectInterval.toLong()
        private val backoffFactor = builder.backoffFactor
        private val client = builder.client

        /** -1 closed, 0 connecting, 1 open. */
        @Volatile
        var status: Int = -1
            private set
        private var webSocket: WebSocket? = null
        private var reconnectDelay = FIRST_RECONNECT_DELAY
        private var reconnectTask: ScheduledFuture<*>? = null

        @Volatile
        private var listener: WsStatusListener? = null

        fun setStatusListener(listener: WsStatusListener) {
            this.listener = listener
        }

        fun isWsConnected(): Boolean = status == 1

        fun send(text: String): Boolean = webSocket?.send(text) ?: false

        @Synchronized
        fun startConnect() {
            // With a socket already present the call only cancels the pending reopen; otherwise it
            // opens at once.
            reconnectTask?.cancel(false)
            if (webSocket == null) open()
        }

        /** Closes the socket; no reconnect follows. */
        @Synchronized
        fun stopConnect() {
            reconnectTask?.cancel(false)
            // close() returns false when the socket is already closing or closed, and cancel()
            // then drops it. Clearing webSocket makes ended() ignore the socket's later end, so no
            // reconnect follows.
            webSocket?.let { if (!it.close(1000, "normal close")) it.cancel() }
            webSocket = null
            status = -1
        }

        private fun open() {
            status = 0
            webSocket = client.newWebSocket(Request.Builder().url(url).build(), socketListener)
        }

        /** Tells the listener that [socket] ended, then reconnects unless the listener stopped the connection. */
        private fun ended(socket: WebSocket, notify: (WsStatusListener) -> Unit) {
            synchronized(this) {
                if (socket !== webSocket) return
                webSocket = null
                status = if (needReconnect) 0 else -1
            }
            // The listener runs outside the lock, so it may call stopConnect or startConnect;
            // either one changes status or webSocket so that the check below skips the reopen.
            listener?.let(notify)
            synchronized(this) {
                if (status != 0 || webSocket != null) return
                val delay = reconnectDelay
                // With factor 2 and cap 60000, the delays run 1000, 2000, 4000, 8000, 16000,
                // 32000, then 60000 each time after.
                reconnectDelay = minOf((delay * backoffFactor).toLong(), maxReconnectInterval)
                reconnectTask = scheduler.schedule({
                    listener?.onReconnect()
                    // Checked again under the lock, because stopConnect or startConnect may have
                    // run while the task waited.
                    synchronized(this) { if (status == 0 && webSocket == null) open() }
                }, delay, TimeUnit.MILLISECONDS)
            }
        }

        private val socketListener = object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                synchronized(this@WsConnection) {
                    if (webSocket !== this@WsConnection.webSocket) return
                    status = 1
                    reconnectDelay = FIRST_RECONNECT_DELAY
                }
                listener?.onOpen(response)
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                if (webSocket === this@WsConnection.webSocket) listener?.onMessage(text)
            }

            override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
                if (webSocket === this@WsConnection.webSocket) listener?.onBinaryMessage(bytes)
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                // Answering the server's close with the same code completes the handshake; OkHttp
                // then calls onClosed, which goes on to ended().
                webSocket.close(code, null)
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) =
                ended(webSocket) { it.onClosed(code, reason) }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) =
                ended(webSocket) { it.onFailure(t) }
        }

        class WsConnectionBuilder(val context: Context) {
            internal var url: String = ""
            internal var needReconnect: Boolean = false
            /**
             * Defaults: no reconnect, a 60000 ms cap, factor 2.0 and the library's shared client.
             * url starts empty, and OkHttp's Request.Builder throws on it when open() runs.
             */
            internal var maxReconnectInterval: Int = 60000
            internal var backoffFactor: Double = 2.0
            internal var client: OkHttpClient = HttpClientHolder.instance.httpClient

            fun url(url: String) = apply { this.url = url }

            fun needReconnect(needReconnect: Boolean) = apply { this.needReconnect = needReconnect }

            /** The cap of the reconnect delay, in milliseconds. */
            fun maxReconnectInterval(maxReconnectInterval: Int) = apply { this.maxReconnectInterval = maxReconnectInterval }

            fun backoffFactor(backoffFactor: Double) = apply { this.backoffFactor = backoffFactor }

            fun client(client: OkHttpClient) = apply { this.client = client }

            fun build() = WsConnection(this)
        }

        private companion object {
            const val FIRST_RECONNECT_DELAY = 1000L
        }
    }
}
