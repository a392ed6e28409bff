/*
 * Tests DataChannel by linking two real channels, A the initiator and B, through Recorder.
 * Recorder logs every listener call into Events and, by default, relays each signal straight into
 * the other channel's peerChannel. connect creates both channels, publishes each into the other
 * side's recorder and waits until both have opened. Tests then send messages from one side and
 * await the resulting events on the other. Timeouts are driven by idling Robolectric's main looper
 * instead of waiting in real time.
 */
package com.alravo.core.p2p

import android.os.Looper
import com.alravo.core.Events
import com.alravo.core.tracking.Tracker
import com.alravo.core.tracking.TrackerPeer
import com.google.gson.JsonObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.time.Duration
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class DataChannelTest {
    /** Records a channel's listener calls and relays its signals to the other channel, as the library's caller does. */
    class Recorder : DataChannelListener, DataChannelMsgListener {
        val events = Events()
        /**
         * Completed by connect with the opposite channel. The default relay blocks up to five
         * seconds for it, so a signal emitted before then waits instead of being lost.
         */
        val peer = CompletableFuture<DataChannel>()
        /**
         * Called after the request is logged. The default does nothing, and the not-found test
         * relies on that to keep A's first request unanswered.
         */
        var onRequest: (DataChannel, String?, Boolean) -> Unit = { _, _, _ -> }
        var onPiece: (DataChannel, PieceMsg) -> Unit = { _, _ -> }
        /**
         * Replaced in the example by a relay through WsSignaling.
         */
        var relay: (JsonObject) -> Unit = { peer.get(5, TimeUnit.SECONDS).peerChannel.receiveSignal(it) }

        override fun onDataChannelSignal(dc: DataChannel, signal: JsonObject) = relay(signal)

        override fun onDataChannelOpen(dc: DataChannel) = events.add("open")
        override fun onDataChannelTimeout(dc: DataChannel) = events.add("timeout")
        override fun onDataChannelClose(dc: DataChannel, fatal: Boolean) = events.add("close", fatal)
        override fun onDataChannelFail(dc: DataChannel, retry: Boolean) = events.add("fail", retry)
        override fun onDataChannelMetaData(dc: DataChannel, metadata: JsonObject) = events.add("metadata", metadata)
        override fun onDataChannelPeers(dc: DataChannel, peers: List<TrackerPeer>) = events.add("peers", peers)
        override fun onDataChannelGetPeers(dc: DataChannel) = events.add("getPeers")
        override fun onDataChannelPeerSignal(
            dc: DataChannel, action: String, toPeerId: String, fromPeerId: String, data: JsonObject?, reason: String?, fatal: Boolean
        ) = events.add("peerSignal", action, toPeerId, fromPeerId, data, reason, fatal)

        /**
         * Logs only segId; sn, level and urgent are dropped, and reverse is passed on to
         * onRequest.
         */
        override fun onDataChannelRequest(dc: DataChannel, segId: String?, sn: Long, level: Int, urgent: Boolean, reverse: Boolean) {
            events.add("request", segId)
            onRequest(dc, segId, reverse)
        }

        override fun onDataChannelPiece(dc: DataChannel, piece: PieceMsg) {
            events.add("piece", piece)
            onPiece(dc, piece)
        }

        /**
         * Logged as segId, size and speed, so index 2 is the size and index 3 the speed in the
         * assertions.
         */
        override fun onDataChannelPieceAck(dc: DataChannel, segId: String, sn: Long, level: Int, size: Int, speed: Int) =
            events.add("ack", segId, size, speed)

        override fun onDataChannelPieceCancel(dc: DataChannel, segId: String, sn: Long, level: Int) = events.add("cancel", segId)
        override fun onDataChannelPieceAbort(dc: DataChannel, sn: Long, segId: String, level: Int, reason: String?) =
            events.add("abort", segId, reason)

        override fun onDataChannelPieceNotFound(dc: DataChannel, segId: String?, sn: Long, level: Int) = events.add("notFound", segId, sn)
        override fun onDataChannelHave(dc: DataChannel, sn: Long, segId: String, level: Int, reverse: Boolean, complete: Boolean) =
            events.add("have", sn, segId, reverse, complete)

        override fun onDataChannelLost(dc: DataChannel, sn: Long, segId: String?, level: Int) = events.add("lost", sn, segId)
        override fun onDataChannelDisconnect(dc: DataChannel) = events.add("disconnect")
    }

    /** Peer A, the initiator, and peer B, each with its recorder. */
    class Peers(val a: DataChannel, val b: DataChannel, val recA: Recorder, val recB: Recorder)

    @Before
    fun setUp() = Tracker.setContext(RuntimeEnvironment.getApplication())

    /**
     * The same recorder serves as both listener and message listener; null leaves both unset. pool
     * is handed to the constructor.
     */
    private fun channel(peerId: String, remoteId: String, initiator: Boolean, listener: Recorder?, name: String = "live",
                        config: P2pConfig = P2pConfig(), pool: PeerChannelPool? = null) =
        DataChannel(peerId, remoteId, initiator, config, listener, false, name, null, pool).also { it.msgListener = listener }

    /**
     * B is built and handed to A's recorder before A, the initiator, exists, so A's signals can be
     * delivered as soon as it emits them. Both channels share the config.
     */
    private fun connect(nameOfB: String = "live", config: P2pConfig = P2pConfig()): Peers {
        val recA = Recorder()
        val recB = Recorder()
        val b = channel("b", "a", false, recB, nameOfB, config)
        recA.peer.complete(b)
        val a = channel("a", "b", true, recA, config = config)
        recB.peer.complete(a)
        recA.events.await("open")
        recB.events.await("open")
        return Peers(a, b, recA, recB)
    }

    /**
     * Advances the main looper's clock by 21 seconds and runs every task that falls due in that
     * time.
     */
    private fun idlePast20Seconds() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21))

    @Test
    fun `both sides open once, and only a channel that never opens times out`() {
        val peers = connect()
        val lonely = Recorder()
        // C's recorder never gets a peer, so no signal reaches C and it cannot open; it is
        // expected to time out.
        channel("c", "d", false, lonely)
        idlePast20Seconds()
        for (recorder in listOf(peers.recA, peers.recB)) {
            // Each connected side opened exactly once and saw no timeout over the same idle
            // period.
            assertEquals(listOf(1, 0), listOf(recorder.events.count("open"), recorder.events.count("timeout")))
        }
        assertEquals(1, lonely.events.count("timeout"))

        // A channel built with a pool takes the PeerChannel that the pool hands out, and becomes
        // that PeerChannel's listener.
        val pooled = PeerChannel("pooled", true, null, emptyList())
        val dc = channel("e", "f", true, null, pool = object : PeerChannelPool {
            override fun pollPeerChannel() = pooled
        })
        assertSame(pooled, dc.peerChannel)
        assertSame(dc, pooled.listener)
    }

    @Test
    fun `metadata is taken in, and a peer on another channel is closed`() {
        val peers = connect()
        // B's logged metadata names channel live, the name both channels were built with, not the
        // first argument. B then reports ANDROID, mobile, and peer count 4.
        peers.a.sendMetadata("field", false, 3, true)
        assertEquals("live", (peers.recB.events.await("metadata")[1] as JsonObject)["channel"].asString)
        assertEquals(listOf("ANDROID", true, 4), listOf(peers.b.platform, peers.b.isMobile, peers.b.peerCount))

        // B is named other, so A's metadata is expected to close the link: A sees close, B logs no
        // metadata, and B's peer side is disconnected.
        val other = connect(nameOfB = "other")
        other.a.sendMetadata("field", false, 3, true)
        other.recA.events.await("close")
        assertEquals(0, other.recB.events.count("metadata"))
        assertFalse(other.b.peerChannel.isConnected)
    }

    @Test
    fun `a requested piece arrives whole in either order, and a second request waits for the first`() {
        val peers = connect()
        // 150000 bytes cycling through 0 to 250, so lost or misplaced bytes fail the comparison.
        val data = ByteArray(150000) { (it % 251).toByte() }
        peers.recA.onRequest = { dc, segId, reverse -> dc.sendPiece(data, segId!!, 7, 1, reverse) }
        val chunks = ConcurrentHashMap<String, ByteArray>()
        // Keyed by segId and chunk number, so the two pieces stay apart even if their chunks
        // interleave.
        peers.b.onPieceData = { buffer, dataSn, piece ->
            chunks["${piece.segId}/$dataSn"] = buffer.array()
            Thread.sleep(10)
        }

        // Two requests for the same sn and level, the second in reverse. The last assertion
        // expects the second to reach A only after A heard the first ack.
        peers.b.sendRequest("forward", 7, 1, false, false)
        peers.b.sendRequest("reverse", 7, 1, false, true)
        val acks = listOf(peers.recA.events.await("ack"), peers.recA.events.await("ack", 2))
        for (segId in listOf("forward", "reverse")) {
            val whole = ByteArrayOutputStream()
            (1..3).forEach { whole.write(chunks.getValue("$segId/$it")) }
            assertArrayEquals(data, whole.toByteArray())
        }
        assertEquals(listOf("forward", "reverse"), acks.map { it[1] })
        // Each ack reports the whole 150000 bytes, not a chunk's size.
        assertEquals(listOf(150000, 150000), acks.map { it[2] })
        // Three chunks took at least 30 ms to take in: half the bytes per ms since the piece started.
        acks.forEach { assertTrue("speed ${it[3]}", it[3] as Int in 1..2500) }
        val calls = peers.recA.events.calls
        // A's request event for reverse comes after the first ack in A's log, so B held the second
        // request until the first piece finished.
        assertTrue(calls.indexOf(listOf("request", "reverse")) > calls.indexOf(acks[0]))
    }

    @Test
    fun `a request while uploading is not found, and a canceled piece is aborted`() {
        val peers = connect()
        // A logs the request, but the default onRequest never answers it, so held stays
        // outstanding on A.
        peers.b.sendRequest("held", 1, 0, false, false)
        peers.recA.events.await("request")
        // A raw REQUEST skips B's own request handling. A, still holding held, is expected to
        // answer not found, and sn comes back as the Long 2.
        peers.b.sendJson(mapOf("event" to "REQUEST", "seg_id" to "busy", "sn" to 2))
        assertEquals(listOf("notFound", "busy", 2L), peers.recB.events.await("notFound"))

        // 640000 zero bytes, sent in many chunks. B cancels as soon as the piece message arrives,
        // so most chunks should never reach it.
        peers.recA.onRequest = { dc, segId, _ -> dc.sendPiece(ByteArray(640000), segId!!, 3, 0, false) }
        peers.recB.onPiece = { dc, piece -> dc.sendJson(mapOf("event" to "PIECE_CANCEL", "seg_id" to piece.segId, "sn" to piece.sn)) }
        var received = 0
        peers.b.onPieceData = { _, _, _ -> received++ }
        peers.b.sendRequest("canceled", 3, 0, false, false)
        // B is expected to log the abort with this exact reason string.
        assertEquals(listOf("abort", "canceled", "canceled transfer canceled"), peers.recB.events.await("abort"))
        // Fewer than ten chunks reached B, so the cancel cut the upload short.
        assertTrue("received $received of 10", received < 10)
    }

    @Test
    fun `the other messages reach their listener methods`() {
        // isSharePlaylist is set, and the test expects the PLAYLIST message to be stored in B's
        // playlists under its url.
        val peers = connect(config = P2pConfig(isSharePlaylist = true))
        val a = peers.a
        val events = peers.recB.events
        a.sendJson(mapOf("event" to "CHOKE"))
        a.sendJson(mapOf("event" to "STATS", "total_conns" to 9))
        a.sendJson(mapOf("event" to "PLAYLIST", "url" to "live.m3u8", "data" to "#EXTM3U", "seq" to 12))
        a.sendHave(5, "s5", 1, false, true)
        a.sendHave(6, "s6", 1, true, false)
        a.sendLost(7, "s7", 1)
        a.sendJson(mapOf("event" to "PEERS", "peers" to listOf(mapOf("id" to "c"))))
        a.sendPeerSignal("b", "c", JsonObject().apply { addProperty("type", "offer") })
        a.sendPeerReject("b", "c", "full", true)

        // The second peerSignal is the reject: action reject, null data, and the reason and fatal
        // flag that were sent.
        assertEquals(listOf("peerSignal", "reject", "b", "c", null, "full", true), events.await("peerSignal", 2))
        assertEquals("offer", (events.await("peerSignal")[4] as JsonObject)["type"].asString)
        assertEquals(listOf(listOf("have", 5L, "s5", false, true), listOf("have", 6L, "s6", true, false)),
            listOf(events.await("have"), events.await("have", 2)))
        assertEquals(listOf("lost", 7L, "s7"), events.await("lost"))
        assertEquals(listOf(TrackerPeer("c")), events.await("peers")[1])
        // After CHOKE, B is choked and not ready, and STATS set peerCount to the 9 from
        // total_conns.
        assertEquals(listOf(true, false, 9), listOf(peers.b.choked, peers.b.isReady(), peers.b.peerCount))
        assertEquals("#EXTM3U", peers.b.playlists["live.m3u8"]?.data)

        // GET_PEERS goes after UNCHOKE on the same ordered channel, so awaiting getPeers ensures
        // UNCHOKE was handled before isReady is checked.
        a.sendJson(mapOf("event" to "UNCHOKE"))
        a.sendJson(mapOf("event" to "GET_PEERS"))
        events.await("getPeers")
        assertTrue(peers.b.isReady())
    }

    @Test
    fun `channels sort fastest first after the unmeasured ones, which tie`() {
        // Weights 0, 5, 0, 9. Sorting puts the two zeros first, equal to each other, then the
        // highest weight, so 9 comes before 5.
        val channels = listOf(0, 5, 0, 9).mapIndexed { i, weight -> channel("p$i", "q$i", false, null).also { it.receiveWeight = weight } }
        assertEquals(0, channels[0].compareTo(channels[2]))
        assertEquals(listOf(0, 0, 9, 5), channels.sorted().map { it.receiveWeight })
    }

    @Test
    fun `a CLOSE message and a closed channel reach the other side`() {
        val peers = connect()
        // A CLOSE message reports fatal true on B; closing A's channel afterwards reports a second
        // close, not fatal.
        peers.a.sendJson(mapOf("event" to "CLOSE", "fatal" to true))
        assertEquals(listOf("close", true), peers.recB.events.await("close"))
        peers.a.close()
        assertEquals(listOf("close", false), peers.recB.events.await("close", 2))
    }
}
