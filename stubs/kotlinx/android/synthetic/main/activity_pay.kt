// Stand-in for the views that the Kotlin Android Extensions plugin (not runnable with Kotlin 1.9) generated
// for layout activity_pay.
package kotlinx.android.synthetic.main.activity_pay

import android.app.Activity
import android.webkit.WebView
import com.ralsario.mobile.R

val Activity.web_pay: WebView get() = findViewById(R.id.web_pay)!!
