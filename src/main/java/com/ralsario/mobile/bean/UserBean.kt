/*
 * A user profile whose names stay as JSON keys, such as nickname, which the login test finds in
 * the page's callback; sex defaults to 0, the rest to null.
 */
package com.ralsario.mobile.bean

class UserBean {
    var openid: String? = null
    var nickname: String? = null
    var sex = 0
    var province: String? = null
    var city: String? = null
    var country: String? = null
    var headimgurl: String? = null
    var privilege: List<String>? = null
    var unionid: String? = null
}
