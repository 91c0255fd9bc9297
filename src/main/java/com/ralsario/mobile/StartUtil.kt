/*
 * Loads the app's endpoint configuration into App.bean. requestUrl first installs built-in
 * defaults chosen by AppConfig.DEBUG, so the rest of the app has URLs at once. It then fetches a
 * Bean from AppConfig.SERVER_URL on a background thread. A parsed response replaces the bean on
 * the UI thread, updates AppConfig.BASE_URL and announces completion, while any failure reinstalls
 * the same defaults.
 */
package com.ralsario.mobile

import com.blankj.utilcode.util.ThreadUtils
import com.google.gson.Gson
import kotlin.concurrent.thread
import okhttp3.OkHttpClient
import okhttp3.Request
import org.greenrobot.eventbus.EventBus

class StartUtil {
    companion object {
        @JvmStatic
        fun requestUrl() {
            val b = Bean()
            if (AppConfig.DEBUG) {
                b.serverUrl = "https://web.example/#/?client=app"
                b.paySuccessUrl = "https://link.shop.example/sucessA.html"
                b.updateApiUrl = "http://api-test.example/api/download/checkAppVersion"
                b.ApiUrl = "http://api-test.example"

            } else {
                b.serverUrl = "https://web.example/#/?client=app"
                b.paySuccessUrl = "https://link.shop.example/sucessA.html"
                b.updateApiUrl = "https://api.example/api/download/checkAppVersion"
                b.ApiUrl = "https://api.example"
            }
            App.bean = b
            ("requestUrl default: " + App.bean.ApiUrl).e()


            // OkHttp's execute blocks, so the request runs on a separate worker thread instead of
            // the caller's.
            thread {
                try {
                    val client = OkHttpClient()
                    val request = Request.Builder().url(AppConfig.SERVER_URL).build()
                    val response = client.newCall(request).execute()
                    val responseString = response.body()?.string()
                    val bean = Gson().fromJson(responseString, Bean::class.java)
                            ?: throw NullPointerException()
                    // The event is posted before isInitUrl becomes true, so any subscriber that
                    // runs during post still reads false.
                    ThreadUtils.runOnUiThread {
                        App.bean = bean
                        AppConfig.BASE_URL = bean.ApiUrl
                        EventBus.getDefault().post("requestUrlDone")
                        App.isInitUrl = true
                        ("requestUrl after: " + bean.ApiUrl).e()
                    }
                } catch (e: Exception) {
                    // The fallback leaves BASE_URL unchanged, posts no "requestUrlDone" event and
                    // leaves isInitUrl unset, so code waiting on either is never signalled.
                    val b = Bean()
                    if (AppConfig.DEBUG) {
                        b.serverUrl = "https://web.example/#/?client=app"
                        b.paySuccessUrl = "https://link.shop.example/sucessA.html"
                        b.updateApiUrl = "http://api-test.example/api/download/checkAppVersion"
                        b.ApiUrl = "http://api-test.example"

                    } else {
                        b.serverUrl = "https://web.example/#/?client=app"
                        b.paySuccessUrl = "https://link.shop.example/sucessA.html"
                        b.updateApiUrl = "https://api.example/api/download/checkAppVersion"
                        b.ApiUrl = "https://api.example"
                    }
                    App.bean = b
                    ("bean " + App.bean).e()

                    "异常".e()
                    e.printStackTrace()

                }
            }
        }

    }

}
