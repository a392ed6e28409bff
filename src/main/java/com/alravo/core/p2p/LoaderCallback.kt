package com.alravo.core.p2p

/**
 * Hears the result of a segment load; handed in by the library's caller.
 */
interface LoaderCallback {
    /**
     * The whole segment arrives at once as bytes, and contentType is never null.
     */
    fun onResponse(response: ByteArray, contentType: String)

    /**
     * @param code the HTTP status, 0 when no response was received
     */
    fun onFailure(segId: String, code: Int, retry: Boolean)
}
