/*
 * A share request from the page: image URL, numeric type (1, 2 or 3 in the tests) and text.
 */
package com.ralsario.mobile

class ShareBean {
    var imgUrl: String? = null
    var type = 0
    var content = ""
}
