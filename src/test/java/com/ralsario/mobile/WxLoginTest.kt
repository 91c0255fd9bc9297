/*
 * Starts login from MainActivity, then sends a SendAuth response through the SDK's MMessageActV2
 * channel as the WeChat app would. It then picks the resulting WXEntryActivity intent from the
 * started activities and builds that activity. WechatApi is started per test on port 443 and
 * stopped with the activity afterward. Tests check what reaches the page's cb_loginToWx and that
 * the entry screen finishes.
 */
package com.ralsario.mobile

import android.os.Bundle
import com.ralsario.mobile.wxapi.WXEntryActivity
import com.tencent.mm.opensdk.channel.MMessageActV2
import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import kotlinx.android.synthetic.main.activity_main.webView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import wechat.WechatApi

/** WeChat login from the page to cb_loginToWx, with WeChat's answer sent as the WeChat app sends it. */
@RunWith(RobolectricTestRunner::class)
class WxLoginTest {
    private val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val main = controller.get()
    private val api = WechatApi.start(443)

    @After
    fun stop() {
        api.stop(0)
        controller.close()
    }

    /** Plays WeChat: answers the login request through the SDK's own channel to WXEntryActivity. */
    private fun wechatAnswers(errCode: Int, code: String = "c0de"): WXEntryActivity {
        main.loginToWx()
        // errCode picks the case; the token and openid that the tests expect carry the code.
        val resp = SendAuth.Resp().apply { this.errCode = errCode; this.code = code; state = "wechat_sdk_demo_test" }
        MMessageActV2.send(main, MMessageActV2.Args().apply {
            targetPkgName = main.packageName
            token = ConstantsAPI.Token.WX_TOKEN_VALUE_MSG
            content = "weixin://sendresp?appid=" + AppConfig.WX_APP_ID
            bundle = Bundle().also { resp.toBundle(it) }
            bundle.putString(ConstantsAPI.Token.WX_TOKEN_KEY, ConstantsAPI.Token.WX_TOKEN_VALUE_MSG)
        })
        var intent = shadowOf(main).nextStartedActivity
        // Skips any other started intents until the one for WXEntryActivity.
        while (intent.component?.className != WXEntryActivity::class.java.name) intent = shadowOf(main).nextStartedActivity
        return Robolectric.buildActivity(WXEntryActivity::class.java, intent).setup().get()
    }

    @Test
    fun anAcceptedLoginReachesThePageAFailedOneDoesNot() {
        val entry = wechatAnswers(BaseResp.ErrCode.ERR_OK)
        // The accepted case reaches the page only after background work, so it is awaited.
        waitUntil { shadowOf(main.webView).lastLoadedUrl.startsWith("javascript:window.cb_loginToWx({") }
        val json = shadowOf(main.webView).lastLoadedUrl
        assertTrue(json, json.contains("\"access_token\":\"token-c0de\",\"openid\":\"openid-c0de\""))
        assertTrue(json, json.contains("\"nickname\":\"user c0de\""))
        assertTrue(entry.isFinishing)

        val replayed = wechatAnswers(BaseResp.ErrCode.ERR_OK) // WeChat takes a code once
        waitUntil { replayed.isFinishing }
        assertEquals(json, shadowOf(main.webView).lastLoadedUrl)
        // With the server down, a fresh code must also leave the page unchanged.
        api.stop(0)
        val offline = wechatAnswers(BaseResp.ErrCode.ERR_OK, "c0de2")
        waitUntil { offline.isFinishing }
        assertEquals(json, shadowOf(main.webView).lastLoadedUrl)
    }

    @Test
    fun aCancelledLoginTellsThePage() {
        val entry = wechatAnswers(BaseResp.ErrCode.ERR_USER_CANCEL)
        // A cancel reaches the page at once, with no wait.
        assertEquals("javascript:window.cb_loginToWx('用户取消')", shadowOf(main.webView).lastLoadedUrl)
        assertTrue(entry.isFinishing)
    }
}
