/*
 * Reports whether the active network is connected; it gives false when the service or its network
 * info is null.
 */
package com.ralsario.mobile

import android.content.Context
import android.net.ConnectivityManager

object NetUtil {
    fun isNetConnected(context: Context): Boolean {
        val manager = context.getSystemService(ConnectivityManager::class.java)
        return manager?.activeNetworkInfo?.isConnected == true
    }
}
