/*
 * Stand-in for the tracer-base module's DeviceIdUtils: a random UUID made on the first call and
 * kept in the app's SharedPreferences, so every later call gives the same id.
 */
package ru.ok.tracer.base.deviceid

import android.content.Context
import java.util.UUID

object DeviceIdUtils {

    private const val KEY_DEVICE_ID = "device_id"

    fun getDeviceId(context: Context): String {
        val prefs = context.getSharedPreferences("tracer_device", Context.MODE_PRIVATE)
        return prefs.getString(KEY_DEVICE_ID, null)
            ?: UUID.randomUUID().toString().also { prefs.edit().putString(KEY_DEVICE_ID, it).apply() }
    }
}
