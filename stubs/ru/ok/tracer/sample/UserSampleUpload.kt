/*
 * Stand-in for the tracer-user-sample module's UserSampleUpload: reads the sample file and records
 * what the upload would carry as a "Tracer" logcat line.
 */
package ru.ok.tracer.sample

import java.io.File
import ru.ok.tracer.Tracer

object UserSampleUpload {

    fun sample(file: File, tag: String, originalSize: Long, patchSize: Long) {
        val bytes = file.readBytes()
        Tracer.record(
            "user_sample tag=$tag file=${file.name} bytes=${bytes.size} " +
                "original_size=$originalSize patch_size=$patchSize"
        )
    }
}
