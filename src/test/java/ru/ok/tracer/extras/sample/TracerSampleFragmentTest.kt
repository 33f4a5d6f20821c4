/*
 * Drives TracerSampleFragment inside a Robolectric FragmentActivity. open() adds the fragment with
 * commitNow, so its view exists as soon as the call returns. Tests then read the info rows and the
 * generated action buttons. row() gives null for a hidden row, so "hidden" is asserted as null.
 * The mapping test changes package metadata, Tracer's stored session and the context class loader
 * before open(), because the fragment has to pick them up by the time open() returns.
 */
package ru.ok.tracer.extras.sample

import android.content.ClipboardManager
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.core.view.children
import androidx.core.view.isVisible
import androidx.fragment.app.FragmentActivity
import java.util.Collections
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import ru.ok.tracer.Tracer
import ru.ok.tracer.base.deviceid.DeviceIdUtils

@RunWith(RobolectricTestRunner::class)
class TracerSampleFragmentTest {

    private lateinit var activity: FragmentActivity

    @Before
    fun setUp() {
        activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        // The rows show Tracer's token and environment, so init has to come before open().
        Tracer.init(activity, "token-1", "staging")
    }

    private fun open(): View {
        val fragment = TracerSampleFragment.newInstance()
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        return fragment.requireView()
    }

    /**
     * Gives null when the row is not visible, otherwise its text as a String.
     */
    private fun View.row(id: Int) = findViewById<TextView>(id).takeIf { it.isVisible }?.text?.toString()

    /**
     * Each child of the actions container holds one button with the shared action-button id.
     */
    private fun View.buttons() = findViewById<ViewGroup>(R.id.tracer_sample_actions_container).children
        .map { it.findViewById<Button>(R.id.tracer_sample_action_button) }.toList()

    @Test
    fun showsAButtonPerActionAndTheRows() {
        val view = open()
        // Only the first 21 buttons are compared: TracerSampleManager is process-wide, so actions
        // added with add() in other tests may follow them.
        assertEquals(
            listOf(
                "\uD83D\uDC80 Disable", "Crash", "Allocate \u221E", "Segfault", "Block Main", "Report Fatal",
                "Report Non-Fatal", "Report Debug", "Run Sampled Trace", "Run Systrace", "Run Disk Usage",
                "Collect Heap Dump", "Sample Text", "OT Log", "OT Meter", "OT Collect Toggle", "OT Start",
                "OT Event", "OT Report", "OT End", "Drop",
            ),
            view.buttons().take(21).map { it.text.toString() },
        )
        assertEquals("App: token-1", view.row(R.id.tracer_sample_app_token))
        // The package declares no BUILD_UUID meta-data here, so the mapping row is hidden.
        assertNull(view.row(R.id.tracer_sample_build_uuid))
        assertEquals("Device: ${DeviceIdUtils.getDeviceId(activity)}", view.row(R.id.tracer_sample_device_id))
        assertEquals("Environment: staging", view.row(R.id.tracer_sample_environment))
        // Fresh preferences hold no stored status, so the previous session is null and is printed
        // as such.
        assertEquals("Last session: null", view.row(R.id.tracer_sample_prev_session))
        // AlphaManifest and ZetaManifest come in through META-INF/services out of order. The row
        // lists them sorted by namespace, one per line.
        assertEquals("Lib: alpha\nLib: zeta", view.row(R.id.tracer_sample_lib))
    }

    @Test
    fun showsMappingAndLastSessionAndHidesLibWhenNone() {
        // Puts the BUILD_UUID entry into the package's meta-data, where BuildUuidUtils reads it.
        shadowOf(activity.packageManager).getInternalMutablePackageInfo(activity.packageName)
            .applicationInfo!!.metaData = Bundle().apply { putString("ru.ok.tracer.BUILD_UUID", "uuid-42") }
        // The fatal report stores FATAL as this launch's highest severity.
        TracerSampleManager.executeById(activity, "fatal")
        // Calls the handler that Tracer.init installed directly, which marks the launch crashed in
        // preferences without an exception ever leaving the test thread.
        Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), RuntimeException())
        // Re-init reads the crashed status and FATAL as the previous launch. A null environment
        // hides the environment row.
        Tracer.init(activity, "token-1", null)
        val loader = Thread.currentThread().contextClassLoader
        // This loader hides every META-INF/services resource, so no lite manifests are found and
        // the lib row hides.
        Thread.currentThread().contextClassLoader = object : ClassLoader(loader) {
            override fun getResources(name: String) =
                if (name.startsWith("META-INF/services/")) Collections.emptyEnumeration() else super.getResources(name)
        }
        // The loader is restored in finally, so later tests find the manifests again.
        val view = try { open() } finally { Thread.currentThread().contextClassLoader = loader }
        assertEquals("Mapping: uuid-42", view.row(R.id.tracer_sample_build_uuid))
        assertNull(view.row(R.id.tracer_sample_environment))
        assertEquals("Last session: crashed (max = FATAL)", view.row(R.id.tracer_sample_prev_session))
        assertNull(view.row(R.id.tracer_sample_lib))
    }

    @Test
    fun tapOnIdsCopiesTheirText() {
        val ids = open().findViewById<ViewGroup>(R.id.tracer_sample_ids_container)
        // Clicking the container copies all of its children's text joined with no separator,
        // hidden rows included, as the assertion builds it.
        ids.performClick()
        val clip = activity.getSystemService(ClipboardManager::class.java).primaryClip!!
        assertEquals(ids.children.joinToString("") { (it as TextView).text }, clip.getItemAt(0).text.toString())
        assertEquals("Copied to clipboard", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun addedActionsGetAButtonAndTheOneWithAnIdRunsById() {
        val calls = mutableListOf<Any>()
        // A label-only action runs from its button alone. The next add also gives an id, so
        // executeById can find it.
        TracerSampleManager.add("Custom") { calls += "label" }
        TracerSampleManager.add("custom", "Custom by id") { calls += it }
        val buttons = open().buttons()
        buttons.first { it.text == "Custom" }.performClick()
        buttons.first { it.text == "Custom by id" }.performClick()
        TracerSampleManager.executeById(activity, "custom")
        // The label click records "label". The id button's click and executeById each pass the
        // activity as the context.
        assertEquals(listOf("label", activity, activity), calls)
    }
}
