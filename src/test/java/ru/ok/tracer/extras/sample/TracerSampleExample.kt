/*
 * The README's example: does the host app's part under Robolectric. It starts Tracer, opens the
 * sample screen in an activity, prints its rows and buttons, then runs each action named in the
 * system property "ids" (comma-separated), with logcat going to stdout.
 */
package ru.ok.tracer.extras.sample

import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.core.view.children
import androidx.core.view.isVisible
import androidx.fragment.app.FragmentActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper
import ru.ok.tracer.Tracer

@RunWith(RobolectricTestRunner::class)
class TracerSampleExample {

    @Test
    fun run() {
        ShadowLog.stream = System.out
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        Tracer.init(activity.application, "example-app-token", "staging")
        activity.supportFragmentManager.beginTransaction()
            .add(android.R.id.content, TracerSampleFragment.newInstance())
            .commitNow()
        val root = activity.findViewById<ViewGroup>(android.R.id.content)
        root.findViewById<ViewGroup>(R.id.tracer_sample_ids_container).children
            .filter { it.isVisible }
            .forEach { println((it as TextView).text) }
        root.findViewById<ViewGroup>(R.id.tracer_sample_actions_container).children
            .forEach { println("[${it.findViewById<Button>(R.id.tracer_sample_action_button).text}]") }

        val ids = System.getProperty("ids").orEmpty().split(',').map(String::trim).filter(String::isNotEmpty)
        for (id in ids) {
            println("> $id")
            TracerSampleManager.executeById(activity, id)
            // Lets posted work (profiler commits, disk usage) run, as the app's main loop would.
            Thread.sleep(1500)
            ShadowLooper.idleMainLooper(5, java.util.concurrent.TimeUnit.SECONDS)
        }
    }
}
