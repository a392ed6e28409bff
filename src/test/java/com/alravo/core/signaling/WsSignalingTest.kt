/*
 * Tests WsSignaling against SignalServer, a relay on MockWebServer that forwards signal and reject
 * messages between peers by id. It delivers them over WebSocket or, when upgrades are refused,
 * through HTTP polling. open builds one client per peer, logs its listener calls in Events and
 * waits for onOpen. Every client is destroyed after each test, and the global exception listener
 * is reset. The tests cover relaying, closing by message or by close code, the polling fallback,
 * and reconnecting after the server closes a socket.
 */
package com.alravo.core.signaling

import com.alravo.core.Events
import com.alravo.core.stubs.SignalServer
import com.alravo.core.tracking.Tracker
import com.alravo.core.utils.EngineException
import com.alravo.core.utils.EngineExceptionListener
import com.alravo.core.utils.GlobalInstance
import com.alravo.core.waitFor
import com.google.gson.JsonObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class WsSignalingTest {
    private val server = SignalServer()
    private val created = mutableListOf<WsSignaling>()

    @Before
    fun setUp() = Tracker.setContext(RuntimeEnvironment.getApplication())

    @After
    fun tearDown() {
        created.forEach { it.destroy() }
        GlobalInstance.getInstance().engineExceptionListener = null
        server.shutdown()
    }

    /** A connected WsSignaling for the peer, whose listener records into [events]. */
    private fun open(peerId: String, events: Events): WsSignaling {
        val signaling = WsSignaling(server.address(peerId), 30, peerId)
        // Tracked here so tearDown destroys it even when the test fails before its own cleanup.
        created.add(signaling)
        signaling.listener = object : SignalListener {
            override fun onOpen() = events.add("open")
            override fun onMessage(json: JsonObject, name: String) = events.add("message", json, name)
            override fun onClose() = events.add("close")
        }
        signaling.connect()
        events.await("open")
        return signaling
    }

    private fun json(key: String, value: String) = JsonObject().apply { addProperty(key, value) }

    /** Sends a signal and a reject from [a] to [b] and checks what b's listener got. */
    private fun relay(a: WsSignaling, b: Events) {
        // The server relays this to b with from_peer_id set to a and to_peer_id removed.
        a.sendSignal("b", json("type", "offer"), null)
        val signal = b.await("message")[1] as JsonObject
        assertEquals("signal", signal["action"].asString)
        assertEquals("a", signal["from_peer_id"].asString)
        assertEquals(json("type", "offer"), signal["data"])
        // The second message b receives is the reject, with its reason and fatal flag intact.
        a.sendReject("b", "busy", true, null)
        val reject = b.await("message", 2)[1] as JsonObject
        assertEquals(listOf("reject", "busy", true), listOf(reject["action"].asString, reject["reason"].asString, reject["fatal"].asBoolean))
    }

    @Test
    fun `connect reaches onOpen`() {
        val a = open("a", Events())
        assertTrue(a.isOpen())
    }

    @Test
    fun `signals and rejects are relayed, the version message is not passed on`() {
        val b = Events()
        open("b", b)
        relay(open("a", Events()), b)
        // Only the two relayed messages: the ver message the server sends on open does not reach
        // onMessage.
        assertEquals(2, b.count("message"))
    }

    @Test
    fun `a close action or an application close code leaves signaling closed`() {
        val a = open("a", Events())
        // Close arrives as a signaling message, not as a WebSocket close frame.
        server.send("a", json("action", "close"))
        waitFor("close by action") { a.isClosed() }

        val b = open("b", Events())
        // 4001 is in the 4000 to 4999 range kept for application codes. The sleep checks that the
        // client stays closed, unlike after the 1001 close in the last test.
        server.close("b", 4001, "kicked")
        waitFor("close by code") { b.isClosed() }
        Thread.sleep(1500)
        assertTrue(b.isClosed())
    }

    @Test
    fun `refused upgrades fall back to polling, which relays and stops on close`() {
        // Set before any client connects, so every upgrade gets 403 and both clients fall back to
        // the server's GET and POST polling.
        server.refuseUpgrades = true
        val exceptions = mutableListOf<EngineException>()
        GlobalInstance.getInstance().engineExceptionListener = object : EngineExceptionListener {
            override fun onSignalException(e: EngineException) {
                exceptions.add(e)
            }
        }
        val bEvents = Events()
        val aEvents = Events()
        val b = open("b", bEvents)
        val a = open("a", aEvents)
        relay(a, bEvents)
        b.sendSignal("a", json("type", "answer"), null)
        assertEquals("b", (aEvents.await("message")[1] as JsonObject)["from_peer_id"].asString)

        // Outlasts the server's one-second poll wait, so several polls run. a still reports one
        // open, and each client reports exactly one exception.
        Thread.sleep(1500)
        assertEquals(1, aEvents.count("open"))
        assertEquals(2, exceptions.size) // one for each instance, though the socket kept failing
        // close on a and destroy on b are both expected to leave signaling closed.
        a.close()
        b.destroy()
        assertTrue(a.isClosed() && b.isClosed())
    }

    @Test
    fun `a socket the server closes is reported and connected again`() {
        val events = Events()
        val a = open("a", events)
        // 1001 is the standard going-away code. Unlike the 4001 close above, the client is
        // expected to report close, connect again and open a second time.
        server.close("a", 1001, "going away")
        events.await("close")
        events.await("open", 2)
        assertTrue(a.isOpen())
    }
}
