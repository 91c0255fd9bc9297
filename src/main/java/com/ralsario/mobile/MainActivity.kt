/*
 * Hosts one WebView that loads bundled HTML pages and exposes this activity to their scripts as
 * "meiya", so page calls become native actions: image sharing, saving to the album, file
 * downloads, payment and chat screens, version checks and login requests. Most replies go back to
 * the page by loading javascript: URLs that call window functions such as payNotify,
 * getVersionName and cb_loginToWx. A loading dialog is shown before page loads and image work, and
 * it is dismissed from page progress, page finish and the worker threads. loadstatus and the empty
 * view together track whether the page is reachable, and Back depends on that state. String events
 * arrive over EventBus, which is registered in onCreate and unregistered in onDestroy.
 */
package com.ralsario.mobile

import android.Manifest
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.net.http.SslError
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Process
import android.provider.MediaStore
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.webkit.JavascriptInterface
import android.webkit.SslErrorHandler
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.allenliu.versionchecklib.v2.AllenVersionChecker
import com.allenliu.versionchecklib.v2.builder.DownloadBuilder
import com.allenliu.versionchecklib.v2.builder.UIData
import com.allenliu.versionchecklib.v2.callback.RequestVersionListener
import com.blankj.utilcode.util.ImageUtils
import com.blankj.utilcode.util.PathUtils
import com.google.gson.Gson
import com.liulishuo.filedownloader.BaseDownloadTask
import com.liulishuo.filedownloader.FileDownloadListener
import com.liulishuo.filedownloader.FileDownloader
import com.loading.dialog.IOSLoadingDialog
import com.tbruyelle.rxpermissions2.RxPermissions
import com.tencent.bugly.crashreport.CrashReport
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.umeng.analytics.MobclickAgent

import java.io.File
import java.io.IOException
import java.net.URL

import kotlin.concurrent.thread
import kotlin.system.exitProcess

import kotlinx.android.synthetic.main.activity_main.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

class MainActivity : AppCompatActivity() {
    /**
     * Holds the last image decoded by saveFileRunnable. It is written on the worker thread and
     * passed straight to saveFile.
     */
    var mBitmap: Bitmap?= null
    /**
     * Set by shareTask before the worker thread starts. saveFile dereferences it with !!, so it
     * must be non-null by the time the runnable runs.
     */
    var shareBean: ShareBean? = null
    /**
     * True while the page counts as reachable. networkOk and networkNot set it, and onBackPressed
     * reads it.
     */
    private var loadstatus = true

    /**
     * Both storage permission requests use this same code, so the result handler cannot tell which
     * of them answered.
     */
    private val REQUEST_EXTERNAL_STORAGE = 1


    /**
     * initWebView must run before the first loadUrl so that the clients and the "meiya" bridge are
     * in place for that page. When App.isInitUrl is false, no version check runs here;
     * wxLoginResult starts one later when it receives "requestUrlDone".
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)


        // 注册该Activity到EventBus
        EventBus.getDefault().register(this)
        networkOk()
        checkPermissions()
        setStatusBar()
        initWebView()
        showLoadingDialog()
        webView.loadUrl(loadUrl)
        if(App.isInitUrl){
            checkAppVersion(1)
        }
        tv_refresh.setOnClickListener {
            // When there is no connection, the tap does nothing and the empty view stays visible.
            if (NetUtil.isNetConnected(this)){
                reloadPage()
            }
        }
        // Outside AppConfig.DEBUG builds the bt button is hidden.
        if (AppConfig.DEBUG) {
            bt.setOnClickListener { }
        } else {
            bt.visibility = View.GONE
        }



    }

    /**
     * The dialog is created once and then reused. showAllowingStateLoss keeps a show after the
     * activity state is saved from throwing, and any other exception is only printed, so the
     * caller always carries on.
     */
    fun showLoadingDialog(){
        try {
            if(loadingDialog == null){
                loadingDialog = IOSLoadingDialog()
            }
            loadingDialog?.showAllowingStateLoss(fragmentManager,"0")
        }catch (e: Exception){
            e.printStackTrace()
        }
    }

