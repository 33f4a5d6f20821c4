/*
 * Helpers for styled text: a builder that freezes into an immutable SpannedString, and an append
 * that styles only the new text.
 */
@file:JvmName("TracerSampleFragmentKt")

package ru.ok.tracer.extras.sample

import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.SpannedString

inline fun buildSpannedString(block: SpannableStringBuilder.() -> Unit): SpannedString =
    SpannableStringBuilder().apply(block).let(::SpannedString)

fun SpannableStringBuilder.appendSpanned(text: CharSequence?, vararg spans: Any)
{
    val start = length
    // A null text is written as the word null.
    append(text ?: "null")
    for (i in 0 until spans.size)
        setSpan(spans[i], start, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
}
