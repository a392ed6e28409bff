package com.alravo.core.segment

import java.nio.ByteBuffer

/**
 * Hears a response body while it is read.
 */
interface ProgressListener {
    /** A chunk just read; isLast on the chunk that completes the content length. */
    fun update(buffer: ByteBuffer, isLast: Boolean)

    /** The whole body, once it has been read to its end. */
    fun bodyComplete(byteArray: ByteArray, contentType: String)

    /**
     * Hears a failed read; the reader still gets the exception afterwards.
     */
    fun onError(reason: String)
}