    fun dismissLoadingDialog(){
        // on the UI thread, after the dialog's own showing: the image threads call it too
        runOnUiThread {
            try {
                // The dialog is dismissed only while it is attached and visible. Repeated calls
                // from progress updates, page finish and the workers are therefore no-ops after
                // the first one.
                if(loadingDialog!=null&&loadingDialog!!.isAdded&&!loadingDialog!!.isHidden){
                    loadingDialog!!.dismissAllowingStateLoss()
                }
            }catch (e: Exception){
            }
        }
    }


    /**
     * The start page. reloadPage also falls back to it when the WebView has no current URL.
     */
    private var loadUrl = "file:///android_asset/index.html"
    fun networkOk(){
        loadstatus = true

        empty.visibility = View.GONE

    }

    fun networkNot(){
        loadstatus = false
        empty.visibility = View.VISIBLE
    }


    private var loadingDialog:IOSLoadingDialog?=null

    /**
     * Reloads whatever the WebView last showed, for example after onReceivedError brought up the
     * empty view. onPageStarted then hides that view again if NetUtil reports a connection.
     */
    private fun reloadPage(){
        val url = webView.url
        e("reloadPage $url")
        if (url != null) {
            webView.loadUrl(url)

        }else {
            webView.loadUrl(loadUrl)

        }
    }
    /**
     * Runs from onCreate and again from onRequestPermissionsResult. Each run replaces both clients
     * and adds the "meiya" interface again on the same WebView instance.
     */
    private fun initWebView() {
        val webSettings = webView.settings
        webSettings.javaScriptEnabled = true
        webSettings.javaScriptCanOpenWindowsAutomatically = true
        webSettings.userAgentString = webSettings.userAgentString + "webview"
        webSettings.setAllowFileAccess(true)
        webSettings.layoutAlgorithm = WebSettings.LayoutAlgorithm.NARROW_COLUMNS
        webSettings.setSupportZoom(false)
        webSettings.builtInZoomControls = false
        webSettings.displayZoomControls = false
        webSettings.useWideViewPort = true
        webSettings.loadWithOverviewMode = true
        webSettings.setSupportMultipleWindows(true)
        webSettings.setAppCacheEnabled(true)
        webSettings.domStorageEnabled = true
        webSettings.setGeolocationEnabled(true)
        webSettings.cacheMode = WebSettings.LOAD_NO_CACHE// 关闭webview中缓存
        webSettings.textZoom = 100
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webSettings.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
        }

        // Returning true consumes every long press, so the WebView's own long-press handling, such
        // as text selection, never runs.
        webView.setOnLongClickListener { true }

