/*
 * Stand-in for the tracer-heap-dumps module's HeapDumps: dumps this JVM's heap into the app's cache
 * folder through HotSpotDiagnosticMXBean, and records tag, path and size as a "Tracer" logcat line.
 */
package ru.ok.tracer.heap.dumps

import com.sun.management.HotSpotDiagnosticMXBean
import java.io.File
import java.lang.management.ManagementFactory
import ru.ok.tracer.Tracer

object HeapDumps {

    fun runNow(tag: String) {
        if (Tracer.isDisabled) return
        val file = File(Tracer.context.cacheDir, "$tag-${System.currentTimeMillis()}.hprof")
        ManagementFactory.getPlatformMXBean(HotSpotDiagnosticMXBean::class.java).dumpHeap(file.path, true)
        Tracer.record("heap_dump tag=$tag path=${file.path} bytes=${file.length()}")
    }
}
