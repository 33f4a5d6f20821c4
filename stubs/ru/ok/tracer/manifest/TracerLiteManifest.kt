/*
 * Stand-in for the tracer-manifest module's TracerLiteManifest: what each tracer library of the
 * host app hands in through META-INF/services, naming its namespace.
 */
package ru.ok.tracer.manifest

interface TracerLiteManifest {
    fun namespace(): String
}
