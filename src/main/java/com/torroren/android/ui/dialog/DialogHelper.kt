/*
 * Shows one non-cancelable alert dialog with a single positive button, wrapping the caller's
 * lambda in Function2ClickListener. A call made while the previous dialog is still showing is
 * ignored.
 */
package com.torroren.android.ui.dialog

import android.app.AlertDialog
import android.content.Context

import com.torroren.android.elsewedy.R

class DialogHelper {
    private var dialog : AlertDialog? = null

    internal fun show(
            title: String,
            text: String,
            context: Context,
            onClickListenerPosBtn: (dialog: Any?, which: Any?) -> Unit
    ) {
        if (dialog != null && dialog!!.isShowing)
            return

        val builder = AlertDialog.Builder(context)
        builder.setTitle(title)
        // trimIndent strips common leading whitespace, so callers can pass indented multi-line
        // text.
        builder.setMessage(text.trimIndent())
        builder.setCancelable(false)

        builder.setPositiveButton(context.resources.getString(R.string.AlertPermissionDeny1PosBtn), Function2ClickListener(onClickListenerPosBtn))

        dialog = builder.create()
        dialog!!.show()

    }
}
