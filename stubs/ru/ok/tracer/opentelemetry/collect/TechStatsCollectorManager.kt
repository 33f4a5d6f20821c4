/*
 * Stand-in for the tracer-opentelemetry module's TechStatsCollectorManager: while started, an
 * observable gauge of the process's used heap on TracerOpenTelemetry's meter provider.
 */
package ru.ok.tracer.opentelemetry.collect

import io.opentelemetry.api.metrics.ObservableDoubleGauge
import ru.ok.tracer.opentelemetry.TracerOpenTelemetry

object TechStatsCollectorManager {

    private var gauge: ObservableDoubleGauge? = null

    fun start() {
        gauge = TracerOpenTelemetry.meterProvider.get("ru.ok.tracer:tracer-opentelemetry")
            .gaugeBuilder("process.memory.heap.used")
            .setUnit("By")
            .buildWithCallback {
                val runtime = Runtime.getRuntime()
                it.record((runtime.totalMemory() - runtime.freeMemory()).toDouble())
            }
    }

    fun stop() {
        gauge?.close()
        gauge = null
    }
}
