/*
 * Reads whole files from assets or the file system into memory, and deletes single files. Reads
 * take their length from available() and refuse anything over 10 MiB (10485760 bytes). They return
 * null on any exception and close the stream in finally.
 */
package com.sollenia.sdk.util

import android.content.Context
import java.io.File
import java.io.FileInputStream
import java.io.InputStream

object FileUtil {

    /* 从Assets目录下加载文件 文件大小小于10M */
    fun loadFromAssets(context: Context, path: String): ByteArray? {
        var inputStream: InputStream? = null
        try {
            inputStream = context.resources.assets.open(path)
            val len = inputStream.available()
            // Lengths up to exactly 10485760 pass, and one byte more returns null.
            if(len > 10 * 1024 * 1024) return null // 10M
            val buff = ByteArray(len)
            inputStream.read(buff)
            return buff
        } catch (e: Exception) { } finally {
            try { inputStream?.close() } catch (e: Exception) { }
        }
        return null
    }

    /**
     * Decodes as UTF-8, and gives null when the underlying load fails.
     */
    fun loadFromAssetsAsString(context: Context, path: String) =
        loadFromAssets(context, path)?.toString(Charsets.UTF_8)

    fun load(path: String) = FileUtil.load(File(path))

    fun load(file: File): ByteArray? {
        var inputStream: FileInputStream? = null
        try {
            inputStream = FileInputStream(file);
            val len = inputStream.available();
            if(len > 10 * 1024 * 1024) return null // 10M
            val buff = ByteArray(len)
            inputStream.read(buff);
            return buff;
        } catch (e: Exception) { } finally {
            try { inputStream?.close() } catch (e: Exception) { }
        }
        return null
    }

    fun del(path: String) = FileUtil.del(File(path))

    /**
     * Only existing regular files are deleted; directories and missing paths return false.
     */
    fun del(file: File): Boolean {
        if(!file.exists()) return false
        if(file.isFile) return file.delete()
        return false
    }

}
