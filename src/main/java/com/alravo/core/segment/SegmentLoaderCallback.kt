package com.alravo.core.segment

import com.alravo.core.p2p.LoaderCallback
import java.io.InputStream

/**
 * A LoaderCallback that also takes a streamed response; handed in by the library's caller.
 */
interface SegmentLoaderCallback : LoaderCallback {
    /**
     * @param streamBuffer receives the chunks as they are read; null when the content length is unknown
     */
    fun onResponseStream(
        stream: InputStream,
        contentType: String,
        contentLength: Long,
        streamBuffer: SegmentStreamBuffer?
    )
}
