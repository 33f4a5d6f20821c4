/*
 * Stand-in for the tracer-commons module's Tracer: keeps the application context, the app token and
 * environment, and the state of each launch in the app's SharedPreferences. What the real module
 * would send to the tracer server is written as one logcat line under the tag "Tracer" instead.
 */
package ru.ok.tracer

import android.content.Context
import android.content.SharedPreferences
import android.util.Log

object Tracer {

    class ApplicationInfo(val environment: String?)

    class SessionState(val status: String, val maxSeverity: Severity?)

    class DropManager {
        fun drop(tag: String, reason: String) {
            record("drop tag=$tag reason=$reason thread=${Thread.currentThread().name}")
        }
    }

    private const val TAG = "Tracer"
    private const val KEY_STATUS = "status"
    private const val KEY_MAX_SEVERITY = "max_severity"
    private const val STATUS_FINISHED = "finished"
    private const val STATUS_CRASHED = "crashed"

    internal lateinit var context: Context
        private set

    lateinit var appToken: String
        private set

    private lateinit var applicationInfo: ApplicationInfo
    private var prevLaunchSessionState: SessionState? = null
    private var maxSeverity: Severity? = null
    private var handlerSet = false

    @Volatile
    internal var isDisabled = false
        private set

    val dropManager = DropManager()

    fun init(context: Context, appToken: String, environment: String?) {
        this.context = context.applicationContext
        this.appToken = appToken
        applicationInfo = ApplicationInfo(environment)
        isDisabled = false
        maxSeverity = null
        val prefs = prefs()
        prevLaunchSessionState = prefs.getString(KEY_STATUS, null)?.let { status ->
            SessionState(status, prefs.getString(KEY_MAX_SEVERITY, null)?.let(Severity::valueOf))
        }
        // Unless an uncaught exception marks it crashed, this launch reads as finished next time.
        prefs.edit().putString(KEY_STATUS, STATUS_FINISHED).remove(KEY_MAX_SEVERITY).commit()
        if (!handlerSet) {
            handlerSet = true
            val previous = Thread.getDefaultUncaughtExceptionHandler()
            Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
                prefs().edit().putString(KEY_STATUS, STATUS_CRASHED).commit()
                previous?.uncaughtException(thread, throwable)
            }
        }
    }

    fun getApplicationInfo(): ApplicationInfo = applicationInfo

    fun getPrevLaunchSessionState(): SessionState? = prevLaunchSessionState

    fun disable() {
        isDisabled = true
    }

    /** Raises this launch's highest reported severity, kept for the next launch. */
    internal fun raiseSeverity(severity: Severity) {
        val max = maxOf(severity, maxSeverity ?: severity)
        maxSeverity = max
        prefs().edit().putString(KEY_MAX_SEVERITY, max.name).commit()
    }

    /** Writes what the tracer server would get; nothing after disable(). */
    internal fun record(message: String) {
        if (!isDisabled) Log.i(TAG, message)
    }

    private fun prefs(): SharedPreferences = context.getSharedPreferences("tracer", Context.MODE_PRIVATE)
}
