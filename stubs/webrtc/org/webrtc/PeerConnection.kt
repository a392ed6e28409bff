// Stand-in for the WebRTC native library (org.webrtc), which can't load on the JVM: only what PeerChannel calls.
package org.webrtc

import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger

/**
 * Peers in one JVM find each other through what they exchange: each description carries its side's ICE ufrag, and
 * each candidate the port its side is registered under here. A side connects once it holds its own description, the
 * remote one and a candidate of the side that description names; when both sides have connected, the data channels
 * open. All of it runs in order on one thread, as on the native library's signaling thread.
 */
class PeerConnection internal constructor(private val observer: Observer) {
    enum class IceConnectionState { CHECKING, CONNECTED, FAILED, DISCONNECTED, CLOSED }
    enum class IceGatheringState { GATHERING, COMPLETE }
    enum class SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_REMOTE_OFFER }

    class IceServer(val uri: String)
    class RTCConfiguration(val iceServers: List<IceServer>)

    interface Observer {
        fun onSignalingChange(state: SignalingState)
        fun onIceConnectionChange(state: IceConnectionState)
        fun onIceConnectionReceivingChange(receiving: Boolean)
        fun onIceGatheringChange(state: IceGatheringState)
        fun onIceCandidate(candidate: IceCandidate)
        fun onIceCandidatesRemoved(candidates: Array<IceCandidate>)
        fun onAddStream(stream: MediaStream)
        fun onRemoveStream(stream: MediaStream)
        fun onDataChannel(channel: DataChannel)
        fun onRenegotiationNeeded()
    }

    private val port = ports.incrementAndGet()
    private val ufrag = "stub$port"
    private var local: SessionDescription? = null
    private var remoteUfrag: String? = null
    private var candidatePeer: PeerConnection? = null
    private var connected = false
    private var closed = false
    private val channels = ArrayList<DataChannel>()

    /**
     * init is ignored, so its ordered, negotiated and id settings have no effect here, unlike the
     * library.
     */
    fun createDataChannel(label: String, init: DataChannel.Init): DataChannel =
        DataChannel(label).also { channel -> post { channels.add(channel) } }

    fun createOffer(sdpObserver: SdpObserver, constraints: MediaConstraints) =
        create(SessionDescription.Type.OFFER, sdpObserver)

    fun createAnswer(sdpObserver: SdpObserver, constraints: MediaConstraints) =
        create(SessionDescription.Type.ANSWER, sdpObserver)

    private fun create(type: SessionDescription.Type, sdpObserver: SdpObserver) = post {
        if (type == SessionDescription.Type.ANSWER && remoteUfrag == null) {
            sdpObserver.onCreateFailure("no remote offer to answer")
        } else {
            sdpObserver.onCreateSuccess(
                SessionDescription(
                    type,
                    "v=0\r\no=- $port 2 IN IP4 127.0.0.1\r\ns=-\r\n" +
                            "m=application 9 UDP/DTLS/SCTP webrtc-datachannel\r\na=ice-ufrag:$ufrag\r\n"
                )
            )
        }
    }

    fun setLocalDescription(sdpObserver: SdpObserver, sdp: SessionDescription) = post {
        local = sdp
        sdpObserver.onSetSuccess()
        observer.onSignalingChange(if (sdp.type == SessionDescription.Type.OFFER) SignalingState.HAVE_LOCAL_OFFER else SignalingState.STABLE)
        // Gathering finds one host candidate: the port this side is registered under.
        registry[port] = this
        observer.onIceGatheringChange(IceGatheringState.GATHERING)
        observer.onIceCandidate(IceCandidate("0", 0, "candidate:1 1 udp 2122260223 127.0.0.1 $port typ host"))
        observer.onIceGatheringChange(IceGatheringState.COMPLETE)
        connect()
    }

    fun setRemoteDescription(sdpObserver: SdpObserver, sdp: SessionDescription) = post {
        val ufrag = sdp.description?.let { Regex("a=ice-ufrag:(\\S+)").find(it) }?.groupValues?.get(1)
        if (ufrag == null) {
            sdpObserver.onSetFailure("no ice-ufrag in the description")
        } else {
            remoteUfrag = ufrag
            sdpObserver.onSetSuccess()
            observer.onSignalingChange(if (sdp.type == SessionDescription.Type.OFFER) SignalingState.HAVE_REMOTE_OFFER else SignalingState.STABLE)
            connect()
        }
    }

    fun addIceCandidate(candidate: IceCandidate) = post {
        candidatePeer = registry[candidate.sdp?.split(" ")?.getOrNull(5)?.toIntOrNull()] ?: candidatePeer
        connect()
    }

    /**
     * This only queues the close, unlike the library, whose close returns once the connection is
     * closed.
     */
    fun close() = post {
        if (!closed) {
            closed = true
            registry.remove(port)
            channels.forEach { it.closeBothEnds() }
            observer.onIceConnectionChange(IceConnectionState.CLOSED)
        }
    }

    private fun connect() {
        val peer = candidatePeer ?: return
        if (connected || closed || local == null || peer.ufrag != remoteUfrag) return
        connected = true
        observer.onIceConnectionChange(IceConnectionState.CHECKING)
        observer.onIceConnectionChange(IceConnectionState.CONNECTED)
        if (peer.connected && peer.candidatePeer === this) {
            openChannels(this, peer)
            openChannels(peer, this)
        }
    }

    /** Each channel created on one side gets its other end on the other side, which hears of it already open. */
    private fun openChannels(from: PeerConnection, to: PeerConnection) {
        for (channel in from.channels.filter { it.remote == null }) {
            val other = DataChannel(channel.label())
            channel.remote = other
            other.remote = channel
            other.current = DataChannel.State.OPEN
            to.channels.add(other)
            to.observer.onDataChannel(other)
            channel.changeState(DataChannel.State.OPEN)
        }
    }

    internal companion object {
        private val ports = AtomicInteger(50000)
        private val registry = HashMap<Int?, PeerConnection>()
        private val thread = Executors.newSingleThreadExecutor { Thread(it, "webrtc-stand-in").apply { isDaemon = true } }

        fun post(task: () -> Unit) = thread.execute(task)
    }
}
