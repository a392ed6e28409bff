package com.alravo.core.signaling

import com.alravo.core.utils.HttpClientHolder
import com.alravo.core.utils.JsonUtils
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.orhanobut.logger.Logger
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import java.io.IOException
import java.util.Queue
import java.util.concurrent.ConcurrentLinkedQueue

/**
 * Signaling over HTTP polling on the signal address (ws becomes http, wss https; same path and query). A fetch (GET)
 * is answered with the messages waiting for this peer as a JSON array; a send (POST) carries messages as a JSON array.
 */
class HttpPolling(addr: String) {
    private val url: HttpUrl = HttpUrl.get(addr.replaceFirst(Regex("^ws", RegexOption.IGNORE_CASE), "http"))
    val httpClient: OkHttpClient = HttpClientHolder.instance.httpClient

    @Volatile
    var isPolling: Boolean = false

    /**
     * Starts true, so fetch answers are dropped until polling is started.
     */
    @Volatile
    var isStopped: Boolean = true

    /**
     * True while a batch is in flight, so HttpPollingStart does not begin a second flush.
     */
    @Volatile
    var isSending: Boolean = false
    val pendingMessages: Queue<Map<String, Any>> = ConcurrentLinkedQueue()

    @Volatile
    var listener: SignalListener? = null

    /**
     * A fetch of the waiting messages when [isFetch], else a send of [data]. [isPeerId] marks the first fetch, which
     * joins this peer id to polling and is answered at once.
     */
    fun buildRequest(isPeerId: Boolean, isFetch: Boolean, data: String): Request {
        // join=1 is added on the first fetch only.
        val builder = Request.Builder().url(if (isPeerId) url.newBuilder().addQueryParameter("join", "1").build() else url)
        return if (isFetch) builder.get().build() else builder.post(RequestBody.create(JSON, data)).build()
    }

    /** Sends the pending messages as one JSON array, then those that came meanwhile. */
    fun flush() {
        // Takes everything queued now. Messages added later go in the next batch.
        val batch = generateSequence { pendingMessages.poll() }.toList()
        // Turns false once the queue is empty, which ends the chain of sends.
        isSending = batch.isNotEmpty()
        if (batch.isEmpty()) return
        httpClient.newCall(buildRequest(false, false, JsonUtils.toJson(batch)!!)).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                Logger.w("polling send failed: $e")
                // A failed send loses its batch, and later messages wait for the next flush.
                isSending = false
            }

            override fun onResponse(call: Call, response: Response) {
                // A non-success status is only logged. The batch counts as sent and the next one
                // follows.
                response.use { if (!it.isSuccessful) Logger.w("polling send answered ${it.code()}") }
                flush()
            }
        })
    }

    fun stop() {
        isStopped = true
        isPolling = false
    }

    private companion object {
        val JSON: MediaType = MediaType.get("application/json; charset=utf-8")
    }
}

/**
 * Runs when the first fetch is answered: polling is open, its listener hears so, and waiting messages go out.
 */
class HttpPollingStart(private val polling: HttpPolling) : Runnable {
    override fun run() {
        polling.isPolling = true
        polling.listener?.onOpen()
        if (!polling.isSending) polling.flush()
    }
}

/**
 * Takes a fetch's answer: the first one starts polling; each one's messages go to the listener, and the next fetch
 * follows until polling is stopped. A failed fetch stops polling and tells the listener it closed.
 */
class PollingCallback(private val polling: HttpPolling, private val start: HttpPollingStart?) : Callback {
    override fun onFailure(call: Call, e: IOException) = failed("polling fetch failed: $e")

    override fun onResponse(call: Call, response: Response) {
        // The body is read and the response closed before the stop check, so the connection is
        // released in every case.
        val text = try {
            response.use { if (it.isSuccessful) it.body()?.string() else null }
        } catch (e: IOException) {
            null
        }
        // Answers that come after a stop are dropped without the listener hearing of them.
        if (polling.isStopped) return
        if (text == null) return failed("polling fetch answered ${response.code()}")
        // start is non-null only for the first fetch. Every following fetch passes null.
        start?.run()
        // The body must be a JSON array of objects. Otherwise this throws and no next fetch is
        // made.
        for (message in JsonParser.parseString(text).asJsonArray) {
            polling.listener?.onMessage(message.asJsonObject, "polling")
        }
        // The next fetch starts only after this answer's messages are handed on, so fetches run
        // one after another.
        polling.httpClient.newCall(polling.buildRequest(isPeerId = false, isFetch = true, data = ""))
            .enqueue(PollingCallback(polling, null))
    }

    private fun failed(reason: String) {
        Logger.w(reason)
        // Only the first failure while polling runs stops it, so onClose is heard once.
        if (!polling.isStopped) {
            polling.stop()
            polling.listener?.onClose()
        }
    }
}

/**
 * Hands what HTTP polling reports on to the WsSignaling's listener, as the WsSignaling's own.
 */
internal class SignalingFallbackListener(private val signaling: WsSignaling) : SignalListener {
    override fun onOpen() {
        signaling.listener?.onOpen()
    }

    override fun onMessage(json: JsonObject, name: String) {
        // The polling's own name is replaced, so messages reach the listener under the
        // WsSignaling's name.
        signaling.listener?.onMessage(json, signaling.name)
    }

    override fun onClose() {
        signaling.listener?.onClose()
    }
}
