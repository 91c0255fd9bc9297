/*
 * Download URL, upgrade note and latest version; it is open so Result.Data can extend it.
 */
package com.ralsario.mobile

open class UpdateBean {
    var download_url: String? = null
    var upgrade_point: String? = null
    var latest_version_code: String? = null
}
