/*
 * Stand-in for the tracer-crash-report module's TracerCrashReport: writes each report as a
 * "Tracer" logcat line instead of sending it, and raises this launch's highest severity.
 */
package ru.ok.tracer.crash.report

import ru.ok.tracer.Severity
import ru.ok.tracer.Tracer

object TracerCrashReport {

    fun report(severity: Severity, throwable: Throwable, issueKey: String? = null) {
        if (Tracer.isDisabled) return
        Tracer.record(
            "crash_report severity=$severity issue=$issueKey " +
                "exception=${throwable.javaClass.name} message=${throwable.message}"
        )
        Tracer.raiseSeverity(severity)
    }

    fun report(throwable: Throwable, issueKey: String?) {
        report(Severity.ERROR, throwable, issueKey)
    }
}
