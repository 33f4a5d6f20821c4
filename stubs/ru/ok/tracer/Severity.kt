/*
 * Stand-in for the tracer-commons module's Severity: the levels a crash report can carry, declared
 * from lowest to highest so that max and compareTo order them.
 */
package ru.ok.tracer

enum class Severity {
    DEBUG,
    ERROR,
    FATAL,
}
