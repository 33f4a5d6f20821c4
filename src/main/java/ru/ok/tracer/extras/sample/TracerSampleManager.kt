/*
 * Keeps a registry of named diagnostic actions that deliberately crash, hang, exhaust memory or
 * report events, so each tracer module can be exercised on demand. The init block registers every
 * action once, when the object is first used. For each action it runs a dependency check that
 * touches a class from one tracer module. A check that fails stores the action as
 * UnavailableAction with the cause instead of dropping it. executeById later looks up an action by
 * id and either runs its callback with the given Context or rethrows the stored reason.
 */
package ru.ok.tracer.extras.sample

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.random.Random
import ru.ok.tracer.Severity
import ru.ok.tracer.Tracer
import ru.ok.tracer.base.io.FileUtils
import ru.ok.tracer.crash.report.TracerCrashReport
import ru.ok.tracer.disk.usage.DiskUsage
import ru.ok.tracer.extras.sample.opentelemetry.OpenTelemetryExample
import ru.ok.tracer.heap.dumps.HeapDumps
import ru.ok.tracer.minidump.Minidump
import ru.ok.tracer.opentelemetry.TracerOpenTelemetry
import ru.ok.tracer.profiler.sampling.SamplingProfiler
import ru.ok.tracer.profiler.systrace.SystraceProfiler
import ru.ok.tracer.sample.UserSampleUpload

object TracerSampleManager {

    /**
     * The id is nullable, so actions added without one appear in actions but can never be found by
     * executeById, which only takes a non-null id.
     */
    sealed class Action {
        abstract val id: String?
        abstract val label: CharSequence
    }

    class ExecutableAction(override val id: String?, override val label: CharSequence,  val callback: (Context) -> Unit) : Action()

    /**
     * reason holds the exception from the failed dependency check, and executeById passes it on as
     * the cause.
     */
    class UnavailableAction(override val id: String?, override val label: CharSequence, val reason: Throwable?) : Action()

    private val mutableActions = mutableListOf<Action>()

    /**
     * Returns the backing list itself behind a read-only type, so callers see every later add
     * without getting a copy.
     */
    internal val actions: List<Action>
        get() = mutableActions

    fun executeById(context: Context, id: String) {
        // firstOrNull means the earliest registration wins when ids repeat; a later action with
        // the same id is never executed.
        when (val action = actions.firstOrNull { it.id == id }) {
            null -> throw NoSuchElementException("Unable to find sample with id $id")
            is UnavailableAction -> throw IllegalStateException("Cannot execute sample with id $id", action.reason)
            is ExecutableAction -> action.callback(context)
        }
    }

    fun add(label: CharSequence, callback: (Context) -> Unit) {
        mutableActions.add(ExecutableAction(null, label, callback))
    }

    fun add(id: String, label: CharSequence, callback: (Context) -> Unit) {
        mutableActions.add(ExecutableAction(id, label, callback))
    }

    // Registers an unavailable action instead when the dependency check throws.
    private inline fun add(
        id: String,
        label: CharSequence,
        dependency: () -> Unit,
        noinline callback: (Context) -> Unit
    ) {
        // The check runs once, at registration time, so an action's availability is fixed for the
        // life of the process.
        try {
            dependency()
            mutableActions.add(ExecutableAction(id, label, callback))
        } catch (ex: Throwable) {
            mutableActions.add(UnavailableAction(id, label, ex))
        }
    }

    /**
     * Referencing a class that is absent from the classpath throws NoClassDefFoundError, an Error
     * rather than an Exception, hence catching Throwable. The rethrow names the missing module.
     */
    private inline fun dependency(name: String, block: () -> Unit) {
        try {
            block()
        } catch (ex: Throwable) {
            throw IllegalStateException("Unavailable dependency $name", ex)
        }
    }

