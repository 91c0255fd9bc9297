// Stand-in for RxPermissions (not served): answers whether the permissions are granted.
package com.tbruyelle.rxpermissions2

import android.app.Activity
import android.content.pm.PackageManager
import io.reactivex.Observable

class RxPermissions(private val activity: Activity) {
    fun request(vararg permissions: String): Observable<Boolean> =
        Observable.just(permissions.all { activity.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED })
}
