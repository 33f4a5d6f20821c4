/*
 * Stand-in for the tracer-disk-usage module's DiskUsage: walks the app's data folder and records
 * its total bytes and file count as a "Tracer" logcat line.
 */
package ru.ok.tracer.disk.usage

import ru.ok.tracer.Tracer

object DiskUsage {

    fun runNow() {
        val files = Tracer.context.dataDir.walk().filter { it.isFile }.toList()
        Tracer.record("disk_usage bytes=${files.sumOf { it.length() }} files=${files.size}")
    }
}
