/*
 * Fetches one media segment over HTTP with OkHttp and hands it to a LoaderCallback, either as a
 * whole byte array or as a live stream. In stream mode a derived client gets an interceptor that
 * wraps the response body in ProgressResponseBody, whose ProgressListener appends each chunk to a
 * SegmentStreamBuffer and forwards copies to that buffer's listeners. In plain mode the body is
 * read fully and passed to callback.onResponse. The call is enqueued, so every result arrives on
 * OkHttp callback threads. The stream buffer variable is shared between the progress listener and
 * the response callback, and the listener does nothing while it is null.
 */
package com.alravo.core.segment

import com.orhanobut.logger.Logger
import com.alravo.core.logger.LogConfig
import com.alravo.core.p2p.LoaderCallback
import com.alravo.core.utils.HttpClientHolder
import okhttp3.CacheControl
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import java.io.IOException
import java.nio.ByteBuffer

object HttpSegmentLoader {
    @JvmStatic
    fun load(
        segment: SegmentBase,
        headers: Map<String, String>?,
        callback: LoaderCallback,
        factory: Call.Factory?,
        isStream: Boolean
    ) {
        val url = segment.urlString
        val sn = segment.sn
        val level = segment.level
        val segId = segment.segId
        // The Range header is appended so that partial-segment requests can be told apart in debug
        // logs.
        var msg = "httploader load segment url: $url"
        headers?.let {
            if (it.containsKey("Range")) {
                msg += " range ${it["Range"]}"
            }
        }
        if (LogConfig.isDebug())
            Logger.d(msg)
        // Stays null unless this is a stream load whose response reports a positive content
        // length; it is assigned inside onResponse below.
        var segmentStreamBuffer: SegmentStreamBuffer? = null

        val progressListener = object : ProgressListener {
            override fun update(buffer: ByteBuffer, isLast: Boolean) {
                segmentStreamBuffer?.let { streamBuffer ->
                    synchronized(streamBuffer) {
                        // Empty chunks are skipped entirely, so a last flag carried by an empty
                        // buffer never sets isLastBufferArrived.
                        if (buffer.hasRemaining()) {
                            if (isLast) {
                                streamBuffer.isLastBufferArrived = true
                            }
                            synchronized(streamBuffer.listeners) {
                                // The original buffer is stored, while each listener gets a
                                // duplicate with its own position and limit over the same content,
                                // so one listener's reads never move another's.
                                streamBuffer.buffers.add(buffer)
                                streamBuffer.listeners.forEach { listener ->
                                    listener.onData(
                                        buffer.duplicate(),
                                        streamBuffer.isLastBufferArrived
                                    )
                                }
                            }
                            // After the final chunk no more data can arrive, so listeners are
                            // released.
                            if (streamBuffer.isLastBufferArrived) {
                                streamBuffer.listeners.clear()
                            }
                        }
                    }
                }
            }

            override fun bodyComplete(byteArray: ByteArray, contentType: String) {
                callback.onResponse(byteArray, contentType)
            }

            override fun onError(reason: String) {
                Logger.e(reason)
                // Only the stream buffer is torn down here; the loader callback is not told about
                // the error.
                segmentStreamBuffer?.destroy()
            }
        }

        // newBuilder shares the base client's pool and settings while adding the progress
        // interceptor; the cast requires the factory to be an OkHttpClient, or a
        // ClassCastException is thrown.
        val downClient = if (isStream) {
            val builder = ((factory ?: HttpClientHolder.instance.httpClient) as OkHttpClient).newBuilder()
            builder.addInterceptor { chain ->
                intercept(progressListener, chain)
            }.build()
        } else {
            (factory ?: HttpClientHolder.instance.httpClient) as OkHttpClient
        }

        // no-store keeps segment responses out of the HTTP cache.
        var request = Request.Builder()
            .url(url)
            .removeHeader("User-Agent")
            .cacheControl(CacheControl.Builder().noStore().build())
            .method("GET", null)

        if (headers != null) {
            for ((k, v) in headers) {
                // addHeader appends, so a caller header with the same name as an existing one
                // yields two values.
                request = request.addHeader(k, v)
            }
        }

        downClient.newCall(request.build()).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                // A cancelled call ends silently, with no callback of any kind.
                if (call.isCanceled()) {
                    return
                }
                e.printStackTrace()
                // Status 0 signals that no HTTP response was received.
                callback.onFailure(segment.segId, 0, false)
            }

            override fun onResponse(call: Call, response: Response) {
                try {
                    // An error status fails the load with that status; its body is not segment data.
                    if (!response.isSuccessful) {
                        // The response is closed before throwing; response.code() is still
                        // readable in the catch block below.
                        response.close()
                        throw Exception("response code ${response.code()}")
                    }
                    // Used only when the server sends no content-type header, e.g. an HlsSegment
                    // with no header gets MIME_TYPE_M2TS.
                    val defaultType = when (segment) {
                        is DashSegment -> DashSegment.MIME_TYPE_AUDIO_MP4
                        is HlsSegment -> HlsSegment.MIME_TYPE_M2TS
                        else -> ""
                    }
                    val contentType = response.header("content-type", defaultType) ?: ""
                    val body = response.body() ?: throw Exception("response body is null")
                    val contentLength = body.contentLength()
                    // Stream mode requires the callback to be a SegmentLoaderCallback; the body is
                    // not closed here, because reading and closing it passes to onResponseStream.
                    if (isStream) {
                        // An unknown length (-1) creates no buffer, so null is passed on and the
                        // progress listener ignores every chunk.
                        if (contentLength > 0) {
                            segmentStreamBuffer =
                                SegmentStreamBuffer(sn, level, segId, contentLength.toInt())
                        }
                        (callback as SegmentLoaderCallback).onResponseStream(
                            body.byteStream(),
                            contentType,
                            contentLength, segmentStreamBuffer
                        )
                    } else {
                        val bytes = body.bytes()
                        body.close()
                        // If the call was cancelled while the body was read, the bytes are dropped
                        // with no callback.
                        if (!call.isCanceled()) {
                            callback.onResponse(bytes, contentType)
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    // Every failure after a response, including a non-success status, reports that
                    // status, e.g. a 404 becomes onFailure(segId, 404, false).
                    callback.onFailure(segment.segId, response.code(), false)
                }
            }
        })
    }

    /**
     * Proceeds with the unchanged request, then swaps in the progress-reporting body; a response
     * without a body passes through as is.
     */
    private fun intercept(listener: ProgressListener, chain: Interceptor.Chain): Response {
        val originalResponse = chain.proceed(chain.request())
        val body = originalResponse.body()
        body ?: return originalResponse
        return originalResponse.newBuilder().body(
            ProgressResponseBody(
                body,
                listener
            )
        ).build()
    }
}
