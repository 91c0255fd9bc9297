/*
 * Holds the four URLs that the config answer fills; each is null until set.
 */
package com.ralsario.mobile

class Bean {
    var serverUrl: String? = null
    var paySuccessUrl: String? = null
    var updateApiUrl: String? = null
    var ApiUrl: String? = null
}
