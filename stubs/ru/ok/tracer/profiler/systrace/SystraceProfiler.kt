/*
 * Stand-in for the tracer-profiling-systrace module's SystraceProfiler: an android.os.Trace async
 * section from start to commit; commit records the tags and the measured duration as a "Tracer"
 * logcat line.
 */
package ru.ok.tracer.profiler.systrace

import android.os.SystemClock
import android.os.Trace
import ru.ok.tracer.Tracer

object SystraceProfiler {

    private const val COOKIE = 0
    private var startTag: String? = null
    private var startedAt = 0L

    fun start(tag: String, durationMs: Long) {
        startTag = tag
        startedAt = SystemClock.elapsedRealtime()
        Trace.beginAsyncSection(tag, COOKIE)
    }

    fun commit(tag: String) {
        val started = startTag ?: return
        startTag = null
        Trace.endAsyncSection(started, COOKIE)
        Tracer.record("systrace tag=$tag start_tag=$started duration_ms=${SystemClock.elapsedRealtime() - startedAt}")
    }
}
