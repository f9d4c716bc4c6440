package com.torroren.android.sdk.brand.views.contact

import android.content.Intent
import android.net.Uri
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.Fragment
import com.torroren.android.elsewedy.R
import com.torroren.android.resources.styleables.buildDiagnosticsReport
import com.torroren.android.sdk.brand.views.styleTopBar
import org.androidannotations.annotations.AfterViews
import org.androidannotations.annotations.Click
import org.androidannotations.annotations.EFragment
import org.androidannotations.annotations.ViewById

/**
 * Lets the user write to the brand: the button hands a mail to the mail app, addressed to the
 * brand, whose text starts with the diagnostics report. Create ContactUsTemplateFragment_.
 */
@EFragment(R.layout.fragment_contact_us)
open class ContactUsTemplateFragment : Fragment() {

    @ViewById
    @JvmField
    protected var rlTopBar: RelativeLayout? = null

    @ViewById
    @JvmField
    protected var tvTopBarTitle: AppCompatTextView? = null

    @AfterViews
    protected fun init() {
        styleTopBar(requireContext(), rlTopBar!!, tvTopBarTitle!!)
    }

    /**
     * The report ends with blank lines, below which the user writes the message. The chooser lists
     * only apps that take mailto: links.
     */
    @Click(R.id.btnContactUsMail)
    protected fun sendMail() {
        val mail = Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"))
            .putExtra(Intent.EXTRA_EMAIL, arrayOf(getString(R.string.ContactUsMailAddress)))
            .putExtra(Intent.EXTRA_SUBJECT, getString(R.string.ContactUsMailSubject))
            .putExtra(Intent.EXTRA_TEXT, buildDiagnosticsReport(requireContext()))
        startActivity(Intent.createChooser(mail, getString(R.string.ContactUsChooseMailApp)))
    }
}
