package com.alravo.core.segment

import java.nio.ByteBuffer
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The chunks of a segment of [size] bytes that arrive while it streams in, and the listeners that receive each one.
 * Writers hold the lock of [listeners] while they add a chunk and hand it out.
 */
class SegmentStreamBuffer(val sn: Long, val level: Int, val segId: String, val size: Int) {
    fun interface Listener {
        fun onData(buffer: ByteBuffer, isLast: Boolean)
    }

    /**
     * Volatile so that readers on other threads see when the final chunk has come.
     */
    @Volatile
    var isLastBufferArrived: Boolean = false
    val buffers: MutableList<ByteBuffer> = CopyOnWriteArrayList()
    val listeners: MutableList<Listener> = CopyOnWriteArrayList()

    /** Drops the chunks and the listeners: nothing more is handed out. */
    fun destroy() {
        // Uses the same lock as the writers, so no chunk is added or handed out in the middle of
        // the clear.
        synchronized(listeners) {
            listeners.clear()
            buffers.clear()
        }
    }
}
