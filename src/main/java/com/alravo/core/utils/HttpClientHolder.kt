package com.alravo.core.utils

import okhttp3.OkHttpClient

/**
 * Holds the one OkHttpClient the library shares; callers derive their own settings with newBuilder().
 */
class HttpClientHolder private constructor() {
    val httpClient: OkHttpClient = OkHttpClient()

    companion object {
        // Created on first use, and lazy's default locking keeps it to one instance across
        // threads.
        @JvmStatic
        val instance: HttpClientHolder by lazy { HttpClientHolder() }
    }
}
