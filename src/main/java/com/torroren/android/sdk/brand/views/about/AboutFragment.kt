/*
 * Fills the About screen once its view exists. The top bar gets the shared brand styling. One
 * format string builds the version line from the package manager's version name and three AvInfo
 * values. The legal web view is either loaded or taken out of the layout.
 */
package com.torroren.android.sdk.brand.views.about

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.Fragment
import com.torroren.android.app.config.SdkConfigs
import com.torroren.android.elsewedy.R
import com.torroren.android.sdk.brand.views.styleTopBar
import com.torroren.android.sdk.integration.AvInfo
import java.util.Locale

/**
 * Shows the app, SDK and core versions, and below them the legal page when the app settings give
 * a URL for the user's language.
 */
class AboutFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_about, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val context = requireContext()
        styleTopBar(context, view.findViewById<RelativeLayout>(R.id.rlTopBar), view.findViewById<AppCompatTextView>(R.id.tvTopBarTitle))

        // The version name is read from the installed package info of this app, looked up with no
        // extra flags.
        val appVersion = context.packageManager.getPackageInfo(context.packageName, 0).versionName
        view.findViewById<AppCompatTextView>(R.id.tvAboutVersions).text = getString(
            R.string.AboutVersions, appVersion, AvInfo.version(), AvInfo.buildCode(), AvInfo.coreVersion()
        )

        // The key is only the language code of the device locale, for example "de" with no country
        // part.
        val legalUrl = SdkConfigs.appSettings.getLocalizedLegalUrl(Locale.getDefault().language)
        val legalPage = view.findViewById<WebView>(R.id.wvAboutLegal)
        if (legalUrl != null) {
            legalPage.loadUrl(legalUrl)
        } else {
            // GONE, not INVISIBLE, so the unused web view takes no space below the versions.
            legalPage.visibility = View.GONE
        }
    }
}
