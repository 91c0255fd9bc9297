// Stand-in for the version-check library com.allenliu.versionchecklib (not served): its builders and UIData.
package com.allenliu.versionchecklib.v2.builder

import android.app.AlertDialog
import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.allenliu.versionchecklib.v2.callback.ForceUpdateListener
import com.allenliu.versionchecklib.v2.callback.RequestVersionListener
import java.io.File
import java.net.URL
import kotlin.concurrent.thread

class UIData {
    companion object {
        @JvmStatic
        fun create() = UIData()
    }

    @JvmField var title: String? = null
    @JvmField var content: String? = null
    @JvmField var downloadUrl: String? = null

    fun setTitle(title: String?) = apply { this.title = title }
    fun setContent(content: String?) = apply { this.content = content }
    fun setDownloadUrl(downloadUrl: String?) = apply { this.downloadUrl = downloadUrl }
}

class RequestVersionBuilder {
    private var requestUrl: String? = null

    fun setRequestUrl(url: String) = apply { requestUrl = url }

    fun request(listener: RequestVersionListener) = DownloadBuilder(requestUrl, listener, null)
}

class DownloadBuilder(
    private val requestUrl: String?,
    private val listener: RequestVersionListener?,
    private var uiData: UIData?
) {
    private var forceUpdateListener: ForceUpdateListener? = null

    fun setForceUpdateListener(listener: ForceUpdateListener) = apply { forceUpdateListener = listener }

    fun executeMission(context: Context) {
        if (requestUrl == null) {
            show(context)
            return
        }
        val main = Handler(Looper.getMainLooper())
        thread {
            try {
                val result = URL(requestUrl).readText()
                main.post {
                    uiData = listener!!.onRequestVersionSuccess(this, result)
                    if (uiData != null) show(context)
                }
            } catch (e: Exception) {
                main.post { listener!!.onRequestVersionFailure(e.message) }
            }
        }
    }

    private fun show(context: Context) {
        val data = uiData!!
        val builder = AlertDialog.Builder(context)
            .setTitle(data.title)
            .setMessage(data.content)
            .setPositiveButton("立即下载") { _, _ -> download(context, data.downloadUrl!!) }
        if (forceUpdateListener == null) {
            builder.setNegativeButton("取消", null)
        } else {
            builder.setCancelable(false)
        }
        builder.show()
    }

    /**
     * The file is only saved to the external cache directory and logged, with no install step,
     * unlike the real library, which installs the downloaded APK.
     */
    private fun download(context: Context, url: String) {
        thread {
            try {
                val file = File(context.externalCacheDir, Uri.parse(url).lastPathSegment ?: "update.apk")
                URL(url).openStream().use { input -> file.outputStream().use { input.copyTo(it) } }
                Log.i("versionchecker", "downloaded ${file.absolutePath}")
            } catch (e: Exception) {
                Log.e("versionchecker", "download failed: $e")
            }
        }
    }
}
