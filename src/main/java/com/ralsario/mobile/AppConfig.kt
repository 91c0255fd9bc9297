package com.ralsario.mobile

object AppConfig {
    const val LOG = true
    const val DEBUG = false
    // the backend that serves the app's config; on this machine the stand-in in stubs/backend
    const val SERVER_URL = "http://localhost:8090/config"
    var BASE_URL: String? = null
    const val WX_APP_ID = "YOUR_WECHAT_APP_ID"
    const val BUGLY_APP_ID = "YOUR_BUGLY_APP_ID"
    const val UMENG_APP_KEY = "YOUR_UMENG_APP_KEY"
}
