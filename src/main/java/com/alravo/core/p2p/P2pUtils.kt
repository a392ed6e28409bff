package com.alravo.core.p2p

import android.os.Handler
import android.os.Looper
import java.nio.ByteBuffer

object P2pUtils {
    /**
     * Example: 150000 bytes give chunks of 64000, 64000 and 22000, and empty data gives no chunks.
     * Each chunk shares data's array.
     */
    private const val CHUNK_SIZE = 64000

    /**
     * The handler on the main looper that the channels' timers run on.
     */
    @JvmStatic
    val handler: Handler by lazy { Handler(Looper.getMainLooper()) }

    /**
     * Splits data into chunks of 64000 bytes, the last one shorter, as DataChannel counts its attachments.
     */
    @JvmStatic
    fun splitBuffer(data: ByteArray): List<ByteBuffer> =
        (data.indices step CHUNK_SIZE).map { offset ->
            ByteBuffer.wrap(data, offset, minOf(CHUNK_SIZE, data.size - offset))
        }
}
