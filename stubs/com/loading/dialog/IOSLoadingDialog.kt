// Stand-in for the loading dialog library com.loading.dialog (not served): a dialog with a spinner;
// showAllowingStateLoss is DialogFragment's own.
package com.loading.dialog

import android.app.Dialog
import android.app.DialogFragment
import android.os.Bundle
import android.widget.ProgressBar

class IOSLoadingDialog : DialogFragment() {
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = Dialog(activity)
        dialog.setContentView(ProgressBar(activity))
        dialog.setCanceledOnTouchOutside(false)
        return dialog
    }
}
