/*
 * Reads the stream to its end into one byte array, 1024 bytes at a time. The stream is left open.
 */
package com.ixsaren.android.utils

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream

@Throws(IOException::class)
fun InputStream.readFully(): ByteArray {
    val buffer = ByteArrayOutputStream()
    val data = ByteArray(1024)

    while (true) {
        val count = read(data)
        if (count == -1) break
        buffer.write(data, 0, count)
    }

    return buffer.toByteArray()
}
