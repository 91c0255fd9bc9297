// Stand-in for the version-check library com.allenliu.versionchecklib (not served): asks the version API,
// hands the answer to the listener, shows the UIData it returns as a dialog and downloads its file.
package com.allenliu.versionchecklib.v2

import com.allenliu.versionchecklib.v2.builder.DownloadBuilder
import com.allenliu.versionchecklib.v2.builder.RequestVersionBuilder
import com.allenliu.versionchecklib.v2.builder.UIData

class AllenVersionChecker private constructor() {
    companion object {
        private val checker = AllenVersionChecker()

        @JvmStatic
        fun getInstance() = checker
    }

    fun requestVersion() = RequestVersionBuilder()

    fun downloadOnly(uiData: UIData) = DownloadBuilder(null, null, uiData)
}
