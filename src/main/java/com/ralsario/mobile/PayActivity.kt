/*
 * Hosts a payment page in a WebView and returns its outcome to the caller. onCreate shows a
 * loading dialog, sets up the WebView and then loads the "url" extra, and the dialog is dismissed
 * when a page finishes. Every navigation passes through shouldOverrideUrlLoading, which hands
 * payment-app and download links to other apps, swaps the order-status page for the success page
 * and loads everything else itself. The page ends the flow by calling finishPay through the script
 * bridge, which sets a result carrying the status only when the current page is on an allowed
 * host.
 */
package com.ralsario.mobile

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.net.http.SslError
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.webkit.JavascriptInterface
import android.webkit.SslErrorHandler
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity
import com.loading.dialog.IOSLoadingDialog
import com.umeng.analytics.MobclickAgent
import kotlinx.android.synthetic.main.activity_pay.*

class PayActivity : AppCompatActivity() {
    companion object {
        /**
         * Points at the live PayActivity; it is set in onCreate and cleared in onDestroy.
         */
        var instance: Activity? = null
    }

    private var paySuccessUrl = "https://link.shop.example/sucessA.html"
    // This is written in onPageStarted on the main thread and read in finishPay, which the WebView
    // calls on its bridge thread, so the latest value must be visible across threads.
    @Volatile private var pageUrl: String? = null
    private lateinit var loadingDialog: IOSLoadingDialog
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pay)
        instance = this
        // This must run before the page loads, because onPageFinished calls dismissLoadingDialog,
        // which reads the lateinit loadingDialog.
        showLoadingDialog()

        initWebView()

        // The !! throws if either extra is missing, so the caller must pass both "url" and
        // "paySuccessUrl".
        val url = intent.getStringExtra("url")!!
        paySuccessUrl = intent.getStringExtra("paySuccessUrl")!!
        url.e()
        web_pay.loadUrl(url)

        val uri = intent.data
        ("route = " + uri?.getQueryParameter("route")).e()


    }

    fun showLoadingDialog() {
        loadingDialog = IOSLoadingDialog()
        loadingDialog.show(fragmentManager, "0")
    }

    fun dismissLoadingDialog() {
        loadingDialog.dismiss()
    }

    private fun initWebView() {
        val settings: WebSettings = web_pay.settings
        settings.javaScriptEnabled = true
        settings.javaScriptCanOpenWindowsAutomatically = true
        // Pages see the default agent string with "webview" appended.
        settings.userAgentString = settings.userAgentString + "webview"

        settings.allowFileAccess = true
        settings.layoutAlgorithm = WebSettings.LayoutAlgorithm.NARROW_COLUMNS
        settings.setSupportZoom(false)
        settings.builtInZoomControls = true
        settings.useWideViewPort = true
        settings.setSupportMultipleWindows(true)
        settings.setAppCacheEnabled(true)
        settings.domStorageEnabled = true
        settings.setGeolocationEnabled(true)
        settings.cacheMode = WebSettings.LOAD_NO_CACHE

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            settings.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
        }


        // Returning true consumes every long press, so the WebView's own long-press handling never
        // runs.
        web_pay.setOnLongClickListener { true }

        web_pay.webViewClient = object : WebViewClient() {
            override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
                // Any certificate error aborts that load instead of continuing.
                handler?.cancel()
            }

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                pageUrl = url
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                dismissLoadingDialog()
            }

            // This always returns true, so the WebView never navigates on its own and every URL
            // that stays in the app is loaded by the explicit loadUrl calls below.
            override fun shouldOverrideUrlLoading(view: WebView?, url: String): Boolean {
                Log.e("loadWebUrl", "" + url)
                if (url.startsWith("alipays://platformapi/startApp?")
                    || url.startsWith("weixin://wap/pay?")) {
                    try {
                        val intent = Intent()
                        intent.action = Intent.ACTION_VIEW
                        intent.data = Uri.parse(url)
                        startActivity(intent)
                    } catch (e: Exception) {
                        // no app installed to handle the payment link
                    }

                } else if (url.contains("platformapi/startapp")) {
                    try {
                        // This parses an intent: style URI. Clearing the component lets the system
                        // resolve the target by action and data, and the BROWSABLE category limits
                        // matches to activities that accept browser links.
                        val intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME)
                        intent.addCategory(Intent.CATEGORY_BROWSABLE)
                        intent.component = null
                        startActivity(intent)
                    } catch (e: Exception) {
                        // no app installed to handle the payment link
                    }

                } else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M && url.contains("platformapi") && url.contains("startapp")) {
                    // Reached only on API levels above M, for URLs that contain both "platformapi"
                    // and "startapp" but not as the single segment "platformapi/startapp".
                    try {
                        val intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME)
                        intent.addCategory(Intent.CATEGORY_BROWSABLE)
                        intent.component = null
                        startActivity(intent)
                    } catch (e: Exception) {
                        // no app installed to handle the payment link
                    }

                } else if (url.contains("download")) {
                    // Download links are passed to an external viewer; this call sits outside any
                    // try block.
                    val uri = Uri.parse(url)
                    val intent = Intent(Intent.ACTION_VIEW, uri)
                    startActivity(intent)

                } else if (url.contains("checkout.example/sel/queOrderStatus.html?orderId=")) {
                    // order status page is replaced by the configured success page
                    if (!TextUtils.isEmpty(paySuccessUrl)) {
                        // When a success URL is configured, the order-status page is never shown;
                        // the success page loads in its place.
                        view!!.loadUrl(paySuccessUrl)
                    } else {
                        view!!.loadUrl(url)
                    }
                } else {
                    view!!.loadUrl(url)
                }
                return true
            }
        }

        // Exposes this activity to page scripts under that name. Only methods annotated
        // @JavascriptInterface, here finishPay, are callable.
        web_pay.addJavascriptInterface(this, "meiya")
    }

    @JavascriptInterface
    fun finishPay(status: String) {
        // only the payment's own page and its success page may end it
        val host = Uri.parse(pageUrl ?: "").host
        // The check reads as host == null || (not the success host && not the start host). For
        // example, a current page on the success page's host passes, while a page on any third
        // host returns without a result.
        if (host == null || host != Uri.parse(paySuccessUrl).host && host != Uri.parse(intent.getStringExtra("url")).host) {
            return
        }
        val intent = Intent()
        intent.putExtra("status", status)
        // The caller receives result code 500, with the page's status string in the "status"
        // extra.
        setResult(500, intent)
        finish()
    }


    override fun onResume() {
        super.onResume()
        MobclickAgent.onResume(this)
    }

    override fun onPause() {
        super.onPause()
        MobclickAgent.onPause(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        // The reference is cleared only if it still points here, so a newer PayActivity's
        // reference is not wiped.
        if (instance == this) instance = null
    }
}
