/*
 * Runs each built-in sample action by id against the Robolectric application and checks the
 * "Tracer" logcat lines that the tracer modules write. records() reads every line under that tag,
 * and field() pulls one value out of a space-separated "key=value" line. For actions whose work
 * finishes on another thread or later on the main looper, awaitRecord() repeatedly idles the
 * looper and polls the log. Each test calls Tracer.init first, which also clears the disabled flag
 * set by "disable".
 */
package ru.ok.tracer.extras.sample

import android.app.Application
import android.os.Looper
import java.io.File
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import ru.ok.tracer.Tracer

@RunWith(RobolectricTestRunner::class)
class TracerSampleManagerTest {

    private lateinit var app: Application

    @Before
    fun setUp() {
        app = RuntimeEnvironment.getApplication()
        Tracer.init(app, "token-1", "staging")
    }

    private fun run(id: String) = TracerSampleManager.executeById(app, id)

    private fun records() = ShadowLog.getLogsForTag("Tracer").map { it.msg }

    /** Runs the main looper until a record appears that starts with [prefix], for work done off it. */
    private fun awaitRecord(prefix: String): String {
        // 500 tries about 20 ms apart give roughly ten seconds before the AssertionError.
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            // repeat is inline, so this return leaves awaitRecord with the matching line.
            records().firstOrNull { it.startsWith(prefix) }?.let { return it }
            Thread.sleep(20)
        }
        throw AssertionError("no $prefix record in ${records()}")
    }

    /**
     * For example, "drop tag=test reason=x" with "tag" gives "test". A value ends at the next
     * space, so values that contain spaces are cut short.
     */
    private fun String.field(name: String) = substringAfter(" $name=").substringBefore(' ')

    @Test
    fun unknownIdThrows() {
        assertThrows(NoSuchElementException::class.java) { run("no-such-action") }
    }

    @Test
    fun reportsLeaveTheirLineWithSeverityAndIssue() {
        run("fatal")
        run("non-fatal")
        run("debug")
        // Only non-fatal passes an issue key; the other reports print issue=null, which reads back
        // as "null".
        assertEquals(listOf("FATAL null", "ERROR ISSUE-100500", "DEBUG null"),
            records().map { "${it.field("severity")} ${it.field("issue")}" })
    }

    @Test
    fun disableStopsLaterRecords() {
        // After disable, Tracer.record logs nothing and the report returns early.
        run("disable")
        run("fatal")
        assertEquals(emptyList<String>(), records())
    }

    @Test
    fun crashAndOomThrow() {
        assertThrows(ArithmeticException::class.java) { run("crash") }
        assertThrows(OutOfMemoryError::class.java) { run("oom") }
    }

    @Test
    fun dropRecordsFromItsOwnThread() {
        run("drop")
        // The thread name shows that drop runs on a thread named "tracer-sample", not on the test
        // thread.
        assertEquals("drop tag=test reason=sample_executed thread=tracer-sample", awaitRecord("drop"))
    }

    @Suppress("DEPRECATION")
    @Test
    fun anrBlocksTheCallingThread() {
        // The thread is a daemon, so a caller that never returns cannot keep the JVM alive. Still
        // being alive after 300 ms means it is blocked.
        val caller = Thread { run("anr") }.apply { isDaemon = true; start() }
        caller.join(300)
        val alive = caller.isAlive
        // Ends both spinning threads so that the rest of the run keeps its cores.
        Thread.getAllStackTraces().keys
            .filter { t -> t.stackTrace.any { it.className.substringBefore('$') == TracerSampleManager::class.java.name } }
            .forEach { it.stop() }
        // alive is read before the threads are stopped and asserted after, so the spinning threads
        // are ended even when the assertion fails.
        assertTrue(alive)
    }

    @Test
    fun profilersCommitAfterThreeSeconds() {
        run("sampled_trace")
        run("systrace")
        // Advancing the paused main looper by 3 s runs the posted commits. SystemClock moves with
        // it, so the systrace duration reads exactly 3000.
        shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS)
        // Relies on the sampled-trace line being logged before the systrace line; any later lines
        // are ignored.
        val (sampled, systrace) = records()
        // The sample count and top frame vary from run to run, so only the two tags are checked.
        assertEquals("commit test_sampled_trace", "${sampled.field("tag")} ${sampled.field("start_tag")}")
        assertEquals("systrace tag=commit start_tag=test_systrace duration_ms=3000", systrace)
    }

    @Test
    fun diskUsageCountsTheWrittenFiles() {
        run("disk_usage")
        // Infix shl binds tighter than >=, so the floor is 10 shl 20 = 10,485,760 bytes.
        assertTrue(awaitRecord("disk_usage").field("bytes").toLong() >= 10L shl 20)
        // Here == binds looser than shl, so this counts files of exactly 1 MiB (1,048,576 bytes),
        // and there must be ten of them.
        assertEquals(10, app.filesDir.listFiles { file -> file.length() == 1L shl 20 }!!.size)
    }

    @Test
    fun heapDumpWritesAFile() {
        run("heap_dump")
        // The dump's path is taken from its record, and the file is deleted after the check.
        val file = File(awaitRecord("heap_dump").field("path"))
        assertTrue(file.length() > 0)
        file.delete()
    }

    @Test
    fun sampleTextUploadsThenDeletesTheFile() {
        run("sample_text")
        val record = awaitRecord("user_sample")
        assertEquals("ABRACADABRA sample.txt", "${record.field("tag")} ${record.field("file")}")
        assertTrue(record.field("bytes").toInt() in 2048..4095)
        // The upload must remove sample.txt from filesDir once it has been recorded.
        assertFalse(File(app.filesDir, "sample.txt").exists())
    }

    @Test
    fun abracadabraFollowsItsRules() {
        // The text is generated at random, so 100 draws check its shape: the length bounds, a
        // first line of "ABRACADABRA", six digits and a dot, a blank second line, and a final dot.
        repeat(100) {
            val text = generateAbracadabra()
            assertTrue(text.length in 2048..4095)
            assertTrue(text.lines()[0].matches(Regex("ABRACADABRA \\d{6}\\.")))
            assertEquals("", text.lines()[1])
            assertEquals('.', text.last())
        }
    }
}
