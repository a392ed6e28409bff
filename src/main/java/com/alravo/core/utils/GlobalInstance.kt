package com.alravo.core.utils

/**
 * Receives the engine's failures; handed in by the library's caller.
 */
interface EngineExceptionListener {
    fun onSignalException(e: EngineException)
}

/**
 * The state the library shares process-wide.
 */
class GlobalInstance private constructor() {
    /**
     * Volatile, so a listener set on one thread is seen by the threads that report failures.
     */
    @Volatile
    var engineExceptionListener: EngineExceptionListener? = null

    companion object {
        private val instance = GlobalInstance()

        @JvmStatic
        fun getInstance(): GlobalInstance = instance
    }
}
