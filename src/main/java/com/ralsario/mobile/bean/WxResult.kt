/*
 * Pairs the access data with the user profile; either may be null.
 */
package com.ralsario.mobile.bean

class WxResult {
    var accessBean: AccessBean? = null
    var userBean: UserBean? = null
}
