/*
 * Adapts a two-argument Kotlin lambda to a dialog click listener, passing the dialog and the
 * button index through.
 */
package com.torroren.android.ui.dialog

import android.content.DialogInterface

class Function2ClickListener(private val callback: (Any?, Any?) -> Unit) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        callback(dialog, which)
    }
}
