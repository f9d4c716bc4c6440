/*
 * Inflates a custom permission-info layout into a non-cancelable AlertDialog, fills in the title,
 * message and button labels, colours the title and both buttons from the branding, and shows the
 * dialog before returning it. After show() runs, the positive and negative callbacks are wrapped
 * with the dialog in click listeners. The negative callback is also handed to the cancel listener.
 */
@file:JvmName("PermissionInfoDialog")

package com.torroren.android.sdk.scan.u

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.torroren.android.elsewedy.R
import com.torroren.android.sdk.commons.ui.BackgroundFactory
import com.torroren.android.sdk.integration.configs.AvBranding

@Suppress("LongParameterList")
fun buildPermissionInfoDialog(
    context: Context,
    branding: AvBranding,
    title: String,
    message: String,
    positiveBtnText: String,
    negativeBtnText: String,
    onClickListenerPositiveBtn: () -> Unit,
    onClickListenerNegativeBtn: () -> Unit,
): AlertDialog {
    val alertDialogBuilder = AlertDialog.Builder(context)
    val layoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    // Inflating with a null parent means the root element's layout_* attributes in the XML are not
    // applied; setView below gives the view its container.
    val dialogView = layoutInflater.inflate(R.layout.av_dialog_permission_info, null)

    val tvTitle: TextView = dialogView.findViewById(R.id.tvTitle)
    val tvMessage: TextView = dialogView.findViewById(R.id.tvMessage)
    val btnPositive: Button = dialogView.findViewById(R.id.btnPositive)
    val btnNegative: Button = dialogView.findViewById(R.id.btnNegative)

    // An empty negative label hides that button and leaves a single-button dialog; the button
    // still gets its empty text and its click listener below.
    if (negativeBtnText.isEmpty()) btnNegative.visibility = View.GONE

    tvTitle.setTextColor(branding.colorPrimary(context))
    tvTitle.text = title
    tvMessage.text = message
    btnPositive.text = positiveBtnText
    btnNegative.text = negativeBtnText

    BackgroundFactory.setButtonPrimaryColor(
        btnPositive,
        branding.buttonBackgroundPrimary1(context),
        branding.buttonTextPrimary1(context),
    )
    BackgroundFactory.setButtonSecondaryColor(
        btnNegative,
        branding.buttonBackgroundSecondary(context),
        branding.buttonTextSecondary(context),
    )

    alertDialogBuilder.setView(dialogView)
    // Back presses and outside touches do not cancel the dialog, so the cancel listener set below
    // fires only on an explicit cancel() call.
    alertDialogBuilder.setCancelable(false)
    val alertDialog = alertDialogBuilder.create()
    alertDialog.show()

    btnPositive.setOnClickListener(PositiveClickListener(alertDialog, onClickListenerPositiveBtn))
    btnNegative.setOnClickListener(NegativeClickListener(alertDialog, onClickListenerNegativeBtn))
    alertDialog.setOnCancelListener(CancelListener(onClickListenerNegativeBtn))

    return alertDialog
}
