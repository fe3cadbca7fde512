package com.belvitra.shashatna.player.core

import com.belvitra.shashatna.player.api.model.HeartbeatError

import java.time.Instant

import kotlin.collections.ArrayDeque

/**
 * In-memory rolling logs: the last 500 stamped lines and the last 20 errors.
 *
 * [sink] is an optional listener that receives every stamped line as well;
 * lines are kept locally whether or not it is set.
 */
object PlayerLog {
    /**
     * Runs on the caller's thread after the line is stored, outside the lock, so a slow sink does
     * not block other writers.
     */
    @Volatile var sink: ((Char, String) -> Unit)? = null
    @JvmField val lines = ArrayDeque<String>()
    @JvmField val errors = ArrayDeque<HeartbeatError>()

    fun add(level: Char, msg: String) {
        val stamped = "${Instant.now()} $level $msg"
        // ArrayDeque is not thread-safe, so anyone reading lines must also lock on it.
        synchronized(lines) { lines.addLast(stamped); while (lines.size > 500) lines.removeFirst() }
        try { sink?.invoke(level, stamped) } catch (_: Throwable) { /* sink must never throw into logging */ }
    }

    /** A copy of the stored lines, oldest first. */
    fun snapshot(): List<String> = synchronized(lines) { lines.toList() }

    fun i(msg: String) = add('I', msg)
    fun w(msg: String) = add('W', msg)
    fun e(msg: String, t: Throwable? = null) {
        // For example: "fetch failed: IOException: timeout".
        val full = if (t != null) "$msg: ${t::class.java.simpleName}: ${t.message}" else msg
        add('E', full)
        // Keep only the 20 most recent errors, each cut to 500 chars.
        synchronized(errors) {
            errors.addLast(HeartbeatError(Instant.now().toString(), full.take(500)))
            while (errors.size > 20) errors.removeFirst()
        }
    }
}
