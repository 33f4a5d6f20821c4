/*
 * Stand-in for the tracer-extras-sample-native module: instead of its JNI code, reads address 0
 * through sun.misc.Unsafe, which kills the process with SIGSEGV.
 */
package ru.ok.tracer.extras.sample

object TracerSampleNative {

    @JvmStatic
    fun nativeDereferenceNull() {
        val unsafeClass = Class.forName("sun.misc.Unsafe")
        val unsafe = unsafeClass.getDeclaredField("theUnsafe").apply { isAccessible = true }.get(null)
        unsafeClass.getMethod("getInt", Long::class.javaPrimitiveType).invoke(unsafe, 0L)
    }
}
