// Stand-in for the WebRTC native library (org.webrtc), which can't load on the JVM: only what PeerChannel calls.
package org.webrtc

import android.content.Context

class PeerConnectionFactory private constructor() {
    class InitializationOptions private constructor(val context: Context?) {
        class Builder internal constructor(private val context: Context?) {
            fun createInitializationOptions() = InitializationOptions(context)
        }

        companion object {
            @JvmStatic
            fun builder(context: Context?) = Builder(context)
        }
    }

    class Builder internal constructor() {
        fun createPeerConnectionFactory(): PeerConnectionFactory {
            check(initialized) { "PeerConnectionFactory.initialize was not called" }
            return PeerConnectionFactory()
        }
    }

    /**
     * The configuration, ICE servers included, is ignored and the result is never null, unlike the
     * native library, which uses that configuration and can return null.
     */
    fun createPeerConnection(
        config: PeerConnection.RTCConfiguration,
        observer: PeerConnection.Observer
    ): PeerConnection? = PeerConnection(observer)

    companion object {
        @Volatile
        private var initialized = false

        @JvmStatic
        fun initialize(options: InitializationOptions) {
            checkNotNull(options.context) { "an application context is needed" }
            initialized = true
        }

        @JvmStatic
        fun builder() = Builder()
    }
}
