package com.alravo.core.p2p

import com.alravo.core.logger.LogConfig
import com.alravo.core.tracking.Tracker
import com.alravo.core.utils.JsonUtils
import com.google.gson.JsonObject
import com.orhanobut.logger.Logger
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription
import java.nio.ByteBuffer
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.CopyOnWriteArrayList
import org.webrtc.DataChannel as RtcDataChannel

/**
 * One WebRTC peer connection carrying one data channel named [name]. The initiator creates the channel and makes
 * the offer; the other side answers it. Signals take the browser's form: `{"type":"offer"|"answer","sdp":…}` and
 * `{"type":"candidate","candidate":{"candidate":…,"sdpMid":…,"sdpMLineIndex":…}}`.
 */
class PeerChannel(
    val name: String,
    val initiator: Boolean,
    @Volatile var listener: PeerChannelListener?,
    iceServers: List<PeerConnection.IceServer>
) : PeerConnection.Observer, RtcDataChannel.Observer {
    /** The signals this channel has produced, in order. */
    val signals: MutableList<JsonObject> = CopyOnWriteArrayList()

    /**
     * Volatile because it is set either during construction or later in onDataChannel, which may
     * run on a WebRTC thread.
     */
    @Volatile
    var dataChannel: RtcDataChannel? = null
        private set

    /**
     * Callbacks of writes still waiting for the send buffer to drain, oldest first.
     */
    private val writeCallbacks = ConcurrentLinkedQueue<(Boolean) -> Unit>()

    /** Whether the data channel is open. */
    val isConnected: Boolean
        get() = dataChannel?.state() == RtcDataChannel.State.OPEN

    /**
     * Declared before init because init uses it. A null from the factory throws, so no channel
     * exists without a connection.
     */
    private val peerConnection: PeerConnection =
        factory.createPeerConnection(PeerConnection.RTCConfiguration(iceServers), this)
            ?: throw IllegalStateException("peer connection $name not created")

    init {
        if (initiator) {
            // Only the initiator creates the channel. The answering side gets it later in
            // onDataChannel.
            attach(peerConnection.createDataChannel(name, RtcDataChannel.Init()))
            // SdpHandler(false) sets the created offer as the local description and signals it.
            peerConnection.createOffer(SdpHandler(false), MediaConstraints())
        }
    }

    /**
     * Takes a signal of the remote peer: its offer, its answer or one of its ICE candidates.
     */
    fun receiveSignal(signal: JsonObject) {
        // A signal with no type or an unknown type falls to the warning below.
        when (val type = JsonUtils.getString(signal, "type")) {
            "offer", "answer" -> peerConnection.setRemoteDescription(
                SdpHandler(true),
                SessionDescription(SessionDescription.Type.fromCanonicalForm(type), JsonUtils.getString(signal, "sdp"))
            )

            "candidate" -> {
                // By JsonUtils' defaults, a missing sdpMid or candidate reads as null and a
                // missing sdpMLineIndex reads as 0.
                val candidate = signal.getAsJsonObject("candidate")
                peerConnection.addIceCandidate(
                    IceCandidate(
                        JsonUtils.getString(candidate, "sdpMid"),
                        JsonUtils.getInt(candidate, "sdpMLineIndex"),
                        JsonUtils.getString(candidate, "candidate")
                    )
                )
            }

            else -> Logger.w("peerchannel $name unknown signal $signal")
        }
    }

    /** Sends the map as a JSON text message. */
    fun sendJsonMessage(msg: Map<String, Any?>): Boolean {
        // When toJson gives null, nothing is sent and the method returns false.
        val text = JsonUtils.toJson(msg) ?: return false
        return send(ByteBuffer.wrap(text.toByteArray(Charsets.UTF_8)), false)
    }

    /**
     * Sends the buffer as one binary message. The callback hears true once the channel's buffer has drained, and
     * false when the message could not be sent or the channel closed first.
     */
    fun write(data: ByteBuffer, callback: (Boolean) -> Unit) {
        // The callback is queued before sending, so a drain reported during send still finds it.
        // If send fails, remove decides who calls it, so it hears exactly one result.
        writeCallbacks.add(callback)
        if (!send(data, true) && writeCallbacks.remove(callback)) callback(false)
    }

    fun close() {
        dataChannel?.close()
        peerConnection.close()
    }

    /**
     * Returns false when no channel is attached yet or the channel refuses the message.
     */
    private fun send(data: ByteBuffer, binary: Boolean): Boolean =
        dataChannel?.send(RtcDataChannel.Buffer(data, binary)) ?: false

    private fun attach(channel: RtcDataChannel) {
        dataChannel = channel
        channel.registerObserver(this)
    }

    /**
     * Recorded before the listener hears it, so signals produced while no listener is set remain
     * in signals.
     */
    private fun emit(signal: JsonObject) {
        signals.add(signal)
        listener?.onSignal(signal)
    }

    private fun debug(msg: String) {
        if (LogConfig.isDebug()) Logger.d("peerchannel $name $msg")
    }

    override fun onIceCandidate(candidate: IceCandidate) {
        emit(JsonObject().apply {
            addProperty("type", "candidate")
            add("candidate", JsonObject().apply {
                addProperty("candidate", candidate.sdp)
                addProperty("sdpMid", candidate.sdpMid)
                addProperty("sdpMLineIndex", candidate.sdpMLineIndex)
            })
        })
    }

    override fun onIceConnectionChange(state: PeerConnection.IceConnectionState) {
        debug("ice $state")
        when (state) {
            PeerConnection.IceConnectionState.DISCONNECTED -> listener?.peerChannelDidDisconnect()
            PeerConnection.IceConnectionState.FAILED -> listener?.peerChannelDidFail()
            else -> {}
        }
    }

    override fun onDataChannel(channel: RtcDataChannel) {
        // The answering side receives the initiator's channel here, already open.
        attach(channel)
        if (channel.state() == RtcDataChannel.State.OPEN) listener?.peerChannelDidOpen()
    }

    override fun onSignalingChange(state: PeerConnection.SignalingState) = debug("signaling $state")

    override fun onIceConnectionReceivingChange(receiving: Boolean) = debug("ice receiving $receiving")

    override fun onIceGatheringChange(state: PeerConnection.IceGatheringState) = debug("ice gathering $state")

    override fun onIceCandidatesRemoved(candidates: Array<IceCandidate>) = debug("${candidates.size} candidates removed")

    override fun onAddStream(stream: MediaStream) = debug("media stream ignored")

    override fun onRemoveStream(stream: MediaStream) = debug("media stream removed")

    override fun onRenegotiationNeeded() = debug("renegotiation needed")

    override fun onStateChange() {
        when (dataChannel?.state()) {
            RtcDataChannel.State.OPEN -> listener?.peerChannelDidOpen()
            RtcDataChannel.State.CLOSED -> {
                // Pending writes hear false before the listener learns that the channel closed.
                finishWrites(false)
                listener?.peerChannelDidClose()
            }
            else -> debug("data channel ${dataChannel?.state()}")
        }
    }

    override fun onMessage(buffer: RtcDataChannel.Buffer) {
        // The buffer is valid only during this call, so its bytes are copied out.
        val bytes = ByteArray(buffer.data.remaining())
        buffer.data.get(bytes)
        // Binary messages are passed on as bytes. Text is parsed as a JSON object, which throws if
        // it is anything else.
        if (buffer.binary) {
            listener?.didReceiveBinaryMessage(ByteBuffer.wrap(bytes))
        } else {
            listener?.didReceiveJSONMessage(JsonUtils.parseJson(String(bytes, Charsets.UTF_8)))
        }
    }

    override fun onBufferedAmountChange(previousAmount: Long) {
        // Only a full drain completes the writes. A partial drop in the buffered amount leaves
        // them queued.
        if (dataChannel?.bufferedAmount() == 0L) finishWrites(true)
    }

    /** Runs the callbacks of the writes made so far; those that they make wait for the next drain. */
    private fun finishWrites(success: Boolean) {
        repeat(writeCallbacks.size) { writeCallbacks.poll()?.invoke(success) }
    }

    /** Sets the descriptions this side creates and signals them; the answering side answers a remote offer. */
    private inner class SdpHandler(private val remote: Boolean) : SdpObserver {
        override fun onCreateSuccess(sdp: SessionDescription) {
            // This same handler observes setLocalDescription, and with remote false its
            // onSetSuccess does nothing.
            peerConnection.setLocalDescription(this, sdp)
            emit(JsonObject().apply {
                addProperty("type", sdp.type.canonicalForm())
                addProperty("sdp", sdp.description)
            })
        }

        override fun onSetSuccess() {
            // Only the answering side creates an answer once the remote offer is set. The
            // initiator stops after setting the remote answer.
            if (remote && !initiator) peerConnection.createAnswer(SdpHandler(false), MediaConstraints())
        }

        override fun onCreateFailure(error: String) = Logger.e("peerchannel $name create sdp failed: $error")

        override fun onSetFailure(error: String) = Logger.e("peerchannel $name set sdp failed: $error")
    }

    companion object {
        /**
         * Built once per process, on first use, and it reads Tracker's context at that moment, so
         * setContext should come before the first channel.
         */
        private val factory: PeerConnectionFactory by lazy {
            // WebRTC requires initialize to run before any factory is built.
            PeerConnectionFactory.initialize(
                PeerConnectionFactory.InitializationOptions.builder(Tracker.getContext()).createInitializationOptions()
            )
            PeerConnectionFactory.builder().createPeerConnectionFactory()
        }
    }
}
