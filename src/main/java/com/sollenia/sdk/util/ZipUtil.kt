/*
 * Extracts a zip archive into a directory on a background thread and reports the outcome through
 * CallbackManager under the caller's callback id. The JSON entry point reads and checks zipPath
 * and dirPath, then expands placeholders in dirPath through SandboxManager. It then calls the
 * path-based overload, which streams each entry to disk after confirming that the entry's
 * canonical path stays under the target directory.
 */
package com.sollenia.sdk.util

import com.google.gson.JsonObject
import com.sollenia.sdk.manager.CallbackManager
import com.sollenia.sdk.manager.SandboxManager
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream

object ZipUtil {

    val TAG = ZipUtil::class.java.simpleName

    fun unzip(params: JsonObject?, callbackId: Int) {
        val zipPath: String
        val dirPath: String
        try {
            // Missing params or empty paths raise an exception whose message is sent as an
            // invalid-parameter error, and nothing is extracted.
            params ?: throw Exception("参数不能为空")
            zipPath = GsonUtil.getString(params["zipPath"])
            if(zipPath.isEmpty()) throw Exception("zipPath不能为空")
            dirPath = GsonUtil.getString(params["dirPath"])
            if(dirPath.isEmpty()) throw Exception("dirPath不能为空")
        } catch (e: Exception) {
            CallbackManager.errParamsInvalid(callbackId, e.message?: ""); return;
        }
        // Only dirPath gets placeholders filled; zipPath is used as given.
        ZipUtil.unzip(zipPath, SandboxManager.fillPlaceHolder(dirPath, params), callbackId)
    }

    /**
     * Returns at once after the empty check, and success or failure arrives later from a new
     * thread.
     */
    fun unzip(zipPath: String, dirPath: String, callbackId: Int) {
        // 参数校验
        if(zipPath.isEmpty() || dirPath.isEmpty()) {
            // 参数错误
            CallbackManager.errParamsInvalid(callbackId); return
        }
        // 解压
        Thread(object: Runnable {
            override fun run() {
                var inputStream: ZipInputStream? = null
                var outputStream: FileOutputStream? = null
                try {
                    inputStream = ZipInputStream(FileInputStream(zipPath))
                    // 条目路径必须位于目标目录内
                    val rootPath = File(dirPath).canonicalPath
                    // Rejects any entry whose canonical path is neither the root nor under the
                    // root plus a separator. With root /data/out, an entry resolving to /data/x
                    // and the sibling /data/outer both throw, which aborts the whole extraction.
                    val checkInside = { target: File ->
                        val targetPath = target.canonicalPath
                        if (targetPath != rootPath && !targetPath.startsWith(rootPath + File.separator)) {
                            throw Exception("Invalid zip entry: " + target.name)
                        }
                    }
                    var zipEntry: ZipEntry? = null
                    while(inputStream.nextEntry.also { zipEntry = it } != null) {
                        val zipName = zipEntry!!.name
                        if (zipEntry!!.isDirectory) {
                            // Directory entry names end in a separator, which is dropped before
                            // the folder is created.
                            val dir = File(dirPath + File.separator + zipName.substring(0, zipName.length - 1))
                            checkInside(dir)
                            dir.mkdirs()
                        } else {
                            val file = File(dirPath + File.separator + zipName)
                            checkInside(file)
                            // Parent folders are created first, and an existing file is
                            // overwritten by the stream below.
                            if (!file.exists()) {
                                file.parentFile.mkdirs()
                                file.createNewFile()
                            }
                            outputStream = FileOutputStream(file)
                            val buff = ByteArray(1024)
                            var len: Int
                            // ZipInputStream reads only the current entry, so this loop ends at
                            // that entry's end.
                            while (inputStream.read(buff).also { len = it } > 0) {
                                outputStream.write(buff, 0, len)
                                outputStream.flush()
                            }
                            outputStream.close()
                        }
                    }
                    // 解压成功
                    CallbackManager.success(callbackId, dirPath)
                } catch (e: Exception) {
                    // 解压错误
                    CallbackManager.errSystem(callbackId, e.message.toString())
                } finally {
                    // Closing both streams here covers an exception thrown partway through an
                    // entry.
                    try { inputStream?.close() } catch (e: Exception) {}
                    try { outputStream?.close() } catch (e: Exception) {}
                }
            }
        }).start();
    }

}
