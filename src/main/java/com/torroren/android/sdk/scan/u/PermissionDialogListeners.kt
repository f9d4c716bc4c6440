package com.torroren.android.sdk.scan.u

import android.content.DialogInterface
import android.view.View
import androidx.appcompat.app.AlertDialog

/**
 * Dismisses the dialog, then runs the positive button's action.
 */
class PositiveClickListener(private val dialog: AlertDialog, private val action: () -> Unit) : View.OnClickListener {
    override fun onClick(view: View) {
        dialog.dismiss()
        action()
    }
}

/**
 * Dismisses the dialog, then runs the negative button's action.
 */
class NegativeClickListener(private val dialog: AlertDialog, private val action: () -> Unit) : View.OnClickListener {
    override fun onClick(view: View) {
        dialog.dismiss()
        action()
    }
}

/**
 * Runs the action when the dialog is cancelled.
 */
class CancelListener(private val action: () -> Unit) : DialogInterface.OnCancelListener {
    override fun onCancel(dialog: DialogInterface) {
        action()
    }
}
