/*
 * Runs a peer signaling channel over a WebSocket and falls back to HTTP polling when the socket
 * fails with an error other than a SocketException. The init block builds an OkHttp client with a
 * ping interval and a reconnecting WsConnection, then installs a status listener that filters
 * incoming JSON messages, handles server close requests and forwards everything else to the
 * SignalListener. Outgoing packets go through sendMessage, which queues them on the polling
 * transport while polling is active and otherwise writes them to the socket only if it is
 * connected. Open and closed state combine both transports, so the channel counts as open if
 * either is usable.
 */
package com.alravo.core.signaling

import com.google.gson.JsonObject
import com.orhanobut.logger.Logger
import com.alravo.core.logger.LogConfig
import com.alravo.core.tracking.Tracker
import com.alravo.core.utils.EngineException
import com.alravo.core.utils.ExceptionUtils
import com.alravo.core.utils.GlobalInstance
import com.alravo.core.utils.HttpClientHolder
import com.alravo.core.utils.JsonUtils
import com.alravo.core.utils.WsManager
import okhttp3.Response
import okio.ByteString
import java.net.SocketException
import java.util.concurrent.TimeUnit

/**
 * ping is the WebSocket ping interval in seconds; peerName tags every forwarded message and log
 * line.
 */
internal class WsSignaling(
    addr: String, ping: Int,
    private val peerName: String
) : Signaling {
    private val wsConnection: WsManager.WsConnection
    override val name: String
        get() = peerName
    override var listener: SignalListener? = null
    /**
     * Makes the signal exception reach the engine listener at most once per instance; it is never
     * reset.
     */
    private var closeReported: Boolean

    private val mPollingTransport: HttpPolling
    override fun isBackupConnected(): Boolean {
        return false
    }

    override fun reconnect() {
        // Connecting starts only when status is neither 1 nor 0; each comparison takes the lock
        // separately.
        if (synchronized(wsConnection) { wsConnection.status != 1 } &&
            synchronized(wsConnection) { wsConnection.status != 0 }
        ) {
            wsConnection.startConnect()
        }
    }

    init {
        if (LogConfig.isDebug())
            Logger.d("websocket $name addr：$addr")

        closeReported = false

        mPollingTransport = HttpPolling(addr)

        // Gives a value in [15, 60) seconds, then converts to milliseconds; e.g. a random 0.5
        // gives 37.5, truncated to 37, so 37000 ms.
        val maxDelay = Math.random() * 45 + 15
        val maxReconnectDelay = maxDelay.toInt() * 1000
        val builder = HttpClientHolder.instance.httpClient.newBuilder()
        builder.pingInterval(ping.toLong(), TimeUnit.SECONDS)
        builder.retryOnConnectionFailure(true)
        val client = builder.build()

        // A null tracker context throws here, so construction requires it to be set.
        val context = Tracker.getContext()!!

        wsConnection = WsManager.WsConnection.WsConnectionBuilder(context)
            .url(addr).needReconnect(true).maxReconnectInterval(maxReconnectDelay)
            .backoffFactor(1.3).client(client).build()
        wsConnection.setStatusListener(object : WsManager.WsStatusListener {
            override fun onOpen(response: Response) {
                Logger.i("$peerName signal connection opened")
                // If the socket reopens while polling, polling is stopped and listener.onOpen is
                // not called again.
                if (mPollingTransport.isPolling) {
                    mPollingTransport.stop()
                } else {
                    listener?.onOpen()
                }
            }

            override fun onReconnect() {
                Logger.w("$peerName signal reconnect")
            }

            override fun onMessage(text: String) {
                try {
                    val data = JsonUtils.parseJson(text)
                    // Messages without a string action are dropped.
                    val action = JsonUtils.getString(data, "action") ?: return

                    if (action == "close") {
                        // closed by server
                        close()
                        Logger.w(
                            "server close signal ${name} reason ${
                                JsonUtils.getString(
                                    data,
                                    "reason"
                                )
                            }"
                        )
                        return
                    }

                    if (action == "ver") {
                        // The version is read and discarded, and "ver" messages are never
                        // forwarded.
                        JsonUtils.getInt(data, "ver")
                        return
                    }
                    listener?.onMessage(data, peerName)

                } catch (e: Exception) {
                    Logger.e(ExceptionUtils.getStackTrace(e))
                }

            }

            // Binary frames are ignored.
            override fun onBinaryMessage(bytes: ByteString) {
            }

            override fun onClosed(code: Int, reason: String) {
                Logger.i("$peerName signal ws connection closed, code:$code, reason:$reason")
                // Codes 4000–4999 shut the channel down locally instead of reporting onClose to
                // the listener.
                if (code in 4000..4999) {
                    // application-defined close codes
                    close()
                } else {
                    listener?.onClose()
                }
            }

            override fun onFailure(t: Throwable) {
                Logger.w("$peerName signal ws connection failed, reason: ${t.message}")
                // A SocketException neither starts polling nor reports an engine exception.
                if (t is SocketException) {
                    return
                }
                if (!mPollingTransport.isPolling) {
                    // fall back to http polling
                    Logger.i("start polling")
                    // isStopped is cleared before the first fetch request; the fallback listener
                    // is set only after that request is enqueued.
                    mPollingTransport.isStopped = false
                    val pollingStart = HttpPollingStart(mPollingTransport)
                    mPollingTransport.httpClient.newCall(
                        mPollingTransport.buildRequest(
                            isPeerId = true,
                            isFetch = true,
                            data = ""
                        )
                    )
                        .enqueue(
                            PollingCallback(
                                mPollingTransport,
                                pollingStart
                            )
                        )
                    mPollingTransport.listener = SignalingFallbackListener(this@WsSignaling)
                }
                // Reported once per instance, whether or not polling was started.
                if (!closeReported) {
                    GlobalInstance.getInstance().engineExceptionListener?.onSignalException(EngineException(t))
                    closeReported = true
                }
            }
        })
    }

    override fun connect() {
        wsConnection.startConnect()
    }

    override fun close() {
        // Closed already means socket status -1 with no polling, so nothing more is stopped.
        if (isClosed()) {
            return
        }
        wsConnection.stopConnect()
        mPollingTransport.stop()
    }

    override fun destroy() {
        // The listener is cleared first, so nothing done during shutdown reaches the caller's
        // listener.
        listener = null
        close()
        mPollingTransport.stop()
        mPollingTransport.listener = null
    }

    override fun isClosed(): Boolean {
        // Closed only when the socket status is -1 and polling is off; either transport alone
        // keeps the channel alive.
        return synchronized(wsConnection) { wsConnection.status == -1 } &&
                !mPollingTransport.isPolling
    }

    override fun isOpen(): Boolean {
        return mPollingTransport.isPolling || synchronized(wsConnection) { wsConnection.status == 1 }
    }

    override fun sendSignal(remotePeerId: String, data: JsonObject, extra: String?) {
        val packet = mutableMapOf<String, Any>()
        // Signal packets carry the target peer id, the action and the raw JSON payload.
        packet["to_peer_id"] = remotePeerId
        packet["action"] = "signal"
        packet["data"] = data
        sendMessage(packet)
    }

    override fun sendReject(remotePeerId: String, reason: String?, fatal: Boolean, extra: String?) {
        val packet = mutableMapOf<String, Any>()
        packet["action"] = "reject"
        packet["to_peer_id"] = remotePeerId
        // fatal is sent only when true, and reason only when non-null.
        if (fatal) {
            packet["fatal"] = true
        }
        reason?.let {
            packet["reason"] = it
        }
        sendMessage(packet)
    }

    private fun sendMessage(packet: Map<String, Any>) {
        if (mPollingTransport.isPolling) {
            mPollingTransport.pendingMessages.add(packet)
            // A flush is started only when no send is in progress; queued packets otherwise wait
            // for the transport.
            if (!mPollingTransport.isSending) {
                mPollingTransport.flush()
            }
        } else {
            // With no polling and no connected socket the packet is dropped silently.
            if (wsConnection.isWsConnected()) {
                wsConnection.send(JsonUtils.toJson(packet)!!)
            }
        }
    }
}
