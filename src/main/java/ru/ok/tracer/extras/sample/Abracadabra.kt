/*
 * Produces random filler text: a title line with a six-digit number, a blank line, then
 * period-ended runs of ABRACADABRA prefixes, cut to a random length of 2048 to 4095 characters.
 */
package ru.ok.tracer.extras.sample

import kotlin.random.Random

/**
 * Holds the word and each shorter prefix, from eleven letters down to one; it never holds an empty
 * string.
 */
private val ABRACADABRA = buildList {
    var word = "ABRACADABRA"
    while (word.isNotEmpty()) {
        add(word)
        word = word.dropLast(1)
    }
}

fun generateAbracadabra(): String {
    val builder = StringBuilder()
    val textLengthGoal = Random.nextInt(2 * 1024, 4 * 1024)
    builder.appendLine("ABRACADABRA ${Random.nextInt(100_000, 1_000_000)}.")
    builder.appendLine()
    builder.append(ABRACADABRA.random())
    while (builder.length < textLengthGoal) {
        // Each pass adds nine words, because 4 until 13 covers nine values.
        for (i in 4 until 13) {
            builder.append(" ")
            builder.append(ABRACADABRA.random())
        }
        builder.append(".")
    }
    if (builder.length > textLengthGoal) {
        builder.delete(textLengthGoal, builder.length)
        // The cut may fall mid-word, so the last kept character is turned into a period.
        builder.setCharAt(textLengthGoal - 1, '.')
    }
    return builder.toString()
}
