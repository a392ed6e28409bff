package com.alravo.core.utils

/**
 * A failure inside the engine, reported to the library's caller.
 */
class EngineException(cause: Throwable) : Exception(cause)
