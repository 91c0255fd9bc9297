/*
 * Drives PayActivity and ChatActivity from a MainActivity built for each test, as JUnit makes a
 * new instance per test. openPay() calls goPay, checks the request for a result, clears the
 * started-activity queue and builds PayActivity from the captured intent. Tests then feed page
 * starts and link loads through the pay web view's client. They check what the pay screen finishes
 * with and what the main page is told.
 */
package com.ralsario.mobile

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.webkit.WebSettings
import android.webkit.WebView
import kotlin.concurrent.thread
import kotlinx.android.synthetic.main.activity_main.webView
import kotlinx.android.synthetic.main.activity_pay.web_pay
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The payment and customer service screens that the page opens. */
@RunWith(RobolectricTestRunner::class)
class PayTest {
    private val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val main = controller.get()

    @After
    fun close() = controller.close()

    private fun openPay(): PayActivity {
        main.goPay("https://checkout.example/pay?orderId=7")
        val started = shadowOf(main).nextStartedActivityForResult
        // The pay screen is started for a result with request code 100, and its paySuccessUrl
        // extra is taken from App.bean.
        assertEquals(100, started.requestCode)
        assertEquals(App.bean.paySuccessUrl, started.intent.getStringExtra("paySuccessUrl"))
        while (shadowOf(main).nextStartedActivity != null) continue // the permission request and the payment
        return Robolectric.buildActivity(PayActivity::class.java, started.intent).setup().get()
    }

    @Test
    fun goPayLoadsThePaymentAndItsResultNotifiesThePage() {
        val pay = openPay()
        assertEquals("https://checkout.example/pay?orderId=7", shadowOf(pay.web_pay).lastLoadedUrl)
        assertEquals(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE, pay.web_pay.settings.mixedContentMode)
        val client = shadowOf(pay.web_pay).webViewClient
        client.onPageStarted(pay.web_pay, "https://other.example/", null) // a page that a link led to
        // finishPay is ignored while the pay view shows a page other than the success URL.
        pay.finishPay("paid")
        assertFalse(pay.isFinishing)
        client.onPageStarted(pay.web_pay, App.bean.paySuccessUrl, null)
        pay.finishPay("paid")
        assertTrue(pay.isFinishing)
        // Result code 500 carries the status back; feeding it to main turns it into payNotify.
        assertEquals(500, shadowOf(pay).resultCode)
        shadowOf(main).receiveResult(Intent(main, PayActivity::class.java), 500, shadowOf(pay).resultIntent)
        assertEquals("javascript:window.payNotify('paid')", shadowOf(main.webView).lastLoadedUrl)
    }

    @Test
    fun finishPayFromThePageClosesThePayment() {
        val pay = openPay()
        thread { main.finishPay("1") }.join() // the bridge's own thread
        assertTrue(pay.isFinishing)
        // Right after the call the page has not been told yet, because the notice waits for the
        // main looper, which waitUntil runs.
        assertNotEquals("javascript:window.payNotify('1')", shadowOf(main.webView).lastLoadedUrl)
        waitUntil { shadowOf(main.webView).lastLoadedUrl == "javascript:window.payNotify('1')" }
    }

    @Test
    fun payLinksOpenOutsideInAViewerOrInPlace() {
        val pay = openPay()
        val view = pay.web_pay
        val client = shadowOf(view).webViewClient
        // Follows a link and returns the intent it started, taking it off the queue, or null when
        // the link stayed in the view.
        fun follow(url: String): Intent? {
            client.shouldOverrideUrlLoading(view, url)
            return shadowOf(pay).nextStartedActivity
        }
        val alipay = "alipays://platformapi/startApp?appId=1"
        assertEquals(Uri.parse(alipay), follow(alipay)!!.data)
        // An intent: URL becomes a browsable intent with no component set.
        val intent = follow("intent://platformapi/startapp?appId=1#Intent;scheme=alipays;package=com.eg.android.AlipayGphone;end")!!
        assertTrue(intent.hasCategory(Intent.CATEGORY_BROWSABLE))
        assertNull(intent.component)
        // A link to an .apk is handed out as a view intent.
        assertEquals(Intent.ACTION_VIEW, follow("https://checkout.example/download/app.apk")!!.action)

        // The order status page is not opened; the view loads paySuccessUrl instead.
        assertNull(follow("https://checkout.example/sel/queOrderStatus.html?orderId=7"))
        assertEquals(App.bean.paySuccessUrl, shadowOf(view).lastLoadedUrl)
        // Any other link loads in place.
        assertNull(follow("https://checkout.example/other"))
        assertEquals("https://checkout.example/other", shadowOf(view).lastLoadedUrl)
    }

    @Test
    fun goServiceShowsTheUrl() {
        main.goService("https://service.example/chat")
        // The intent that goService started is used to build ChatActivity, whose content view is
        // its WebView.
        val chat = Robolectric.buildActivity(ChatActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        val page = shadowOf(chat).contentView as WebView
        assertEquals("https://service.example/chat", shadowOf(page).lastLoadedUrl)
    }
}
