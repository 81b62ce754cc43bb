/*
 * Handles image requests for callers identified by a callbackId: an action sheet, a camera capture
 * through CameraActivity, gallery picking through the Album library, saving a data URL into the
 * DCIM folder, and turning an image file into a base64 JPEG data URL. The camera and gallery paths
 * both pass their file paths to makeResult. makeResult optionally compresses each image and makes
 * a thumbnail on a background thread, reports progress, then sends one success result. Every
 * method reports its outcome only through CallbackManager. save and toDataUrl do their file I/O on
 * a new thread.
 */
package com.sollenia.sdk.helper

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.support.v7.app.AppCompatActivity
import com.blankj.utilcode.util.EncodeUtils
import com.blankj.utilcode.util.FileIOUtils
import com.blankj.utilcode.util.PathUtils
import com.github.salomonbrys.kotson.jsonObject
import com.github.salomonbrys.kotson.set
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.sollenia.sdk.activity.CameraActivity
import com.sollenia.sdk.dialog.PhotoActionSheetDialog
import com.sollenia.sdk.manager.CallbackManager
import com.sollenia.sdk.manager.SandboxManager
import com.sollenia.sdk.other.DataUrl
import com.sollenia.sdk.util.GsonUtil
import com.yanzhenjie.album.Action
import com.yanzhenjie.album.Album
import com.yanzhenjie.album.AlbumFile
import id.zelory.compressor.Compressor
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object AlbumHelper {
    val TAG = AlbumHelper::class.java.simpleName

    /**
     * PhotoActionSheetDialog receives the raw params and callbackId, so the option it leads to
     * decides which result reaches the caller.
     */
    fun picker(activity: AppCompatActivity, params: JsonObject?, callbackId: Int) {
        PhotoActionSheetDialog()
            .initialize(params, callbackId)
            .show(activity.supportFragmentManager, null)
    }

    fun camera(activity: Activity, params: JsonObject?, callbackId: Int) {
        // The boolean "front" param is passed to CameraActivity.
        val front = GsonUtil.getBoolean(params?.get("front"))
        CameraActivity.show(activity, front, CallbackManager.build(object : CallbackManager.Callback {
            override fun onSuccess(data: Any?) {
                // The camera result is treated as a single file path, so the list always has one
                // entry.
                makeResult(activity, listOf(data.toString()), params, callbackId)
            }

            override fun onFailed(code: String, message: String) {
                CallbackManager.fail(callbackId, code, message)
            }
        }))
    }

    fun album(context: Context, params: JsonObject?, callbackId: Int) {
        // A missing, zero or negative count becomes 1; for example count 0 opens the single-choice
        // picker.
        var count = GsonUtil.getInt(params?.get("count"))
        if (count <= 0) {
            count = 1
        }
        // Both branches disable the picker's own camera and reduce the chosen AlbumFiles to paths;
        // only the multiple-choice branch caps the selection at count.
        if (count == 1) {
            Album.image(context)
                .singleChoice()
                .camera(false)
                .onResult(Action<ArrayList<AlbumFile>> { result ->
                    val paths = ArrayList<String>()
                    for (file in result) {
                        paths.add(file.path)
                    }
                    makeResult(context, paths, params, callbackId)
                })
                .onCancel(Action<String> { CallbackManager.cancel(callbackId) })
                .start()
        } else {
            Album.image(context)
                .multipleChoice()
                .selectCount(count)
                .camera(false)
                .onResult(Action<ArrayList<AlbumFile>> { result ->
                    val paths = ArrayList<String>()
                    for (file in result) {
                        paths.add(file.path)
                    }
                    makeResult(context, paths, params, callbackId)
                })
                .onCancel(Action<String> { CallbackManager.cancel(callbackId) })
                .start()
        }

    }

    /**
     * Reads size limits for the main image and thumbnail from params, where 0 means no limit. It
     * normalizes quality, then processes each path in order on a new thread and builds a result
     * holding "failed" and "list".
     */
    private fun makeResult(context: Context, paths: List<String>, params: JsonObject?, callbackId: Int) {
        var maxHeight = GsonUtil.getInt(params?.get("maxHeight"))
        var maxWidth = GsonUtil.getInt(params?.get("maxWidth"))
        var thumbMaxHeight = GsonUtil.getInt(params?.get("thumbMaxHeight"))
        var thumbMaxWidth = GsonUtil.getInt(params?.get("thumbMaxWidth"))
        // Quality may be given as a fraction (0..1) or as a percentage
        var quality = GsonUtil.getDouble(params?.get("quality"), 100.0)
        // Examples: 0.8 becomes 80, 0 or -5 becomes 100 (no recompression), 75 stays 75, 150 is
        // clamped to 100.
        if (quality <= 0) {
            quality = 100.0
        } else if (quality <= 1) {
            quality = quality * 100
        }
        if (quality > 100) {
            quality = 100.0
        }
        Thread(Runnable {
            var failed = 0
            var m = 0
            // "failed" is stored as 0 here and overwritten with the final count after the loop.
            val result = jsonObject(
                "failed" to failed,
                "list" to JsonArray()
            )
            paths.forEach {
                try {
                    val jObj = JsonObject()
                    val file = File(it)
                    // m is the 1-based index of the current path, used only for progress
                    // percentages.
                    m++
                    if (maxWidth > 0 || maxHeight > 0 || quality < 100) {
                        // Progress before compressing image m is (m-1)/size; with 4 paths this
                        // gives 0, 25, 50, 75.
                        CallbackManager.progress(
                            callbackId,
                            (m - 1).times(100.0).div(paths.size).toInt(),
                            "COMPRESSING",
                            "正在压缩图片"
                        )
                        val compressor = Compressor(context)
                        if (maxHeight > 0) {
                            compressor.setMaxHeight(maxHeight)
                        }
                        if (maxWidth > 0) {
                            compressor.setMaxWidth(maxWidth)
                        }
                        if (quality < 100) {
                            compressor.setQuality(quality.toInt())
                        }
                        // The output is always JPEG, written to the sandbox "Compressor" cache dir
                        // under the source's base name with a .jpg extension.
                        val imageFile = compressor
                            .setCompressFormat(Bitmap.CompressFormat.JPEG)
                            .setDestinationDirectoryPath(SandboxManager.getCacheDir("Compressor"))
                            .compressToFile(file, file.nameWithoutExtension + ".jpg")
                        jObj["img"] = "file://" + imageFile.absolutePath
                    } else {
                        jObj["img"] = "file://" + it
                    }
                    if (thumbMaxHeight > 0 || thumbMaxWidth > 0) {
                        // Thumbnail progress sits halfway through each item's share; with 4 paths,
                        // item 1 reports 12 because 0.5*100/4 = 12.5 is truncated.
                        CallbackManager.progress(
                            callbackId,
                            (m - 0.5).times(100.0).div(paths.size).toInt(),
                            "COMPRESSING",
                            "正在生成缩略图"
                        )
                        val compressor = Compressor(context)
                        if (thumbMaxHeight > 0) {
                            compressor.setMaxHeight(thumbMaxHeight)
                        }
                        if (thumbMaxWidth > 0) {
                            compressor.setMaxWidth(thumbMaxWidth)
                        }
                        // Thumbnails use a fixed quality of 90 no matter what quality was
                        // requested.
                        val thumbFile = compressor
                            .setQuality(90)
                            .setCompressFormat(Bitmap.CompressFormat.JPEG)
                            .setDestinationDirectoryPath(SandboxManager.getCacheDir("Compressor"))
                            .compressToFile(file, file.nameWithoutExtension + "_thumb.jpg")
                        jObj["thumb"] = "file://" + thumbFile.absolutePath
                    }
                    // An item is added only after both steps succeed, so "list" holds successes
                    // only and can be shorter than paths.
                    result["list"].asJsonArray.add(jObj)
                } catch (e: Exception) {
                    // Any exception skips only this image, and the loop goes on to the next path.
                    failed++
                }
            }
            result["failed"] = failed
            // Success is reported even if every image failed; callers must check "failed" and the
            // list length.
            CallbackManager.success(callbackId, result)
        }).start()
    }

    fun save(context: Context, dataUrl: String?, callbackId: Int) {
        // Rejects null or empty input before starting a thread.
        if (dataUrl.isNullOrEmpty()) {
            CallbackManager.errParamsInvalid(callbackId, "参数不能为空")
            return
        }
        Thread {
            val parsed = try {
                // A null parse result throws through !! and is reported as an invalid parameter,
                // the same as a parse error.
                DataUrl.parse(dataUrl)!!
            } catch (e: Exception) {
                CallbackManager.errParamsInvalid(callbackId)
                return@Thread
            }
            // The millisecond timestamp gives each save its own file name.
            val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.getDefault()).format(Date())
            // The file extension comes from the parsed data URL's suffix.
            val file = File(PathUtils.getExternalDcimPath(), "/samplehome/" + timeStamp + parsed.suffix)
            if (FileIOUtils.writeFileFromBytesByChannel(file, parsed.data, false)) {
                // The media scanner broadcast makes the new file show up in gallery apps.
                context.sendBroadcast(
                    Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file))
                )
                CallbackManager.success(callbackId)
            } else {
                CallbackManager.fail(callbackId, "FAILURE", "保存失败")
            }
        }.start()
    }

    fun toDataUrl(context: Context, params: JsonObject?, callbackId: Int) {
        val file: File
        var quality: Double
        try {
            val path = GsonUtil.getString(params?.get("path"))
            file = File(path.replace("file://", ""))
            if (!file.exists() || !file.isFile) {
                // Throwing sends a missing or non-file path to the same invalid-params response as
                // a bad parameter.
                throw Exception()
            }
            // Uses the same quality normalization as makeResult.
            quality = GsonUtil.getDouble(params?.get("quality"), 100.0)
            if (quality <= 0) {
                quality = 100.0
            } else if (quality <= 1) {
                quality = quality * 100
            }
            if (quality > 100) {
                quality = 100.0
            }
        } catch (e: Exception) {
            CallbackManager.errParamsInvalid(callbackId)
            return
        }
        Thread(Runnable {
            try {
                val compressor = Compressor(context)
                if (quality < 100) {
                    compressor.setQuality(quality.toInt())
                }
                // Compresses with Compressor's defaults apart from quality; the output is labelled
                // image/jpeg in the data URL.
                val jpeg = compressor.compressToFile(file)
                val dataUrl = String.format(
                    "data:image/jpeg;base64,%s",
                    EncodeUtils.base64Encode2String(FileIOUtils.readFile2BytesByChannel(jpeg.absolutePath))
                )
                CallbackManager.success(callbackId, dataUrl)
            } catch (e: Exception) {
                // Any compression, read or encoding failure is reported as a system error.
                CallbackManager.errSystem(callbackId)
            }
        }).start()
    }

}
