/*
 * Loads one segment from an HTTP server into peer A, then carries it over a data channel to peer
 * B, printing each step. A MockWebServer serves the segment to HttpSegmentLoader, whose callback
 * completes a future. Two WsSignaling clients on a SignalServer carry the channels' signals: each
 * Recorder's relay sends outgoing signals through signaling, and each listener's onMessage feeds
 * the message's data into the matching channel's peerChannel. After metadata and one request, A
 * answers with the bytes it loaded, and B compares what it received with what the server sent.
 */
package com.alravo.core

import com.alravo.core.p2p.DataChannel
import com.alravo.core.p2p.DataChannelTest.Recorder
import com.alravo.core.p2p.LoaderCallback
import com.alravo.core.p2p.P2pConfig
import com.alravo.core.segment.HlsSegment
import com.alravo.core.segment.HttpSegmentLoader
import com.alravo.core.signaling.SignalListener
import com.alravo.core.signaling.WsSignaling
import com.alravo.core.stubs.SignalServer
import com.alravo.core.tracking.Tracker
import com.google.gson.JsonObject
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okio.Buffer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.ByteArrayOutputStream
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

/**
 * The caller's part, joined end to end: peer A loads a segment over HTTP, then hands it to peer B over a data
 * channel whose signals go through WsSignaling. Run by the README's example command; it asserts nothing.
 */
@RunWith(RobolectricTestRunner::class)
class P2pExample {
    @Test
    fun run() {
        Tracker.setContext(RuntimeEnvironment.getApplication())
        val signalServer = SignalServer()
        val http = MockWebServer()
        // The bytes follow a fixed, varying pattern (307200 of them), so step 7 can compare B's
        // bytes with what the server sent.
        val original = ByteArray(300 * 1024) { (it * 31).toByte() }
        http.enqueue(MockResponse().setBody(Buffer().write(original)))
        val url = http.url("/live/seg1.ts").toString()
        println("1. signal server stand-in at ${signalServer.address("a")}, segment of ${original.size} bytes at $url")

        val loaded = CompletableFuture<ByteArray>()
        // The last argument false asks for the whole body through onResponse, not a stream. The
        // callback turns either outcome into the future, so the get below either returns the bytes
        // or throws with the segment id and code.
        HttpSegmentLoader.load(HlsSegment(url, 1, 0, "seg1"), null, object : LoaderCallback {
            override fun onResponse(response: ByteArray, contentType: String) {
                loaded.complete(response)
            }

            override fun onFailure(segId: String, code: Int, retry: Boolean) {
                loaded.completeExceptionally(IllegalStateException("$segId failed with $code"))
            }
        }, null, false)
        // Blocks at most ten seconds; a failure surfaces as an ExecutionException wrapping the
        // IllegalStateException above.
        val segment = loaded.get(10, TimeUnit.SECONDS)
        println("2. A loaded seg1 over HTTP: ${segment.size} bytes")

        // Each peer's signaling hands the signals it receives to its channel's peerChannel.
        val channels = HashMap<String, CompletableFuture<DataChannel>>()
        // Registers an empty future for the peer's channel before connecting, so onMessage always
        // has one to wait on. It then blocks until onOpen or five seconds.
        fun signaling(peerId: String): WsSignaling {
            val opened = CompletableFuture<Unit>()
            channels[peerId] = CompletableFuture()
            val signaling = WsSignaling(signalServer.address(peerId), 30, peerId)
            signaling.listener = object : SignalListener {
                override fun onOpen() {
                    opened.complete(Unit)
                }

                override fun onMessage(json: JsonObject, name: String) {
                    // Blocks the signaling thread up to five seconds until the channel is
                    // published, then passes only the message's data field, the signal itself, to
                    // that channel's peer side.
                    channels.getValue(peerId).get(5, TimeUnit.SECONDS).peerChannel.receiveSignal(json.getAsJsonObject("data"))
                }

                override fun onClose() = println("   signaling of $peerId closed")
            }
            signaling.connect()
            opened.get(5, TimeUnit.SECONDS)
            println("3. $peerId connected to signaling")
            return signaling
        }
        val signalingA = signaling("a")
        val signalingB = signaling("b")

        // Each recorder sends its channel's signals through its own signaling to the other peer's
        // id, not straight into the other channel.
        val peerA = Recorder().apply { relay = { signalingA.sendSignal("b", it, null) } }
        val peerB = Recorder().apply { relay = { signalingB.sendSignal("a", it, null) } }
        // B, not the initiator, is created and published first, so signals that A, the initiator,
        // emits once built find B's future already complete.
        val b = DataChannel("b", "a", false, P2pConfig(), peerB, false, "live", null, null)
        channels.getValue("b").complete(b)
        val a = DataChannel("a", "b", true, P2pConfig(), peerA, false, "live", null, null)
        channels.getValue("a").complete(a)
        // Message listeners are set after construction; the open events are awaited only after
        // this.
        a.msgListener = peerA
        b.msgListener = peerB
        peerA.events.await("open")
        peerB.events.await("open")
        println("4. A opened a data channel to B through signaling")

        // B learns A's platform from this metadata, which step 5 prints.
        a.sendMetadata("live", false, 1, false)
        peerB.events.await("metadata")
        println("5. B got A's metadata: platform ${b.platform}")

        val received = ByteArrayOutputStream()
        // Appends each chunk in arrival order, so the total equals the segment only if the chunks
        // arrive whole and in order.
        b.onPieceData = { buffer, dataSn, _ ->
            received.write(buffer.array())
            println("   B got chunk $dataSn: ${buffer.remaining()} bytes")
        }
        // A answers B's request with the bytes it loaded over HTTP, under the requested id, with
        // sn 1 and level 0, keeping the reverse flag B sent.
        peerA.onRequest = { dc, segId, reverse -> dc.sendPiece(segment, segId!!, 1, 0, reverse) }
        b.sendRequest("seg1", 1, 0, false, false)
        // The ack event holds segId, size and speed, so ack[2] is the size B reported.
        val ack = peerA.events.await("ack")
        println("6. B received ${received.size()} bytes; A heard the ack of ${ack[2]} bytes")
        println("7. B's bytes equal the segment: ${received.toByteArray().contentEquals(original)}")

        // Closes A's channel before the signaling it used, and both servers last.
        a.close()
        signalingA.destroy()
        signalingB.destroy()
        signalServer.shutdown()
        http.shutdown()
    }
}
