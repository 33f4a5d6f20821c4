/*
 * Stand-in for the tracer-profiling-sampling module's SamplingProfiler: a background thread samples
 * the main thread's stack every few milliseconds until the duration ends or commit; commit records
 * the tags, the sample count and the most frequent top frame as a "Tracer" logcat line.
 */
package ru.ok.tracer.profiler.sampling

import android.os.Looper
import java.util.concurrent.TimeUnit
import ru.ok.tracer.Tracer

object SamplingProfiler {

    private const val INTERVAL_MS = 10L

    private class Session(val tag: String, val sampler: Thread, val topFrames: MutableList<String>)

    private var session: Session? = null

    fun start(tag: String, durationMs: Long) {
        val main = Looper.getMainLooper().thread
        val topFrames = mutableListOf<String>()
        val sampler = Thread({
            val end = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(durationMs)
            try {
                while (System.nanoTime() < end) {
                    main.stackTrace.firstOrNull()?.let { topFrames.add(it.toString()) }
                    Thread.sleep(INTERVAL_MS)
                }
            } catch (_: InterruptedException) {
            }
        }, "tracer-sampling-profiler")
        session = Session(tag, sampler, topFrames)
        sampler.start()
    }

    fun commit(tag: String) {
        val current = session ?: return
        session = null
        current.sampler.interrupt()
        current.sampler.join()
        val top = current.topFrames.groupingBy { it }.eachCount().maxByOrNull { it.value }?.key
        Tracer.record("sampled_trace tag=$tag start_tag=${current.tag} samples=${current.topFrames.size} top=$top")
    }
}
