// Stand-in for the views that the Kotlin Android Extensions plugin (not runnable with Kotlin 1.9) generated
// for layout activity_main.
package kotlinx.android.synthetic.main.activity_main

import android.app.Activity
import android.view.View
import android.webkit.WebView
import android.widget.Button
import android.widget.TextView
import com.ralsario.mobile.R

val Activity.webView: WebView get() = findViewById(R.id.webView)!!
val Activity.empty: View get() = findViewById(R.id.empty)!!
val Activity.tv_refresh: TextView get() = findViewById(R.id.tv_refresh)!!
val Activity.bt: Button get() = findViewById(R.id.bt)!!
