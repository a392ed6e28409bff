// Stand-in for the signal server, which can't be had here: a relay on MockWebServer for the tests and the example.
package com.alravo.core.stubs

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * Relays `signal` and `reject` messages to their `to_peer_id`, with `from_peer_id` set to the sender, whose id is
 * the `id` query of its address. A peer is reached over its WebSocket, else through HTTP polling: a GET answers the
 * messages waiting for the peer as a JSON array (the first fetch, marked `join`, at once; later ones as soon as one
 * waits, or after a second), and a POST carries a JSON array of messages to relay.
 */
class SignalServer {
    private val server = MockWebServer()
    private val sockets = ConcurrentHashMap<String, WebSocket>()
    private val mailboxes = ConcurrentHashMap<String, LinkedBlockingQueue<JsonObject>>()

    /** While true, WebSocket upgrades are refused, so that clients fall back to polling. */
    @Volatile
    var refuseUpgrades = false

    init {
        server.setDispatcher(object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = handle(request)
        })
        server.start()
    }

    /** The signal address of a peer. */
    fun address(peerId: String): String =
        server.url("/signal").newBuilder().addQueryParameter("id", peerId).build().toString().replaceFirst("http", "ws")

    private fun handle(request: RecordedRequest): MockResponse {
        val url = request.requestUrl
        val peerId = url.queryParameter("id") ?: return MockResponse().setResponseCode(400)
        return when {
            request.getHeader("Upgrade") != null ->
                if (refuseUpgrades) MockResponse().setResponseCode(403)
                else MockResponse().withWebSocketUpgrade(socketListener(peerId))

            request.method == "POST" -> {
                JsonParser.parseString(request.body.readUtf8()).asJsonArray.forEach { relay(peerId, it.asJsonObject) }
                MockResponse()
            }

            else -> {
                val mailbox = mailbox(peerId)
                val first = if (url.queryParameter("join") != null) mailbox.poll() else mailbox.poll(1, TimeUnit.SECONDS)
                val messages = JsonArray()
                generateSequence(first) { mailbox.poll() }.forEach(messages::add)
                MockResponse().setBody(messages.toString())
            }
        }
    }

    /** Sends a message to a peer: over its WebSocket while it has one, else into the mailbox its fetches read. */
    fun send(peerId: String, message: JsonObject) {
        if (sockets[peerId]?.send(message.toString()) != true) mailbox(peerId).add(message)
    }

    /** Closes a peer's WebSocket with the code. */
    fun close(peerId: String, code: Int, reason: String) {
        sockets.remove(peerId)?.close(code, reason)
    }

    fun shutdown() = server.shutdown()

    private fun mailbox(peerId: String) = mailboxes.getOrPut(peerId) { LinkedBlockingQueue() }

    private fun relay(from: String, message: JsonObject) {
        val action = message.get("action")?.asString
        val to = message.remove("to_peer_id")?.asString
        if (to != null && (action == "signal" || action == "reject")) {
            message.addProperty("from_peer_id", from)
            send(to, message)
        }
    }

    private fun socketListener(peerId: String) = object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            sockets[peerId] = webSocket
            webSocket.send("""{"action":"ver","ver":1}""")
        }

        override fun onMessage(webSocket: WebSocket, text: String) = relay(peerId, JsonParser.parseString(text).asJsonObject)

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            sockets.remove(peerId, webSocket)
            webSocket.close(code, null)
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            sockets.remove(peerId, webSocket)
        }
    }
}
