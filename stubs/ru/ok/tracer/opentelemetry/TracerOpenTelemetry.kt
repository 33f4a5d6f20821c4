/*
 * Stand-in for the tracer-opentelemetry module's TracerOpenTelemetry: the providers come from the
 * OpenTelemetry SDK, and instead of the tracer server each ended span, emitted log record and
 * metric export (every second) goes to the exporters of opentelemetry-exporter-logging.
 */
package ru.ok.tracer.opentelemetry

import io.opentelemetry.api.logs.LoggerProvider
import io.opentelemetry.api.metrics.MeterProvider
import io.opentelemetry.api.trace.TracerProvider
import io.opentelemetry.exporter.logging.LoggingMetricExporter
import io.opentelemetry.exporter.logging.LoggingSpanExporter
import io.opentelemetry.exporter.logging.SystemOutLogRecordExporter
import io.opentelemetry.sdk.logs.SdkLoggerProvider
import io.opentelemetry.sdk.logs.export.SimpleLogRecordProcessor
import io.opentelemetry.sdk.metrics.SdkMeterProvider
import io.opentelemetry.sdk.metrics.export.PeriodicMetricReader
import io.opentelemetry.sdk.trace.SdkTracerProvider
import io.opentelemetry.sdk.trace.export.SimpleSpanProcessor
import java.time.Duration
import ru.ok.tracer.opentelemetry.collect.TechStatsCollectorManager

object TracerOpenTelemetry {

    val logsBridge: LoggerProvider = SdkLoggerProvider.builder()
        .addLogRecordProcessor(SimpleLogRecordProcessor.create(SystemOutLogRecordExporter.create()))
        .build()

    val meterProvider: MeterProvider = SdkMeterProvider.builder()
        .registerMetricReader(PeriodicMetricReader.builder(LoggingMetricExporter.create())
            .setInterval(Duration.ofSeconds(1))
            .build())
        .build()

    val tracerProvider: TracerProvider = SdkTracerProvider.builder()
        .addSpanProcessor(SimpleSpanProcessor.create(LoggingSpanExporter.create()))
        .build()

    init {
        TechStatsCollectorManager.start()
    }
}