    /**
     * The list order follows the order of these calls.
     */
    init {
        add(
            "disable", "\uD83D\uDC80 Disable",
            { dependency("ru.ok.tracer:tracer-commons") { Tracer::class.java.name } },
            callback = { Tracer.disable() },
        )
        // Parsing at runtime keeps the division by zero from being a constant expression, so it
        // throws ArithmeticException only when invoked.
        add(
            "crash", "Crash",
            { checkCrashReport() },
            callback = { "0".toInt() / "0".toInt() },
        )
        // Each array holds 1 shl 20 = 1,048,576 ints, about 4 MiB, and the list keeps them all
        // reachable until allocation fails with OutOfMemoryError.
        add(
            "oom", "Allocate \u221E",
            { checkCrashReport() },
            callback = { mutableListOf<IntArray>().apply { while (true) add(IntArray(1 shl 20)) } },
        )
        add(
            "segfault", "Segfault",
            {
                // Both checks must pass; either failure marks the action unavailable.
                dependency("ru.ok.tracer:tracer-crash-report-native") { Minidump::class.java.name }
                dependency("ru.ok.tracer:tracer-extras-sample-native") {
                    // Loaded by name because the class is used only through reflection below.
                    Class.forName("ru.ok.tracer.extras.sample.TracerSampleNative")
                }
            },
            callback = {
                val clazz = Class.forName("ru.ok.tracer.extras.sample.TracerSampleNative")
                val method = clazz.getMethod("nativeDereferenceNull")
                method.invoke(null)
            },
        )
        // The latch makes the calling thread wait until the spinning background thread has
        // started, so two threads are busy before the caller blocks forever too.
        add(
            "anr", "Block Main",
            { checkCrashReport() },
            callback = {
                val latch = CountDownLatch(1)
                Thread {
                    latch.countDown()
                    while (true) { }
                }.start()
                latch.await()
                while (true) { }
            },
        )
        add(
            "fatal", "Report Fatal",
            { checkCrashReport() },
            callback = { TracerCrashReport.report(Severity.FATAL, IllegalArgumentException("Test exception")) },
        )
        add(
            "non-fatal", "Report Non-Fatal",
            { checkCrashReport() },
            callback = { TracerCrashReport.report(IllegalArgumentException("Test exception"), "ISSUE-100500") },
        )
        add(
            "debug", "Report Debug",
            { checkCrashReport() },
            callback = { TracerCrashReport.report(Severity.DEBUG, IllegalArgumentException("Test exception")) },
        )
        // Commit is posted 3 seconds after start on the main looper, matching the 3000 passed to
        // start.
        add(
            "sampled_trace", "Run Sampled Trace",
            { dependency("ru.ok.tracer:tracer-profiling-sampling") { SamplingProfiler::class.java.name } },
            callback = {
                SamplingProfiler.start("test_sampled_trace", 3000)
                Handler(Looper.getMainLooper()).postDelayed(
                    { SamplingProfiler.commit("commit") },
                    TimeUnit.SECONDS.toMillis(3)
                )
            },
        )
        add(
            "systrace", "Run Systrace",
            { dependency("ru.ok.tracer:tracer-profiling-systrace") { SystraceProfiler::class.java.name } },
            callback = {
                SystraceProfiler.start("test_systrace", 3000)
                Handler(Looper.getMainLooper())
                    .postDelayed({ SystraceProfiler.commit("commit") }, TimeUnit.SECONDS.toMillis(3))
            },
        )
        add(
            "disk_usage", "Run Disk Usage",
            { dependency("ru.ok.tracer:tracer-disk-usage") { DiskUsage::class.java.name } },
            callback = {
                val operation = Runnable {
                    // Writes ten files of 1 MiB each, 10 MiB in total, off the calling thread,
                    // overwriting any files left from earlier runs.
                    for (i in 0 until 10) {
                        File(it.filesDir, "test_file_$i.tmp")
                            .writeBytes(Random.nextBytes(1 shl 20)) // 1MiB
                    }
                    // Posted only after every write has finished, so the scan sees the new files.
                    Handler(Looper.getMainLooper()).post {
                        DiskUsage.runNow()
                    }
                }
                Thread(operation).start()
            },
        )
        add(
            "heap_dump", "Collect Heap Dump",
            { dependency("ru.ok.tracer:tracer-heap-dumps") { HeapDumps::class.java.name } },
            callback = { HeapDumps.runNow("example") },
        )
        // The file exists only for the upload call and is deleted right after it.
        add(
            "sample_text", "Sample Text",
            { dependency("ru.ok.tracer:tracer-user-sample") { UserSampleUpload::class.java.name } },
            callback = {
                val sample = File(it.filesDir, "sample.txt")
                val contents = generateAbracadabra()
                sample.writeText(contents)
                val originalSize = contents.count { ch -> ch.isWhitespace() }
                val patchSize = contents.count { ch -> ch == '.' }
                UserSampleUpload.sample(sample, "ABRACADABRA", originalSize.toLong(), patchSize.toLong())
                FileUtils.deleteChecked(sample)
            },
        )
        // All OT actions share the same module check and call into OpenTelemetryExample, so their
        // effects depend on that object's state, such as an open span.
        add(
            "ot-log", "OT Log",
            { checkOpenTelemetry() },
            callback = { OpenTelemetryExample.log() }
        )
        add(
            "ot-meter", "OT Meter",
            { checkOpenTelemetry() },
            callback = { OpenTelemetryExample.meter() }
        )
        add(
            "ot-collect", "OT Collect Toggle",
            { checkOpenTelemetry() },
            callback = { OpenTelemetryExample.toggleCollect() }
        )
        add(
            "ot-start", "OT Start",
            { checkOpenTelemetry() },
            callback = { OpenTelemetryExample.startSpan() }
        )
        add(
            "ot-event", "OT Event",
            { checkOpenTelemetry() },
            callback = { OpenTelemetryExample.event() }
        )
        // Requires both modules, because it reports a crash inside a span.
        add(
            "ot-crash-report", "OT Report",
            {
                checkOpenTelemetry()
                checkCrashReport()
            },
            callback = { OpenTelemetryExample.reportInSpan() }
        )
        add(
            "ot-end", "OT End",
            { checkOpenTelemetry() },
            callback = { OpenTelemetryExample.endSpan() }
        )
        // Runs the drop on a separate thread named "tracer-sample" rather than on the caller's
        // thread.
        add(
            "drop", "Drop",
            { checkCrashReport() },
            callback = {
                Thread({
                    Tracer.dropManager.drop("test", "sample_executed")
                }, "tracer-sample").start()
            },
        )
    }

    /**
     * Used as a dependency check, so any failure here marks the calling action unavailable.
     */
    private fun checkOpenTelemetry() {
        dependency("ru.ok.tracer:tracer-opentelemetry") { TracerOpenTelemetry::class.java.name }
    }

    private fun checkCrashReport() {
        dependency("ru.ok.tracer:tracer-crash-report") { TracerCrashReport::class.java.name }
    }
}
