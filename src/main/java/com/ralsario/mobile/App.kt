/*
 * Stores the Application in App.instance as the process starts. It creates and registers the
 * WeChat API object, and starts Bugly crash reporting and Umeng analytics. It then calls
 * StartUtil.requestUrl(). The companion's bean is lateinit, so reading it before it is assigned
 * throws.
 */
package com.ralsario.mobile

import android.app.Application
import com.tencent.bugly.crashreport.CrashReport
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.umeng.commonsdk.UMConfigure

class App : Application() {
    companion object {
        lateinit var instance: App
        lateinit var bean: Bean
        var isInitUrl = false
    }

    lateinit var api: IWXAPI

    override fun onCreate() {
        super.onCreate()
        instance = this
        api = WXAPIFactory.createWXAPI(this, AppConfig.WX_APP_ID, true)
        api.registerApp(AppConfig.WX_APP_ID)
        CrashReport.initCrashReport(this, AppConfig.BUGLY_APP_ID, AppConfig.DEBUG)
        UMConfigure.preInit(this, AppConfig.UMENG_APP_KEY, "official")
        UMConfigure.init(this, AppConfig.UMENG_APP_KEY, "official", UMConfigure.DEVICE_TYPE_PHONE, null)
        StartUtil.requestUrl()
    }
}
