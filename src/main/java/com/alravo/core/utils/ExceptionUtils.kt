package com.alravo.core.utils

import java.io.PrintWriter
import java.io.StringWriter

object ExceptionUtils {
    /**
     * The throwable's stack trace, causes included, as printStackTrace writes it.
     */
    @JvmStatic
    fun getStackTrace(t: Throwable): String {
        // Example: a wrapped exception gives its own trace, then "Caused by:" followed by the
        // cause's trace.
        val writer = StringWriter()
        t.printStackTrace(PrintWriter(writer))
        return writer.toString()
    }
}
