/*
 * Calls MainActivity's bridge methods directly, as the page would, and checks what each leaves
 * behind: loaded javascript: URLs, started intents, toasts, files and log lines. Each test calls
 * start(), which prepares storage and sample files, builds the activity and clears the permission
 * request and the loading dialog. stop() then shuts the file server and the activity. Here the
 * backend serves only files, on a free port, so the config request to AppConfig.SERVER_URL finds
 * nothing. Background work is awaited with waitUntil, which also runs the main looper.
 */
package com.ralsario.mobile

import android.Manifest
import android.content.ComponentName
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Environment
import android.view.View
import android.webkit.WebSettings
import backend.Backend
import com.blankj.utilcode.util.UtilsFileProvider
import com.liulishuo.filedownloader.services.FileDownloadService
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.awt.image.BufferedImage
import java.nio.file.Files
import javax.imageio.ImageIO
import kotlinx.android.synthetic.main.activity_main.*
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

/** The page's bridge jobs on a running MainActivity, with the backend down and images on a local server. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class BridgeTest {
    /**
     * The temp folder that the server's /files/ path serves; start() writes a.png and a.txt into
     * it.
     */
    private val files = Files.createTempDirectory("files")
    /**
     * Port 0 lets the system pick a free port, so the fixed config port stays unanswered; the
     * version and upgrade type matter only to the version API.
     */
    private val server = Backend.start(0, "1.1.6", files, 2)
    /**
     * The URL of the 4 by 4 PNG; tests swap the file name to reach a.txt, a missing file or f.txt.
     */
    private val image = "http://localhost:${server.address.port}/files/a.png"
    private lateinit var controller: ActivityController<MainActivity>

    /**
     * The optional intent lets a test start the activity from a deep link.
     */
    private fun start(intent: Intent? = null): MainActivity {
        // Android creates the manifest's providers at the process start, Robolectric on first use
        Robolectric.buildContentProvider(UtilsFileProvider::class.java).create()
        // Marks external storage as mounted, so the external cache and storage directories that
        // the share and download tests check are available.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        // A real PNG for the image tests, and a.txt, which the server answers with status 200 but
        // which is no image.
        ImageIO.write(BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", files.resolve("a.png").toFile())
        Files.writeString(files.resolve("a.txt"), "no image")
        controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        shadowOf(controller.get()).nextStartedActivity // the permission request
        val webView = controller.get().webView // the page loads, which ends the loading dialog
        shadowOf(webView).webViewClient.onPageFinished(webView, webView.url)
        return controller.get()
    }

    /**
     * Polls because the bridge starts activities from background work. The intent is kept from
     * inside the condition, since each read of nextStartedActivity removes it from the queue.
     */
    private fun MainActivity.nextStarted(): Intent {
        var intent: Intent? = null
        waitUntil { shadowOf(this).nextStartedActivity.also { intent = it } != null }
        return intent!!
    }

    /**
     * The last URL loaded, which includes the javascript: URLs by which the activity answers the
     * page.
     */
    private fun MainActivity.loaded() = shadowOf(webView).lastLoadedUrl

    @After
    fun stop() {
        server.stop(0)
        controller.close()
    }

    @Test
    fun startWithTheBackendDownKeepsTheDefaults() {
        // With nothing on the config port, the request fails and logs 异常 under applog, while the
        // bean keeps the defaults checked below.
        start()
        waitUntil { ShadowLog.getLogsForTag("applog").any { it.msg == "异常" } }
        assertEquals("https://api.example", App.bean.ApiUrl)
        assertEquals("https://link.shop.example/sucessA.html", App.bean.paySuccessUrl)

        // A server on the config port that answers 200 with no body (length -1), to check that an
        // empty answer also keeps the defaults and is logged a second time.
        val empty = HttpServer.create(InetSocketAddress("localhost", 8090), 0)
        empty.createContext("/config") { it.sendResponseHeaders(200, -1); it.close() }
        empty.start()
        try {
            // Runs the config request again by hand, since App.onCreate already ran it once.
            StartUtil.requestUrl()
            waitUntil { ShadowLog.getLogsForTag("applog").count { it.msg == "异常" } == 2 }
        } finally {
            empty.stop(0)
        }
        assertEquals("https://api.example", App.bean.ApiUrl)
    }

    @Test
    fun shareTaskSharesTheImageToWechatAndQQ() {
        val activity = start()
        // A null payload returns this message instead of success.
        assertEquals("data数据为空", activity.shareTask(null))
        // Registers MediaProvider under MediaStore's media authority, so the app's album inserts
        // land in temp files.
        Robolectric.setupContentProvider(MediaProvider::class.java, "media")
        // Types 1 and 2 should each open a different WeChat screen, carrying the content as the
        // Kdescription extra.
        for ((type, screen) in listOf(1 to "ShareImgUI", 2 to "ShareToTimeLineUI")) {
            assertEquals("success", activity.shareTask("{\"imgUrl\":\"$image\",\"type\":$type,\"content\":\"hi\"}"))
            val intent = activity.nextStarted()
            assertEquals("com.tencent.mm.ui.tools.$screen", intent.component!!.className)
            assertEquals("hi", intent.getStringExtra("Kdescription"))
            waitUntil { activity.fragmentManager.findFragmentByTag("0") == null } // the loading dialog ends
        }
        // Each of the two shares leaves one .jpg in the external cache.
        assertEquals(2, activity.externalCacheDir!!.list()!!.count { it.endsWith(".jpg") })

        // Makes the package manager report the mobileqq package as installed before the type 3
        // share.
        shadowOf(activity.packageManager).installPackage(
            android.content.pm.PackageInfo().apply { packageName = "com.tencent.mobileqq" })
        activity.shareTask("{\"imgUrl\":\"$image\",\"type\":3,\"content\":\"hi\"}")
        // Type 3 opens a chooser whose wrapped intent names the package's JumpActivity.
        val chosen = activity.nextStarted().getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("com.tencent.mobileqq.activity.JumpActivity", chosen.component!!.className)
    }

    @Test
    fun savaImgSavesToTheAlbum() {
        val activity = start()
        Robolectric.setupContentProvider(MediaProvider::class.java, "media")
        // An empty URL shows no toast: after the a.txt case the count is 1.
        activity.savaImg("")
        // The text file downloads with status 200 but is no image, so saving fails.
        activity.savaImg(image.replace("a.png", "a.txt"))
        waitUntil { ShadowToast.getTextOfLatestToast() == "保存失败" }
        assertEquals(1, ShadowToast.shownToastCount())
        // The backend answers 404 for a missing file. The second failure toast is awaited by count
        // because its text equals the first.
        activity.savaImg(image.replace("a.png", "missing.png"))
        waitUntil { ShadowToast.shownToastCount() == 2 }
        assertEquals("保存失败", ShadowToast.getTextOfLatestToast())
        activity.savaImg(image)
        // The success text is followed by more text, so only the prefix is checked.
        waitUntil { ShadowToast.getTextOfLatestToast().startsWith("保存成功 ") }
    }

    @Test
    fun versionNameAndCodeAnswerThePage() {
        val activity = start()
        // Both answers come back as javascript: calls into the page and may arrive after the call
        // returns, so each is awaited.
        activity.getVersionName()
        waitUntil { activity.loaded() == "javascript:window.getVersionName('1.1.6')" }
        activity.getVersionCode()
        waitUntil { activity.loaded() == "javascript:window.getVersionCode('116')" }
    }

    @Test
    fun openBrowserAndLinksToOtherSitesOfferAChooser() {
        val activity = start()
        // A chooser with a title is expected rather than a direct view intent.
        activity.openBrowser("https://web.example/")
        val intent = activity.nextStarted()
        assertEquals("请选择浏览器", intent.getStringExtra(Intent.EXTRA_TITLE))
        assertEquals(Uri.parse("https://web.example/"), intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.data)

        val client = shadowOf(activity.webView).webViewClient
        // A link to another site goes out through a chooser instead of loading in the web view.
        client.shouldOverrideUrlLoading(activity.webView, "https://other.example/")
        assertEquals(Uri.parse("https://other.example/"),
            activity.nextStarted().getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.data)
        // An asset URL, fragment included, stays in the web view and is loaded there.
        client.shouldOverrideUrlLoading(activity.webView, "file:///android_asset/index.html#more")
        assertEquals("file:///android_asset/index.html#more", activity.loaded())
        assertEquals(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE, activity.webView.settings.mixedContentMode)
    }

    @Test
    fun closeEndsTheProcess() {
        val activity = start()
        // Turns System.exit into an exception so the JVM running the tests survives. The empty
        // checkPermission lets the later setSecurityManager(null) pass.
        System.setSecurityManager(object : SecurityManager() {
            override fun checkPermission(perm: java.security.Permission?) {}
            override fun checkExit(status: Int) = throw SecurityException("exit $status")
        })
        try {
            activity.close()
        } catch (e: SecurityException) {
            assertEquals("exit 0", e.message)
        } finally {
            System.setSecurityManager(null)
        }
        // Besides exiting, close() is expected to kill its own process, which Robolectric records.
        assertTrue(org.robolectric.shadows.ShadowProcess.wasKilled(android.os.Process.myPid()))
    }

    @Test
    fun aFailedLoadShowsTheEmptyViewUntilARefreshWithNetwork() {
        val activity = start()
        val webView = activity.webView
        val client = shadowOf(webView).webViewClient
        val empty = activity.empty
        // While the page is shown, back goes to the page's keyback handler instead of closing.
        activity.onBackPressed()
        assertEquals("javascript:window.keyback()", activity.loaded())

        // A load error shows the empty view.
        client.onReceivedError(webView, null, null)
        assertEquals(View.VISIBLE, empty.visibility)
        val manager = activity.getSystemService(ConnectivityManager::class.java)!!
        val network = manager.activeNetworkInfo
        val connectivity = shadowOf(manager)
        // With no active network info, which NetUtil.isNetConnected reports as false, a refresh
        // click must not log reloadPage.
        connectivity.setActiveNetworkInfo(null)
        activity.tv_refresh.performClick()
        assertFalse(ShadowLog.getLogsForTag("applog").any { it.msg.startsWith("reloadPage") })
        // With the network back, the refresh logs reloadPage.
        connectivity.setActiveNetworkInfo(network)
        activity.tv_refresh.performClick()
        assertTrue(ShadowLog.getLogsForTag("applog").any { it.msg.startsWith("reloadPage") })
        // After the error, back finishes the activity instead of going to the page.
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
        // A new page start hides the empty view again.
        client.onPageStarted(webView, "file:///android_asset/index.html", null)
        assertEquals(View.GONE, empty.visibility)
    }

    @Test
    fun aDeepLinkHandsTheRouteToThePage() {
        // A link in the app's own scheme with a route parameter, marked browsable as a browser
        // link would be.
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("ralsario://app?route=home")).addCategory(Intent.CATEGORY_BROWSABLE)
        val activity = start(link)
        // Checks that the manifest's filter resolves the link to MainActivity.
        assertEquals(MainActivity::class.java.name,
            activity.packageManager.resolveActivity(link, 0)!!.activityInfo.name)
        // The route value reaches the page as the quoted argument of urlscheme.
        assertEquals("javascript:window.urlscheme(\"home\")", activity.loaded())
    }

    @Test
    @Config(instrumentedPackages = ["com.tencent.bugly"]) // a sandbox of its own: Bugly keeps its first start
    fun postExceptionHandsTheMessageToBugly() {
        val activity = start()
        activity.postException("page broke")
        // Bugly's own database, from which the report is read back.
        val reports = activity.openOrCreateDatabase("bugly_db_", 0, null)
        waitUntil {
            // Until the table exists the query fails, which counts as not yet. The blob is read as
            // ISO_8859_1, which maps each byte to one char, so the message text can be found among
            // the other bytes.
            runCatching { reports.rawQuery("select _dt from t_cr", null) }.getOrNull()
                ?.use { it.moveToNext() && String(it.getBlob(0), Charsets.ISO_8859_1).contains("page broke") } == true
        }
    }

    @Test
    fun downFileDownloadsIntoExternalStorageOnly() {
        val activity = start()
        // A small text file for the downloader to fetch.
        Files.writeString(files.resolve("f.txt"), "file")
        val storage = Environment.getExternalStorageDirectory()
        // the downloader's service, which Android would bind
        val service = Robolectric.buildService(FileDownloadService.SeparateProcessService::class.java).create().get()
        // Hands the service's binder to bindService calls for that component.
        shadowOf(activity.application).setComponentNameAndServiceForBindService(
            ComponentName(activity, FileDownloadService.SeparateProcessService::class.java), service.onBind(Intent()))
        shadowOf(activity.application).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // A name that climbs out of the storage directory; the last assertion expects nothing
        // written beside the storage folder.
        activity.downFile(image.replace("a.png", "f.txt"), "../f.txt")
        activity.downFile(image.replace("a.png", "f.txt"), "f.txt")
        // Only the plain name lands, holding the served content.
        waitUntil { File(storage, "f.txt").exists() }
        assertEquals("file", File(storage, "f.txt").readText())
        assertFalse(File(storage.parentFile, "f.txt").exists())
    }
}
