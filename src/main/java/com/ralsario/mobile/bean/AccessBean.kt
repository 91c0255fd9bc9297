/*
 * A token and openid pair whose field names are the JSON keys the login test looks for.
 */
package com.ralsario.mobile.bean

class AccessBean {
    var access_token: String? = null
    var openid: String? = null
}
