/*
 * Helpers for string logging, shown only when AppConfig.LOG is set, and for writing a Bitmap to a
 * JPEG file, where failures are swallowed and the bitmap is returned for chaining.
 */
package com.ralsario.mobile

import android.graphics.Bitmap
import android.util.Log
import java.io.File
import java.io.FileOutputStream

fun String.e(tag: String = "applog") {
    if (AppConfig.LOG) {
        Log.e(tag, this)
    }
}

fun Bitmap.save(path: String): Bitmap {
    try {
        val file = File(path)
        val out = FileOutputStream(file)
        out.use {
            compress(Bitmap.CompressFormat.JPEG, 100, out)
            out.flush()
        }
    } catch (e: Exception) {
        e.printStackTrace()
    }
    return this
}

fun e(msg: String) {
    msg.e()
}
