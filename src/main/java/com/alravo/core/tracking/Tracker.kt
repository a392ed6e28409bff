package com.alravo.core.tracking

import android.content.Context

/**
 * Holds the Android Context that the library's caller hands in.
 */
object Tracker {
    @Volatile
    private var appContext: Context? = null

    @JvmStatic
    fun getContext(): Context? = appContext

    @JvmStatic
    fun setContext(context: Context) {
        // The application context is kept so no shorter-lived context is held. A context without
        // one is kept as it is.
        appContext = context.applicationContext ?: context
    }
}
