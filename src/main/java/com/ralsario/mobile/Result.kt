/*
 * The version-check answer: a code plus Data, which adds the upgrade flags to UpdateBean's fields.
 */
package com.ralsario.mobile

class Result {
    var code = 0
    var data = Data()

    class Data : UpdateBean() {
        var is_need_upgrade: Int? = null
        var upgrade_type: Int? = null
    }
}
