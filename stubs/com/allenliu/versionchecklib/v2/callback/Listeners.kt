// Stand-in for the version-check library com.allenliu.versionchecklib (not served): its listeners.
package com.allenliu.versionchecklib.v2.callback

import com.allenliu.versionchecklib.v2.builder.DownloadBuilder
import com.allenliu.versionchecklib.v2.builder.UIData

interface RequestVersionListener {
    fun onRequestVersionSuccess(downloadBuilder: DownloadBuilder, result: String): UIData?

    fun onRequestVersionFailure(message: String?)
}

fun interface ForceUpdateListener {
    fun onShouldForceUpdate()
}
