/*
 * Shows a sample Tracer screen: one button per executable action from TracerSampleManager, plus
 * rows for the app token, build mapping id, device id, environment, previous session state and
 * found library manifests. The theme id given to newInstance is kept in the arguments and read in
 * onGetLayoutInflater, so every view inflated through the fragment's inflater, action buttons
 * included, gets that theme. onViewCreated fills each row once, and most lookups that may fail are
 * wrapped so a missing value either hides its row or shows a placeholder.
 */
package ru.ok.tracer.extras.sample

import android.content.ClipData
import android.content.ClipboardManager
import android.graphics.Typeface
import android.os.Bundle
import android.text.style.StyleSpan
import android.text.style.TypefaceSpan
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.annotation.StyleRes
import androidx.core.content.ContextCompat
import androidx.core.view.children
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import ru.ok.tracer.Tracer
import ru.ok.tracer.base.builduuid.BuildUuidUtils
import ru.ok.tracer.base.deviceid.DeviceIdUtils
import ru.ok.tracer.base.manifest.TracerLiteManifestUtils
import ru.ok.tracer.manifest.TracerLiteManifest

class TracerSampleFragment: Fragment() {

    override fun onGetLayoutInflater(savedInstanceState: Bundle?): LayoutInflater {
        val inflater = super.onGetLayoutInflater(savedInstanceState)
        // requireArguments throws if the fragment was created without arguments, so create it
        // through newInstance; a stored 0 means no theme override.
        val themeResId = requireArguments().getInt(ARG_THEME_ID, 0)
        return if (themeResId == 0) {
            inflater
        } else {
            inflater.cloneInContext(ContextThemeWrapper(inflater.context, themeResId))
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.tracer_sample_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // actions
        val actionsContainer = view.findViewById<ViewGroup>(R.id.tracer_sample_actions_container)
        for (action in TracerSampleManager.actions) {
            // Only ExecutableAction entries get a button; any other action kind is skipped.
            if (action !is TracerSampleManager.ExecutableAction) continue
            // The fragment's layoutInflater comes from onGetLayoutInflater, so the button uses the
            // themed context.
            val actionView = layoutInflater.inflate(R.layout.tracer_sample_action_button, actionsContainer, false)
            actionView.findViewById<Button>(R.id.tracer_sample_action_button).apply {
                text = action.label
                setOnClickListener {
                    // The callback runs at click time and receives the hosting activity.
                    action.callback.invoke(requireActivity())
                }
            }
            actionsContainer.addView(actionView)
        }

        // ids
        val idsContainer = view.findViewById<ViewGroup>(R.id.tracer_sample_ids_container)
        // A click joins the text of every child of the container, visible or hidden, with no
        // separator, and puts it on the clipboard.
        idsContainer.setOnClickListener { v ->
            val text = (v as ViewGroup).children.fold(StringBuilder()) { acc, current -> (current as TextView)
                .let { acc.append(it.text.toString()) } }
                .toString()
            val clip = ClipData.newPlainText("Tracer ids", text)
            // The ?. call skips the copy when no ClipboardManager is returned.
            ContextCompat.getSystemService(requireActivity(), ClipboardManager::class.java)?.setPrimaryClip(clip)
            Toast.makeText(requireActivity(), "Copied to clipboard", Toast.LENGTH_SHORT).show()
        }
        // Any failure while reading the token becomes null, which is shown as N/A.
        val tracerToken = runCatching { Tracer.appToken }.getOrNull()
        view.findViewById<TextView>(R.id.tracer_sample_app_token).text = buildSpannedString {
            append("App: ")
            appendSpanned(
                tracerToken ?: "N/A",
                TypefaceSpan("monospace"), StyleSpan(Typeface.BOLD)
            )
        }
        val buildUuid = runCatching { BuildUuidUtils.getBuildUuid(requireContext()) }.getOrNull()
        view.findViewById<TextView>(R.id.tracer_sample_build_uuid).apply {
            // The row is hidden when the mapping id can't be read, since appendSpanned would
            // otherwise write the text null.
            isVisible = buildUuid != null
            text = buildSpannedString {
                append("Mapping: ")
                appendSpanned(
                    buildUuid,
                    TypefaceSpan("monospace"), StyleSpan(Typeface.BOLD)
                )
            }
        }
        view.findViewById<TextView>(R.id.tracer_sample_device_id).text = buildSpannedString {
            append("Device: ")
            // Unlike the other lookups, this call is not wrapped, so a failure here propagates out
            // of onViewCreated.
            appendSpanned(
                DeviceIdUtils.getDeviceId(requireContext()),
                TypefaceSpan("monospace"), StyleSpan(Typeface.BOLD)
            )
        }

        // environment name
        val env = try {
            // Only these two exception kinds are caught; a null result hides the environment row.
            Tracer.getApplicationInfo().environment
        }  catch (_: UninitializedPropertyAccessException) {
            null
        } catch (_: NoClassDefFoundError) {
            null
        }
        view.findViewById<TextView>(R.id.tracer_sample_environment).apply {
            text = buildSpannedString {
                append("Environment: ")
                appendSpanned(
                    env,
                    TypefaceSpan("monospace"), StyleSpan(Typeface.BOLD)
                )
            }
            isVisible = env != null
        }

        // previous launch session state
        val prev = runCatching {
                // A null state makes the StringBuilder write null, while a thrown error makes prev
                // null. For example, a status with maxSeverity set renders as the status followed
                // by " (max = " and the severity.
                val prevStatus = Tracer.getPrevLaunchSessionState()
                StringBuilder().apply {
                    append(prevStatus?.status)
                    if (prevStatus?.maxSeverity != null) {
                        append(" (max = ${prevStatus.maxSeverity})")
                    }
                }.toString()
        }.getOrNull()
        view.findViewById<TextView>(R.id.tracer_sample_prev_session).text = buildSpannedString {
            append("Last session: ")
            appendSpanned(
                prev,
                TypefaceSpan("monospace"), StyleSpan(Typeface.BOLD)
            )
        }

        val libManifests = TracerLiteManifestUtils.findTracerLiteManifests()
            .sortedBy(TracerLiteManifest::namespace)
        view.findViewById<TextView>(R.id.tracer_sample_lib).apply {
            text = buildSpannedString {
                libManifests.forEach { manifest ->
                    if (isNotEmpty()) {
                        append("\n")
                    }
                    append("Lib: ")
                    appendSpanned(
                        manifest.namespace(),
                        TypefaceSpan("monospace"),
                        StyleSpan(Typeface.BOLD)
                    )
                }
            }
            // The whole row is hidden when no manifest is found.
            isVisible = libManifests.isNotEmpty()
        }
    }

    companion object {

        private const val ARG_THEME_ID = "theme_id"

        @JvmStatic
        fun newInstance(@StyleRes themeResId: Int = R.style.Theme_TracerSample) =
            TracerSampleFragment().apply {
                arguments = Bundle().apply { putInt(ARG_THEME_ID, themeResId) }
            }
    }
}
