/*
 * Stand-in for the tracer-base module's FileUtils: a delete that fails loudly.
 */
package ru.ok.tracer.base.io

import java.io.File
import java.io.IOException

object FileUtils {

    fun deleteChecked(file: File) {
        if (!file.delete() && file.exists()) throw IOException("Unable to delete $file")
    }
}
