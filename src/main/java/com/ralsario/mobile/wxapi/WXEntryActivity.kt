/*
 * Receives WeChat's reply to a login request and, when the user grants access, exchanges the
 * returned code for an access token and then a user profile. onCreate hands the launching intent
 * to the app-wide API object, which reports back through onReq or onResp. On success, onResp
 * starts a worker thread that runs getAccessToken and then getUserInfo as blocking HTTP calls. The
 * combined WxResult is posted as JSON on EventBus from the UI thread before the activity finishes.
 * Denial and cancel post a text message instead, and any other error code only finishes.
 */
package com.ralsario.mobile.wxapi

import android.app.Activity
import android.os.Bundle

import com.google.gson.Gson
import com.ralsario.mobile.App
import com.ralsario.mobile.R
import com.ralsario.mobile.e
import com.ralsario.mobile.bean.AccessBean
import com.ralsario.mobile.bean.UserBean
import com.ralsario.mobile.bean.WxResult
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler

import java.io.IOException

import kotlin.concurrent.thread

import okhttp3.OkHttpClient
import okhttp3.Request

import org.greenrobot.eventbus.EventBus

class WXEntryActivity : Activity(), IWXAPIEventHandler {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.fragment_first)
        // This activity is passed as the handler, so the reply arrives in onResp below.
        App.instance.api.handleIntent(intent, this)
    }

    override fun onReq(req: BaseReq?) {
        e("req = $req")
    }

    override fun onResp(resp: BaseResp) {
        when(resp.errCode){
            BaseResp.ErrCode.ERR_AUTH_DENIED->{
                //用户拒绝授权
                EventBus.getDefault().post("'用户拒绝授权'")
                finish()
            }
            BaseResp.ErrCode.ERR_USER_CANCEL->{
                //用户取消
                EventBus.getDefault().post("'用户取消'")
                finish()
            }
            BaseResp.ErrCode.ERR_OK->{
                //用户同意
                thread {
                    try {
                        // The cast assumes a success reply always comes from a SendAuth request.
                        getAccessToken((resp as SendAuth.Resp).code)
                    } catch (e: Exception) {
                        e.printStackTrace()
                        runOnUiThread { finish() }
                    }
                }
            }
            else ->{
                finish()
            }
        }
    }


    private fun getAccessToken(code:String){
        val request=Request.Builder().
            url("https://api.weixin.qq.com/sns/oauth2/access_token?appid=YOUR_WECHAT_APP_ID&secret=YOUR_WECHAT_APP_SECRET&code=$code&grant_type=authorization_code").
            build()
        val body=OkHttpClient().newCall(request).execute().body()?.string()
                ?: throw NullPointerException()
        getUserInfo(body)
    }

    private fun getUserInfo(str:String){
        val accessBean=Gson().fromJson(str, AccessBean::class.java)
        // With no token, the body is an error reply, so it becomes the exception message.
        if (accessBean.access_token == null) throw IOException(str)
        val response=OkHttpClient().
            newCall(Request.Builder().url("https://api.weixin.qq.com/sns/userinfo?access_token=${accessBean.access_token}&openid=${accessBean.openid}").build()).execute()
        val userInfo=response.body()?.string()
        val userBean=Gson().fromJson(userInfo,UserBean::class.java)
        if (userBean.openid == null) throw IOException(userInfo)
        val wxResult=WxResult()
        wxResult.accessBean=accessBean
        wxResult.userBean=userBean
        // The UI thread does the posting and finishing because this method runs on the worker
        // thread.
        runOnUiThread {
            EventBus.getDefault().post(Gson().toJson(wxResult))
            finish()
        }
    }
}
