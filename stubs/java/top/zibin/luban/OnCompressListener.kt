// A small replacement for Luban's OnCompressListener, written for this project.
package top.zibin.luban

import java.io.File

/** Told on the main thread: once when the run starts, then once per image. */
interface OnCompressListener {
    fun onStart()
    fun onSuccess(file: File?)
    fun onError(e: Throwable?)
}
