// Stand-in for the WebRTC native library (org.webrtc), which can't load on the JVM: only what PeerChannel calls.
package org.webrtc

import java.nio.ByteBuffer
import java.util.concurrent.atomic.AtomicLong

/**
 * One end of a data channel; PeerConnection links it to its other end. Messages reach the other end whole and in
 * the order they were sent.
 */
class DataChannel internal constructor(private val label: String) {
    /** The settings of a new channel: ordered and reliable, as this stand-in always is. */
    class Init

    class Buffer(@JvmField val data: ByteBuffer, @JvmField val binary: Boolean)

    /**
     * This stub has no CLOSING state, unlike org.webrtc, whose State also has CLOSING between OPEN
     * and CLOSED.
     */
    enum class State { CONNECTING, OPEN, CLOSED }

    interface Observer {
        fun onBufferedAmountChange(previousAmount: Long)
        fun onStateChange()
        fun onMessage(buffer: Buffer)
    }

    @Volatile
    internal var current = State.CONNECTING

    @Volatile
    internal var remote: DataChannel? = null

    @Volatile
    private var observer: Observer? = null
    private val buffered = AtomicLong()

    fun label(): String = label

    fun state(): State = current

    fun bufferedAmount(): Long = buffered.get()

    fun registerObserver(observer: Observer) {
        this.observer = observer
    }

    /** Takes the buffer's remaining bytes for the other end; false when the channel is not open. */
    fun send(buffer: Buffer): Boolean {
        val target = remote
        if (current != State.OPEN || target == null) return false
        val bytes = ByteArray(buffer.data.remaining())
        buffer.data.get(bytes)
        buffered.addAndGet(bytes.size.toLong())
        PeerConnection.post {
            observer?.onBufferedAmountChange(buffered.getAndAdd(-bytes.size.toLong()))
            if (target.current == State.OPEN) target.observer?.onMessage(Buffer(ByteBuffer.wrap(bytes), buffer.binary))
        }
        return true
    }

    fun close() = PeerConnection.post { closeBothEnds() }

    internal fun closeBothEnds() {
        changeState(State.CLOSED)
        remote?.changeState(State.CLOSED)
    }

    internal fun changeState(state: State) {
        if (current != state) {
            current = state
            observer?.onStateChange()
        }
    }
}
