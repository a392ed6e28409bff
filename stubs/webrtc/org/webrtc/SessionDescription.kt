// Stand-in for the WebRTC native library (org.webrtc), which can't load on the JVM: only what PeerChannel calls.
package org.webrtc

class SessionDescription(@JvmField val type: Type, @JvmField val description: String?) {
    enum class Type {
        /**
         * There is no PRANSWER or ROLLBACK here, unlike the library.
         */
        OFFER, ANSWER;

        fun canonicalForm(): String = name.lowercase()

        companion object {
            @JvmStatic
            fun fromCanonicalForm(form: String): Type = valueOf(form.uppercase())
        }
    }
}

interface SdpObserver {
    fun onCreateSuccess(sdp: SessionDescription)
    fun onSetSuccess()
    fun onCreateFailure(error: String)
    fun onSetFailure(error: String)
}

class IceCandidate(@JvmField val sdpMid: String?, @JvmField val sdpMLineIndex: Int, @JvmField val sdp: String?)

/** Constraints on an offer or answer; a data-only connection sets none. */
class MediaConstraints

/** A media stream; a data-only connection never receives one. */
class MediaStream
