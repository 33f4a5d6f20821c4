/*
 * Stand-in for the tracer-crash-report-native module's Minidump: only its class is referenced, as
 * the sign that the native crash module is there.
 */
package ru.ok.tracer.minidump

object Minidump
