/*
 * Runs the app's start against a Backend on the port that AppConfig.SERVER_URL names, so the
 * config and version answers come from it. All tests share the backend and restart it on the same
 * port to offer another version or upgrade type. After each test it goes back to 1.2.0 with type
 * 2. The version API strips the dots, so 1.2.0 becomes 120, and it marks an upgrade when that is
 * greater than the version query.
 */
package com.ralsario.mobile

import android.app.AlertDialog
import android.webkit.WebView
import backend.Backend
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.nio.file.Files
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

/** The app's start with the backend stand-in, as the README's start command runs it. */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    companion object {
        private val files = Files.createTempDirectory("backend")
        private lateinit var backend: HttpServer

        @BeforeClass
        @JvmStatic
        fun startBackend() {
            // Three bytes under the name that the backend's download_url gives for 1.2.0, so a
            // finished download has length 3.
            Files.write(files.resolve("ralsario-1.2.0.apk"), byteArrayOf(1, 2, 3))
            backend = Backend.start(8090, "1.2.0", files, 2)
        }

        @AfterClass
        @JvmStatic
        fun stopBackend() = backend.stop(0)

        /**
         * Stopping first frees the fixed port for the new server.
         */
        fun restartBackend(latest: String, upgradeType: Int = 2) {
            backend.stop(0)
            backend = Backend.start(8090, latest, files, upgradeType)
        }
    }

    @After
    fun offerTheNewerVersionAgain() = restartBackend("1.2.0")

    @Test
    fun startFetchesTheConfigAndShowsANewerVersion() = Robolectric.buildActivity(MainActivity::class.java).setup().use {
        val activity = it.get()
        val webView = activity.findViewById<WebView>(R.id.webView)
        println("WebView loaded " + shadowOf(webView).lastLoadedUrl)
        // App.onCreate has stored the application as App.instance.
        assertSame(activity.application, App.instance)
        // The page reaches the activity under the name meiya.
        assertSame(activity, shadowOf(webView).getJavascriptInterface("meiya"))
        assertEquals("file:///android_asset/index.html", shadowOf(webView).lastLoadedUrl)

        waitUntil { ShadowAlertDialog.getLatestAlertDialog() != null }
        // The backend builds each URL from the request's Host header, so ApiUrl and BASE_URL are
        // the address the app asked.
        assertEquals("http://localhost:8090", App.bean.ApiUrl)
        assertEquals("http://localhost:8090", AppConfig.BASE_URL)
        val dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog())
        // A newer version brings the dialog, titled V plus the version, with upgrade_point as its
        // message.
        assertEquals("V 1.2.0", dialog.title)
        assertEquals("升级到 1.2.0", dialog.message)
    }

    @Test
    fun checkVersionWithoutANewerVersionToasts() = Robolectric.buildActivity(MainActivity::class.java).setup().use {
        // Waits for the config, so that the version check goes to this backend.
        waitUntil { App.bean.ApiUrl == "http://localhost:8090" }
        // If the app's version query is 116, then 116 > 116 fails, so the answer has
        // is_need_upgrade 0 and the expected toast text as upgrade_point.
        restartBackend("1.1.6")
        it.get().checkVersion()
        waitUntil { ShadowToast.getTextOfLatestToast() == "已是最新版本" }
    }

    @Test
    fun aForcedUpdateCannotBeDismissed() = Robolectric.buildActivity(MainActivity::class.java).setup().use {
        waitUntil { ShadowAlertDialog.getLatestAlertDialog() != null }
        val offered = ShadowAlertDialog.getLatestAlertDialog()
        // Upgrade type 3 is expected to give a dialog that cannot be dismissed, unlike type 2.
        restartBackend("1.2.0", 3)
        it.get().checkVersion()
        waitUntil { ShadowAlertDialog.getLatestAlertDialog() != offered }
        assertFalse(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).isCancelable)
        assertTrue(shadowOf(offered).isCancelable)
    }

    @Test
    fun updateAppShowsTheDialogAndDownloads() = Robolectric.buildActivity(MainActivity::class.java).setup().use {
        val activity = it.get()
        // An empty payload shows no dialog.
        activity.updateApp("")
        assertNull(ShadowAlertDialog.getLatestAlertDialog())

        activity.updateApp("{\"download_url\":\"http://localhost:8090/files/ralsario-1.2.0.apk\"," +
                "\"upgrade_point\":\"修复\",\"latest_version_code\":\"1.2.0\"}")
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("修复", shadowOf(dialog).message)
        // Confirming downloads download_url into the external cache.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        val apk = File(activity.externalCacheDir, "ralsario-1.2.0.apk")
        waitUntil { apk.length() == 3L }
    }
}
