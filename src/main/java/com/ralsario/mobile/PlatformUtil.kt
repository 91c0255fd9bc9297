/*
 * Tells whether a package is installed by asking the package manager for its info;
 * NameNotFoundException means it is absent, giving false.
 */
package com.ralsario.mobile

import android.content.Context
import android.content.pm.PackageManager

object PlatformUtil {
    fun isInstallApp(context: Context, packageName: String): Boolean {
        return try {
            context.packageManager.getPackageInfo(packageName, 0)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }
}
