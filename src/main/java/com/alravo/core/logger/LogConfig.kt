package com.alravo.core.logger

/**
 * The library's debug-log switch: debug lines are logged only while it is on.
 */
object LogConfig {
    /**
     * Volatile, so a switch made on one thread is seen by loggers on every other thread.
     */
    @Volatile
    private var debug: Boolean = false

    @JvmStatic
    fun isDebug(): Boolean = debug

    @JvmStatic
    fun setDebug(enabled: Boolean) {
        debug = enabled
    }
}