        webView.webChromeClient = object: WebChromeClient() {
            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                // The dialog closes once progress reaches 80, before onPageFinished. Each later
                // progress update calls dismiss again, which does nothing once the dialog is gone.
                if(newProgress>=80){
                    dismissLoadingDialog()
                }
                CrashReport.setJavascriptMonitor(webView, true)
            }
        }

        webView.webViewClient = object: WebViewClient() {
            // Returning true means the WebView never navigates on its own; every URL that stays in
            // place is loaded explicitly. A link whose host equals the host of App.bean.serverUrl
            // loads here, and a link without a host goes to openBrowser. When serverUrl is null,
            // parsing "" gives a null host, so only asset pages stay inside.
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                if (url != null) {
                    // the bridge is for the app's own pages: other sites open in a browser
                    val host = Uri.parse(url).host
                    if (url.startsWith("file:///android_asset/") || host != null && host == Uri.parse(App.bean.serverUrl ?: "").host) {
                        view!!.loadUrl(url)
                    } else {
                        openBrowser(url)
                    }
                }

                Log.e("loadWebUrl",""+view!!.url)
                return true
            }
            // Runs after every page load. A "route" query parameter on the launching intent's data
            // is passed to window.urlscheme, and it is delivered again after each later navigation
            // or reload while the intent stays the same. For example, a route of 50%off reaches
            // the script as the string 50%off, because the escape survives the URL decoding.
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                e("onPageFinished")
                val data = intent.data
                val route = data?.getQueryParameter("route")
                if(route!=null){
                    e("route = $route")
                    // as a JS string; % escaped too, since a javascript: URL is percent-decoded
                    webView.loadUrl("javascript:window.urlscheme(" + Gson().toJson(route).replace("%", "\\u0025") + ")")
                }

                dismissLoadingDialog()
            }




            // This only clears the offline state. Only onReceivedError sets it.
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                if (NetUtil.isNetConnected(this@MainActivity)){
                    networkOk()
                }

            }
            override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
                handler?.cancel();		//证书校验失败时取消加载

            }

            // This overload also reports failed subresource requests, so any failed request, not
            // just the main document, shows the empty view and makes Back close the activity.
            override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
                e("onReceivedError")
                networkNot()
            }



        }

        // Every @JavascriptInterface method of this activity becomes callable from page scripts as
        // window.meiya.
        webView.addJavascriptInterface(this,"meiya")
    }


    fun checkPermissions() {
        //判断是否有写SD的权限
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat
                    .requestPermissions(
                            this,
                            arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                            REQUEST_EXTERNAL_STORAGE)
        } else {
            Log.d("TAG", "requestMyPermissions: 有写SD权限")
        }

        //判断是否有读SD的权限
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat
                    .requestPermissions(
                            this,
                            arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE),
                            REQUEST_EXTERNAL_STORAGE)
        } else {
            Log.d("TAG", "requestMyPermissions: 有读SD权限")
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Any result with this code runs initWebView again. The permissions and grantResults are
        // never read, so a denial is handled the same as a grant.
        if (requestCode == REQUEST_EXTERNAL_STORAGE) {
            Log.d("tag", "允许了权限")
            initWebView()
        }
    }
    /**
     * The return value reaches the script synchronously. "success" only means the worker thread
     * was started; a malformed JSON string is caught, the dialog is dismissed, and "success" is
     * still returned. Null data returns a message without showing the dialog.
     */
    @JavascriptInterface
    fun shareTask(data: String?): String {
        try {
            //分享信息为空，直接返回
            if (data == null) {
                return "data数据为空"
            }
            showLoadingDialog()
            shareBean = Gson().fromJson(data, ShareBean::class.java)
            Thread(saveFileRunnable).start()
        } catch (e: Exception) {
            e.printStackTrace()
            dismissLoadingDialog()
        }
        return "success"
    }

    /**
     * Starts PayActivity with request code 100. The page learns the outcome through
     * window.payNotify, either from onActivityResult with result 500 or from finishPay.
     */
    @JavascriptInterface
    fun goPay(data:  String) {
        Log.e("weiwei", "pay url = " + data)
        val intent = Intent(this, PayActivity::class.java)
        intent.putExtra("url", data).putExtra("paySuccessUrl",
                App.bean.paySuccessUrl)
        startActivityForResult(intent, 100)
    }

    @JavascriptInterface
    fun goService(data: String) {
        Log.e("weiwei", "service url = " + data)
        val intent = Intent(this, ChatActivity::class.java)
        intent.putExtra("url", data)
        startActivity(intent)
    }

    /**
     * Downloads the image on a new thread and saves it to the album as a JPEG at quality 80, named
     * with the current milliseconds. An empty string returns before the dialog is shown.
     */
    @JavascriptInterface
    fun savaImg(data:  String) {
        if (TextUtils.isEmpty(data)){
            return
        }
        showLoadingDialog()
        e("savaImg data")
        thread{
            val bitmap = try {
                URL(data).openStream().use { BitmapFactory.decodeStream(it) }
            } catch (e: Exception) {
                e.printStackTrace()
                null // nothing is saved, and 保存失败 is shown below
            }
            val desFileName = System.currentTimeMillis().toString() + ".jpg"
            val file = ImageUtils.save2Album(bitmap, desFileName, Bitmap.CompressFormat.JPEG, 80)
            runOnUiThread {
                if (null != file) {
                    Toast.makeText(this, "保存成功 " + file.absolutePath + "/" + desFileName, Toast.LENGTH_SHORT).show()
                } else {
                    Toast.makeText(this, "保存失败", Toast.LENGTH_SHORT).show()
                }
                dismissLoadingDialog()
            }

        }



    }

    @JavascriptInterface
    fun checkVersion() {
        checkAppVersion(2)
    }

    /**
     * @param from 1启动网页时调用 2 更新版本按钮调用
     */
    @JavascriptInterface
    fun checkAppVersion(from: Int) {
        thread {
            try {
                runOnUiThread {
                    // The version=116 here is hard-coded and matches the value that getVersionCode
                    // hands to the page.
                    AllenVersionChecker.getInstance().requestVersion()
                            .setRequestUrl("${App.bean.updateApiUrl}/?type=android&version=116")
                            .request(object : RequestVersionListener {
                                override fun onRequestVersionSuccess(downloadBuilder: DownloadBuilder, result: String): UIData? {
                                    e(result)
                                    val bean = Gson().fromJson(result, Result::class.java)
                                    if (bean?.code == 1) {
                                        val data = bean.data
                                        if (data.is_need_upgrade!=null&&data.is_need_upgrade == 1){
                                            if (data.upgrade_type==null||data.upgrade_type!=1){
                                                if (data.upgrade_type!=null&&data.upgrade_type==3){
                                                    downloadBuilder.setForceUpdateListener {
                                                    }
                                                }
                                                return UIData.create()?.setDownloadUrl(data.download_url)
                                                        ?.setContent(data.upgrade_point)
                                                        ?.setTitle("V " + data.latest_version_code)
                                            }

                                        }
                                        if (from == 2){
                                            Toast.makeText(App.instance, "已是最新版本", Toast.LENGTH_SHORT).show()
                                        }

                                    }
                                    return null
                                }

                                override fun onRequestVersionFailure(message: String?) {
                                }
                            }).executeMission(this)
                }

            } catch (e: Exception) {
                e("异常")
                e.printStackTrace()
            }
        }
    }


    @JavascriptInterface
    fun updateApp(data: String){
        if (TextUtils.isEmpty(data)){
            return
        }
        val bean = Gson().fromJson(data, UpdateBean::class.java)

        AllenVersionChecker.getInstance().downloadOnly(
                UIData.create().setDownloadUrl(bean.download_url)
                        .setContent(bean.upgrade_point)
                        .setTitle("V " + bean.latest_version_code)
        ).executeMission(this)
    }

    @JavascriptInterface
    fun close(){
        Process.killProcess(Process.myPid())
        exitProcess(0)
    }


    @JavascriptInterface
    fun finishPay(status: String){
        PayActivity.instance?.finish()
        runOnUiThread {
            webView.loadUrl("javascript:window.payNotify('$status')")
        }

    }


    @JavascriptInterface
    fun getVersionName(){
        runOnUiThread {
            webView.loadUrl("javascript:window.getVersionName('1.1.6')")
            e("getVersionName")
        }

    }
    @JavascriptInterface
    fun getVersionCode(){
        runOnUiThread {
            webView.loadUrl("javascript:window.getVersionCode('116')")
            e("getVersionName")
        }
    }


    @JavascriptInterface
    fun loginToWx(){
        val req = SendAuth.Req()
        req.scope = "snsapi_userinfo"
        req.state = "wechat_sdk_demo_test"
        App.instance.api.sendReq(req)
    }

    @JavascriptInterface
    fun postException(msg: String){
        try {
            CrashReport.postCatchedException(Throwable(msg))
        }catch (e: Exception){
            e.printStackTrace()
        }

    }
    @JavascriptInterface
    fun downFile(url:String, fileName :String){
        val storageDir = Environment.getExternalStorageDirectory()
        val targetPath = storageDir.absolutePath + "/" + fileName
        if (!isInsideDir(storageDir, File(targetPath))) {
            e("下载失败 $fileName")
            return
        }
        FileDownloader.setup(this)
        RxPermissions(this).request(Manifest.permission.WRITE_EXTERNAL_STORAGE).subscribe {
            if (it){
                FileDownloader.getImpl().create(url).setPath(
                        targetPath
                ).setListener(object:FileDownloadListener(){
                    override fun warn(task: BaseDownloadTask?) {

                    }
                    override fun completed(task: BaseDownloadTask?) {
                        e("下载成功")

                    }

                    override fun pending(task: BaseDownloadTask?, soFarBytes: Int, totalBytes: Int) {
                    }

                    override fun paused(task: BaseDownloadTask?, soFarBytes: Int, totalBytes: Int) {
                    }


                    override fun error(task: BaseDownloadTask?, throwable: Throwable?) {
                        e("下载失败$throwable")
                    }

                    override fun progress(task: BaseDownloadTask?, soFarBytes: Int, totalBytes: Int) {
                        e("$soFarBytes/$totalBytes")
                    }
                }).start()
            }
        }
    }

    /**
     * A separator is appended to the base path so that a sibling sharing its prefix is rejected.
     * With base /d, the target /d/a passes and /d2/a fails. The base itself also fails, and any
     * canonicalization error returns false.
     */
    private fun isInsideDir(base: File, target: File): Boolean {
        return try {
            val basePath = base.canonicalPath.trimEnd(File.separatorChar) + File.separator
            target.canonicalPath.startsWith(basePath)
        } catch (e: IOException) {
            false
        }
    }

    @JavascriptInterface
    fun openBrowser(url: String){
        try {
            val intent = Intent()
            intent.action = Intent.ACTION_VIEW
            intent.data = Uri.parse(url)
            startActivity(Intent.createChooser(intent, "请选择浏览器"))
        }catch (e: Exception){
            e.printStackTrace()
        }

    }
    //截获按键事件
    override fun onBackPressed() {
        // While loadstatus is true, Back only calls the page's window.keyback and the activity
        // stays open. Only in the offline state does Back reach super and close the screen.
        dismissLoadingDialog()
        if (loadstatus){
            webView.loadUrl("javascript:window.keyback()")
        }else {
            super.onBackPressed()
        }

    }

    @Throws(IOException::class)
    fun saveFile(bm: Bitmap) {
        val desFileName = System.currentTimeMillis().toString() + ".jpg"
        val desFilePath = PathUtils.getExternalAppCachePath() + File.separator + desFileName
        ImageUtils.save(bm, desFilePath, Bitmap.CompressFormat.JPEG, false)

        if (shareBean!!.type == 3) {
            shareImageToQQ(bm)
        } else {
            shareWechat(shareBean!!.type, File(desFilePath),  shareBean!!.content, desFileName)
        }
        dismissLoadingDialog()
    }

    fun setStatusBar() {
        // On KitKat and above the status bar is made translucent, so the content draws underneath
        // it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            val bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
            window.setFlags(bits, bits)
            window.addFlags(bits)
        }
    }


    fun shareWechat(type: Int, currentFile: File, content: String, fileName: String) {
        val imageUris = ArrayList<Uri?>()
         var contentUri:Uri? = null
        try {
            contentUri = if (applicationInfo.targetSdkVersion >= Build.VERSION_CODES.N && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                val path: String = MediaStore.Images.Media.insertImage(contentResolver, currentFile.absolutePath, fileName, null)
                Uri.parse(path)
            } else {
                Uri.fromFile(currentFile)
            }
            imageUris.add(contentUri)

        }catch (e: Exception){
            return
        }

        val intent = Intent()
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        val componentName = if (type == 1) {
            ComponentName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareImgUI")
        } else {
            ComponentName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareToTimeLineUI")
        }
        intent.component = componentName
        intent.type = "image/*"
        intent.putExtra("Kdescription", content)
        val wechatVersion = getAppVersionCode(this, "com.tencent.mm")
        //微信版本低于1380时使用多图分享方式
        if (wechatVersion < 1380) {
            intent.action = Intent.ACTION_SEND_MULTIPLE
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, imageUris)
        } else {
            intent.action = Intent.ACTION_SEND
            intent.putExtra(Intent.EXTRA_STREAM, contentUri)
        }
        startActivity(intent)
    }

    /**
     * Returns 0 when the package is not installed or the lookup fails.
     */
    fun getAppVersionCode(context: Context, packageName: String): Int {
        var appVersionCode = 0
        try {
            appVersionCode = context.packageManager.getPackageInfo(packageName, 0).versionCode
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return appVersionCode
    }



    fun shareImageToQQ(bitmap: Bitmap){
        // Nothing happens when com.tencent.mobileqq is not installed. Each share inserts the
        // bitmap into MediaStore again, adding a new gallery entry, and any failure is swallowed.
        if (PlatformUtil.isInstallApp(this,"com.tencent.mobileqq")){
            try {

                val imageUri = Uri.parse(MediaStore.Images.Media.insertImage(contentResolver, bitmap,null,null))
                val intent = Intent()
                intent.action = Intent.ACTION_SEND
                intent.putExtra(Intent.EXTRA_STREAM, imageUri)
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                intent.type = "image/*"
                intent.component = ComponentName("com.tencent.mobileqq", "com.tencent.mobileqq.activity.JumpActivity")
                startActivity(Intent.createChooser(intent, "Share"))
            }catch (e: Exception){

            }
        }
    }



    /**
     * Decoding, saving and sharing all happen inside use, so the stream is closed afterwards. A
     * null bitmap shares nothing. A null shareBean makes URL(null) throw, and both catch paths
     * still dismiss the dialog.
     */
    private val saveFileRunnable =  Runnable {
        //启动子线程获取图片数据
        try {
            URL(shareBean?.imgUrl).openStream().use {
                mBitmap = BitmapFactory.decodeStream(it)
                //成功获取图片后保存并分享


                if (mBitmap != null) {

                    saveFile(mBitmap!!)
                }
            }
            Log.e("weiwei", "mBitmap = dismissLoadingDialog")
            dismissLoadingDialog()

        } catch (e: IOException) {

            dismissLoadingDialog()
            e.printStackTrace()
        }catch (e: Exception){
            dismissLoadingDialog()
            e.printStackTrace()
        }
    }


    var imagePath: String = ""
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only request 100 with result code 500 is forwarded. A missing status extra reaches
        // payNotify as the string 'null'.
        if (requestCode == 100 && resultCode == 500) {
            val status = data?.getStringExtra("status")
            if (webView != null) {
                webView.loadUrl("javascript:window.payNotify('" + status + "')");
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // 反注册EventBus
        EventBus.getDefault().unregister(this)
    }


    // 定义处理接收的方法
    @Subscribe
    fun wxLoginResult(str: String) {
        // Receives every String posted to the default EventBus. Anything other than
        // "requestUrlDone" is inserted into the call without quotes, so the sender must post a
        // valid script expression, such as a JSON object.
        Log.e("weiwei", "str = " + str)
        if (str.equals("requestUrlDone")){
            checkAppVersion(1)
        }else {
            webView.loadUrl("javascript:window.cb_loginToWx(" + str + ")")
        }

    }



    override fun onResume() {
        super.onResume()
        // The MobclickAgent onResume here and onPause below are kept as a pair that brackets each
        // visible period of the activity.
        MobclickAgent.onResume(this)
    }

    override fun onPause() {
        super.onPause()
        MobclickAgent.onPause(this)
    }

}
