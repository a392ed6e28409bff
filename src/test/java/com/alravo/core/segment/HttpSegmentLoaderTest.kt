/*
 * Checks HttpSegmentLoader against a MockWebServer that answers queued responses in request order,
 * with one callback that logs into Events. Whole bodies arrive through onResponse with a content
 * type. With streaming on, onResponseStream gets the stream and a SegmentStreamBuffer, whose
 * listener copies each chunk and logs whether it was the last. onResponse is then expected once
 * with the whole body. Failures are logged as the segment id and status code.
 */
package com.alravo.core.segment

import com.alravo.core.Events
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.nio.ByteBuffer

@RunWith(RobolectricTestRunner::class)
class HttpSegmentLoaderTest {
    private val server = MockWebServer()
    private val events = Events()
    /**
     * 200000 bytes cycling through 0 to 250, so lost or misordered bytes fail the array
     * comparisons.
     */
    private val body = ByteArray(200000) { (it % 251).toByte() }

    private val callback = object : SegmentLoaderCallback {
        val chunks = ByteArrayOutputStream()

        override fun onResponse(response: ByteArray, contentType: String) = events.add("response", response, contentType)

        override fun onFailure(segId: String, code: Int, retry: Boolean) = events.add("failure", segId, code)

        override fun onResponseStream(stream: InputStream, contentType: String, contentLength: Long, streamBuffer: SegmentStreamBuffer?) {
            // The listener is added before the stream is read, so chunks produced during the read
            // reach it. It copies out the remaining bytes so the log never holds the buffer
            // itself.
            streamBuffer!!.listeners.add(SegmentStreamBuffer.Listener { buffer: ByteBuffer, isLast: Boolean ->
                chunks.write(ByteArray(buffer.remaining()).also { buffer.get(it) })
                events.add("chunk", isLast)
            })
            // Reads the whole stream on the callback's thread, then logs the bytes, the content
            // length and the buffer's size.
            events.add("stream", stream.use { it.readBytes() }, contentLength, streamBuffer.size)
        }
    }

    @After
    fun tearDown() = server.shutdown()

    /**
     * Both segment kinds point at the same path; only the kind differs, which picks the default
     * content type.
     */
    private fun segment(dash: Boolean = false) = server.url("/seg.ts").toString().let {
        if (dash) DashSegment(it, 1, 0, "seg1") else HlsSegment(it, 1, 0, "seg1")
    }

    @Test
    fun `a whole body reaches onResponse with its content type or the segment's default`() {
        server.enqueue(MockResponse().setBody(Buffer().write(body)))
        server.enqueue(MockResponse().setBody("dash"))
        server.enqueue(MockResponse().setBody("typed").setHeader("Content-Type", "video/custom"))

        // Passes a Range header and streaming off; the server's first recorded request must carry
        // the header unchanged.
        HttpSegmentLoader.load(segment(), mapOf("Range" to "bytes=0-"), callback, null, false)
        val whole = events.await("response")
        assertArrayEquals(body, whole[1] as ByteArray)
        // The response has no Content-Type, so the HLS segment's default is used. The dash segment
        // below gets audio/mp4, and a response header, when present, wins.
        assertEquals("video/mp2t", whole[2])
        assertEquals("bytes=0-", server.takeRequest().getHeader("Range"))

        HttpSegmentLoader.load(segment(dash = true), null, callback, null, false)
        assertEquals("audio/mp4", events.await("response", 2)[2])
        HttpSegmentLoader.load(segment(), null, callback, null, false)
        assertEquals("video/custom", events.await("response", 3)[2])
    }

    @Test
    fun `a streamed body reaches the stream, the buffer's listeners and then onResponse once`() {
        server.enqueue(MockResponse().setBody(Buffer().write(body)))

        HttpSegmentLoader.load(segment(), null, callback, null, true)
        val stream = events.await("stream")
        assertArrayEquals(body, stream[1] as ByteArray)
        assertEquals(body.size.toLong(), stream[2])
        assertEquals(body.size, stream[3])
        assertArrayEquals(body, callback.chunks.toByteArray())
        val flags = events.calls.filter { it[0] == "chunk" }.map { it[1] }
        // Exactly one chunk is flagged last, and it is the final chunk.
        assertEquals(listOf(true), flags.filter { it == true })
        assertEquals(true, flags.last())
        assertArrayEquals(body, events.await("response")[1] as ByteArray)
        assertEquals(1, events.count("response"))
    }

    @Test
    fun `an error status or a server that can't be reached gives onFailure with the status, 0 when none`() {
        server.enqueue(MockResponse().setResponseCode(404).setBody("not found"))
        server.enqueue(MockResponse().setResponseCode(500).setBody("error"))
        // A 404 with streaming off and a 500 with streaming on both end in onFailure, and neither
        // reaches onResponse or the stream.
        HttpSegmentLoader.load(segment(), null, callback, null, false)
        assertEquals(listOf("failure", "seg1", 404), events.await("failure"))
        HttpSegmentLoader.load(segment(), null, callback, null, true)
        assertEquals(listOf("failure", "seg1", 500), events.await("failure", 2))
        assertEquals(0, events.count("response") + events.count("stream"))

        // The URL is taken while the server runs. The shutdown then makes the connection fail with
        // no status, which is expected as code 0.
        val segment = segment()
        server.shutdown()

        HttpSegmentLoader.load(segment, null, callback, null, false)
        assertEquals(listOf("failure", "seg1", 0), events.await("failure", 3))
    }
}
