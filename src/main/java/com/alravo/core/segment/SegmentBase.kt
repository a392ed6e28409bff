package com.alravo.core.segment

/**
 * One media segment: where it is loaded from and how it is identified.
 */
abstract class SegmentBase(val urlString: String, val sn: Long, val level: Int, val segId: String)

/**
 * HlsSegment and DashSegment differ only in the constant their companions hold.
 */
class HlsSegment(urlString: String, sn: Long, level: Int, segId: String) : SegmentBase(urlString, sn, level, segId) {
    companion object {
        const val MIME_TYPE_M2TS = "video/mp2t"
    }
}

class DashSegment(urlString: String, sn: Long, level: Int, segId: String) : SegmentBase(urlString, sn, level, segId) {
    companion object {
        const val MIME_TYPE_AUDIO_MP4 = "audio/mp4"
    }
}
