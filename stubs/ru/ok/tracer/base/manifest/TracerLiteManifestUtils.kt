/*
 * Stand-in for the tracer-base module's TracerLiteManifestUtils: finds the TracerLiteManifest
 * implementations that the host app's libraries declare in META-INF/services.
 */
package ru.ok.tracer.base.manifest

import java.util.ServiceLoader
import ru.ok.tracer.manifest.TracerLiteManifest

object TracerLiteManifestUtils {

    fun findTracerLiteManifests(): List<TracerLiteManifest> =
        ServiceLoader.load(TracerLiteManifest::class.java).toList()
}
