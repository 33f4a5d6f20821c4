/*
 * Exercises OpenTelemetry logs, metrics, traces and crash reports through the Tracer bridge, all
 * under one instrumentation scope. Nested manual spans live on a deque whose last element is the
 * innermost open span, and each span or event name gets a dotted suffix built from the stack's
 * counters. Calls to startSpan and endSpan are meant to be paired, with event calls in between.
 */
package ru.ok.tracer.extras.sample.opentelemetry

import io.opentelemetry.api.logs.Logger
import io.opentelemetry.api.metrics.Meter
import io.opentelemetry.api.trace.Span
import io.opentelemetry.api.trace.SpanKind
import io.opentelemetry.api.trace.Tracer
import io.opentelemetry.context.Context
import io.opentelemetry.context.Scope

import java.util.ArrayDeque
import java.util.Deque

import ru.ok.tracer.Severity
import ru.ok.tracer.crash.report.TracerCrashReport
import ru.ok.tracer.opentelemetry.TracerOpenTelemetry
import ru.ok.tracer.opentelemetry.collect.TechStatsCollectorManager

private const val INSTRUMENTATION_SCOPE = "ru.ok.tracer:tracer-extras-sample"

object OpenTelemetryExample {

    private val otLogger: Logger =
        TracerOpenTelemetry.logsBridge
            .loggerBuilder(INSTRUMENTATION_SCOPE)
            .setInstrumentationVersion("1.2.3")
            .build()

    private val otMeter: Meter =
        TracerOpenTelemetry.meterProvider
            .meterBuilder(INSTRUMENTATION_SCOPE)
            .setInstrumentationVersion("1.2.3")
            .build()

    private val otCounter =
        otMeter.upDownCounterBuilder("cool-o-meter").build()

    private var otCollectStarted = true

    private val otTracer: Tracer =
        TracerOpenTelemetry.tracerProvider
            .tracerBuilder(INSTRUMENTATION_SCOPE)
            .setInstrumentationVersion("1.2.3")
            .build()

    private fun suffix(): String =
        buildString {
            // Iterates innermost to outermost, so inner 0 under outer 2 gives ".0.2".
            for (record in stack.descendingIterator()) {
                append('.')
                append(record.counter)
            }
        }

    private fun incrementSuffix() {
        // Bumps only the innermost counter; with an empty stack nothing changes.
        stack.peekLast()?.apply { counter += 1 }
    }

    fun startSpan() {
        // The suffix is built before the increment and before this span is pushed: on an empty
        // stack the name is "manual_section", and the next nested start yields "manual_section.0"
        // while the parent counter becomes 1.
        val spanName = "manual_section" + suffix().apply { incrementSuffix() }

        val span = otTracer
            .spanBuilder(spanName)
            .setSpanKind(SpanKind.CLIENT)
            .startSpan()
        stack.add(Record(span, span.makeCurrent()))
    }

    fun event() {
        val eventName = "manual_event" + suffix().apply { incrementSuffix() }
        // With no open span the event name is built but no event is recorded.
        stack.peekLast()?.apply { span.addEvent(eventName) }
    }

    fun endSpan() {
        // Closes the innermost span's scope, which makes current again the context it replaced
        // (its parent, or the caller's context once the stack is empty), then ends the span.
        stack.pollLast()?.apply { scope.close(); span.end() }
    }

    fun log() {
        val span: Span = otTracer.spanBuilder("Some Span").startSpan()
        val scope = span.makeCurrent()
        otLogger.logRecordBuilder()
            .setBody("OT Log")
            .setContext(Context.current())
            .emit()
        // Closing the scope before ending the span restores the previous current context.
        scope.close()
        span.end()
    }

    fun meter() {
        // Net change per call is +80.
        otCounter.add(100)
        otCounter.add(-20)
    }

    fun toggleCollect() {
        // The flag starts true, so the first toggle stops collection.
        otCollectStarted = !otCollectStarted
        if (otCollectStarted)
            TechStatsCollectorManager.start()
        else
            TechStatsCollectorManager.stop()
    }

    /**
     * Creates a manual span, reports a crash inside it, then closes the span.
     */
    fun reportInSpan() {
        val span: Span = otTracer.spanBuilder("report_span").startSpan()
        val scope = span.makeCurrent()
        try {
            TracerCrashReport.report(
                Severity.ERROR,
                IllegalStateException("Test exception in OpenTelemetry span context"),
                "OT-SPAN-CRASH",
            )
        } finally {
            // Runs even if report throws, so the span is always ended.
            scope.close()
            span.end()
        }
    }

    /**
     * counter counts the spans and events started while this record is innermost; scope is the
     * one that made span current.
     */
    private class Record(val span: Span, val scope: Scope) {
        var counter: Int = 0
    }

    private val stack: Deque<Record> = ArrayDeque()
}
