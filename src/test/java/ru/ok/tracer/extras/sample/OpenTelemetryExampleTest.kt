/*
 * Checks the sample's OpenTelemetry actions by running them through
 * TracerSampleManager.executeById and reading what the OpenTelemetry exporters put out. A
 * java.util.logging handler, attached in setUp and removed in tearDown, collects every record
 * published under the exporters' logger into one shared list. spans() reads span lines from that
 * list, and metric() forces a metric export and takes the newest matching MetricData from it. Log
 * records are read from captured System.out instead, and crash reports from Robolectric's
 * ShadowLog. Tracer.init has to run before any action.
 */
package ru.ok.tracer.extras.sample

import io.opentelemetry.api.trace.Span
import io.opentelemetry.sdk.metrics.SdkMeterProvider
import io.opentelemetry.sdk.metrics.data.MetricData
import io.opentelemetry.sdk.trace.ReadableSpan
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.util.concurrent.TimeUnit
import java.util.logging.Handler
import java.util.logging.LogRecord
import java.util.logging.Logger
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog
import ru.ok.tracer.Tracer
import ru.ok.tracer.opentelemetry.TracerOpenTelemetry

@RunWith(RobolectricTestRunner::class)
class OpenTelemetryExampleTest {

    /**
     * java.util.logging passes records logged under this name or any child name up to this
     * logger's handlers.
     */
    private val exporters = Logger.getLogger("io.opentelemetry.exporter.logging")
    /**
     * The periodic metric reader exports from its own thread, so every read and write of this list
     * locks on the list itself.
     */
    private val exported = mutableListOf<LogRecord>()
    private val handler = object : Handler() {
        // The trailing Unit makes the synchronized block's value match publish's return type.
        override fun publish(record: LogRecord) = synchronized(exported) { exported += record; Unit }
        override fun flush() = Unit
        override fun close() = Unit
    }

    @Before
    fun setUp() {
        Tracer.init(RuntimeEnvironment.getApplication(), "token-1", "staging")
        exporters.addHandler(handler)
    }

    @After
    fun tearDown() {
        exporters.removeHandler(handler)
    }

    private fun run(id: String) = TracerSampleManager.executeById(RuntimeEnvironment.getApplication(), id)

    /**
     * Keeps only messages that start with a quote, the way span lines such as "'Some Span' : ..."
     * start, which drops the metric records.
     */
    private fun spans() = synchronized(exported) { exported.map { it.message }.filter { it.startsWith("'") } }

    /** Exports the metrics now and gives the named one of that export. */
    private fun metric(name: String): MetricData? {
        (TracerOpenTelemetry.meterProvider as SdkMeterProvider).forceFlush().join(10, TimeUnit.SECONDS)
        // Metric records carry their MetricData as the first log parameter. lastOrNull prefers the
        // forced export over any earlier periodic one. The clear afterwards also drops span
        // records, so the next call sees only its own export.
        return synchronized(exported) { exported.mapNotNull { it.parameters?.firstOrNull() as? MetricData } }
            .lastOrNull { it.name == name }
            .also { synchronized(exported) { exported.clear() } }
    }

    @Test
    fun logIsEmittedInsideItsSpan() {
        val out = System.out
        val printed = ByteArrayOutputStream()
        // Log records are printed to System.out, so stdout goes to an auto-flushing buffer, and
        // the finally block restores it even when the action throws.
        System.setOut(PrintStream(printed, true))
        try { run("ot-log") } finally { System.setOut(out) }
        // From a line like "'Some Span' : a b ...", this keeps "a b", the first two words after
        // the prefix.
        val ids = spans().single().removePrefix("'Some Span' : ").split(' ').take(2).joinToString(" ")
        // The "OT Log" line has to repeat the same two words, which ties the log record to the
        // span that was current when it was emitted.
        assertTrue(printed.toString(), printed.toString().contains("'OT Log' : $ids "))
    }

    @Test
    fun meterAddsAHundredLessTwenty() {
        // The counter lives in a process-wide provider, so earlier runs may already have added to
        // it. A missing metric counts as 0.
        val before = metric("cool-o-meter")?.longSumData?.points?.single()?.value ?: 0L
        run("ot-meter")
        // For example, if an earlier run left 80, one more run must give 160.
        assertEquals(before + 80, metric("cool-o-meter")!!.longSumData.points.single().value)
    }

    @Test
    fun collectToggleStopsThenStartsTheHeapGauge() {
        // The gauge is started when TracerOpenTelemetry is created, so the first toggle stops it
        // and the forced export has no heap metric. The second toggle starts it again.
        run("ot-collect")
        assertEquals(null, metric("process.memory.heap.used"))
        run("ot-collect")
        assertTrue(metric("process.memory.heap.used")!!.doubleGaugeData.points.single().value > 0)
    }

    @Test
    fun manualSpansNestWithNumberedEvents() {
        run("ot-start")
        run("ot-event")
        // Each "ot-start" makes its new span current, so the span can be read back through
        // Span.current().
        val outer = Span.current() as ReadableSpan
        run("ot-start")
        run("ot-event")
        val inner = Span.current() as ReadableSpan
        run("ot-end")
        run("ot-end")
        assertEquals("manual_section [manual_event.0]", "${outer.name} ${outer.toSpanData().events.map { it.name }}")
        assertEquals("manual_section.1 [manual_event.0.2]", "${inner.name} ${inner.toSpanData().events.map { it.name }}")
        // The second span was started while the first was current, so the first span becomes its
        // parent.
        assertEquals(inner.toSpanData().parentSpanId, outer.spanContext.spanId)
        // After two "ot-end" runs both spans have ended and no valid span is current any more.
        assertTrue(outer.hasEnded() && inner.hasEnded() && !Span.current().spanContext.isValid)
    }

    @Test
    fun crashReportEndsItsSpan() {
        run("ot-crash-report")
        // A single exported span means the report's span was ended, since span lines are only
        // exported on end.
        assertTrue(spans().single().startsWith("'report_span' : "))
        // The exception is reported at ERROR with its issue key, and exactly one crash_report line
        // is logged.
        assertEquals(
            "crash_report severity=ERROR issue=OT-SPAN-CRASH exception=java.lang.IllegalStateException " +
                "message=Test exception in OpenTelemetry span context",
            ShadowLog.getLogsForTag("Tracer").single().msg,
        )
    }
}
