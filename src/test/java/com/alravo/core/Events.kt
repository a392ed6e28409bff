package com.alravo.core

import java.util.concurrent.CopyOnWriteArrayList

/**
 * Records listener calls, each as its name and arguments, for a test to wait for.
 */
class Events {
    /**
     * Copy-on-write, so listener threads can add calls while a waiting test filters the list.
     */
    val calls: MutableList<List<Any?>> = CopyOnWriteArrayList()

    fun add(vararg call: Any?) {
        calls.add(call.toList())
    }

    fun count(name: String): Int = calls.count { it[0] == name }

    /** The [count]th call named [name], waited for up to five seconds. */
    fun await(name: String, count: Int = 1): List<Any?> {
        var found: List<Any?>? = null
        waitFor("$name #$count in $calls") { calls.filter { it[0] == name }.getOrNull(count - 1)?.also { found = it } != null }
        // The condition that ended waitFor has set found; a timeout throws before this line.
        return found!!
    }
}

/** Waits up to five seconds for the condition. */
fun waitFor(what: String, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 5000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
        Thread.sleep(10)
    }
}
