/*
 * Lite manifests that the tests hand in through META-INF/services, listed out of order.
 */
package ru.ok.tracer.extras.sample

import ru.ok.tracer.manifest.TracerLiteManifest

class ZetaManifest : TracerLiteManifest {
    override fun namespace() = "zeta"
}

class AlphaManifest : TracerLiteManifest {
    override fun namespace() = "alpha"
}
