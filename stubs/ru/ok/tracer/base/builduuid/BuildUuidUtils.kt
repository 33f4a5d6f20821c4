/*
 * Stand-in for the tracer-base module's BuildUuidUtils: reads the mapping (build) id that the host
 * app declares in its manifest as <meta-data android:name="ru.ok.tracer.BUILD_UUID" .../>.
 */
package ru.ok.tracer.base.builduuid

import android.content.Context
import android.content.pm.PackageManager

object BuildUuidUtils {

    private const val META_DATA_NAME = "ru.ok.tracer.BUILD_UUID"

    fun getBuildUuid(context: Context): String? =
        context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
            .metaData?.getString(META_DATA_NAME)
}
