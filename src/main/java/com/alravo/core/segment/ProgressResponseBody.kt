/*
 * Wraps an OkHttp response body so that the consumer's own reads drive progress reporting. Each
 * chunk the forwarding source reads is copied, appended to an in-memory copy of the whole body and
 * handed to the listener. End of stream hands the accumulated bytes over in one call. Nothing
 * reads ahead, so progress follows the consumer's pace.
 */
package com.alravo.core.segment

import okhttp3.MediaType
import okhttp3.ResponseBody
import okio.Buffer
import okio.BufferedSource
import okio.ForwardingSource
import okio.Okio
import java.io.IOException
import java.nio.ByteBuffer

/**
 * Passes a response body through unchanged while telling [listener] of each chunk its reader reads, and of the
 * whole body when it ends.
 */
class ProgressResponseBody(private val body: ResponseBody, private val listener: ProgressListener) : ResponseBody() {
    private val whole = Buffer()
    private var total = 0L
    private var complete = false

    private val source: BufferedSource by lazy {
        Okio.buffer(object : ForwardingSource(body.source()) {
            override fun read(sink: Buffer, byteCount: Long): Long {
                val read = try {
                    super.read(sink, byteCount)
                } catch (e: IOException) {
                    listener.onError("read failed: $e")
                    throw e
                }
                if (read == -1L) {
                    // complete stops a second -1, from a reader that reads again after the end,
                    // from delivering the body twice.
                    if (!complete) {
                        complete = true
                        listener.bodyComplete(whole.readByteArray(), contentType()?.toString() ?: "")
                    }
                    return read
                }
                val chunk = Buffer()
                // The bytes just read sit at the tail of sink, so they start at size minus read;
                // for example, a sink holding 8192 bytes after a 2048-byte read copies from offset
                // 6144.
                sink.copyTo(chunk, sink.size() - read, read)
                val bytes = chunk.readByteArray()
                whole.write(bytes)
                total += read
                // isLast compares the running total with the declared length; when the length is
                // unknown (-1), no chunk is marked last.
                listener.update(ByteBuffer.wrap(bytes), total == contentLength())
                return read
            }
        })
    }

    override fun contentType(): MediaType? = body.contentType()

    override fun contentLength(): Long = body.contentLength()

    override fun source(): BufferedSource = source
}
