/*
 * Stand-in for the tracer-opentelemetry module's TracerOpenTelemetry: the providers come from the
 * OpenTelemetry SDK, and instead of the tracer server each ended span, emitted log record and
 * metric export (every second) goes to the exporters of opentelemetry-exporter-logging, and nothing
 * after Tracer.disable().
 */
package ru.ok.tracer.opentelemetry

import io.opentelemetry.api.logs.LoggerProvider
import io.opentelemetry.api.metrics.MeterProvider
import io.opentelemetry.api.trace.TracerProvider
import io.opentelemetry.exporter.logging.LoggingMetricExporter
import io.opentelemetry.exporter.logging.LoggingSpanExporter
import io.opentelemetry.exporter.logging.SystemOutLogRecordExporter
import io.opentelemetry.sdk.common.CompletableResultCode
import io.opentelemetry.sdk.logs.SdkLoggerProvider
import io.opentelemetry.sdk.logs.data.LogRecordData
import io.opentelemetry.sdk.logs.export.LogRecordExporter
import io.opentelemetry.sdk.logs.export.SimpleLogRecordProcessor
import io.opentelemetry.sdk.metrics.SdkMeterProvider
import io.opentelemetry.sdk.metrics.data.MetricData
import io.opentelemetry.sdk.metrics.export.MetricExporter
import io.opentelemetry.sdk.metrics.export.PeriodicMetricReader
import io.opentelemetry.sdk.trace.SdkTracerProvider
import io.opentelemetry.sdk.trace.data.SpanData
import io.opentelemetry.sdk.trace.export.SimpleSpanProcessor
import io.opentelemetry.sdk.trace.export.SpanExporter
import java.time.Duration
import ru.ok.tracer.Tracer
import ru.ok.tracer.opentelemetry.collect.TechStatsCollectorManager

/**
 * Each provider wraps a logging exporter by delegation; while Tracer.isDisabled, export returns
 * success without exporting, so dropped data reads as delivered.
 */
object TracerOpenTelemetry {

    private val logExporter = SystemOutLogRecordExporter.create()
    private val metricExporter = LoggingMetricExporter.create()
    private val spanExporter = LoggingSpanExporter.create()

    val logsBridge: LoggerProvider = SdkLoggerProvider.builder()
        .addLogRecordProcessor(SimpleLogRecordProcessor.create(object : LogRecordExporter by logExporter {
            override fun export(logs: Collection<LogRecordData>) =
                if (Tracer.isDisabled) CompletableResultCode.ofSuccess() else logExporter.export(logs)
        }))
        .build()

    val meterProvider: MeterProvider = SdkMeterProvider.builder()
        .registerMetricReader(PeriodicMetricReader.builder(object : MetricExporter by metricExporter {
            override fun export(metrics: Collection<MetricData>) =
                if (Tracer.isDisabled) CompletableResultCode.ofSuccess() else metricExporter.export(metrics)
        })
            .setInterval(Duration.ofSeconds(1))
            .build())
        .build()

    val tracerProvider: TracerProvider = SdkTracerProvider.builder()
        .addSpanProcessor(SimpleSpanProcessor.create(object : SpanExporter by spanExporter {
            override fun export(spans: Collection<SpanData>) =
                if (Tracer.isDisabled) CompletableResultCode.ofSuccess() else spanExporter.export(spans)
        }))
        .build()

    /**
     * Must stay below meterProvider, which start() reads while this object is still initializing.
     */
    init {
        TechStatsCollectorManager.start()
    }
}
