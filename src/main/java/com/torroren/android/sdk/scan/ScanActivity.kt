/*
 * Runs the scan flow in one activity. It implements the flow, fragment-handling and campaign
 * delegate interfaces so the SDK fragments can call back into it, and each callback shows its
 * screen through openFragment, which replaces the content frame and pushes a back-stack entry.
 * onStart and onNewIntent both go through intentBundleHandling, which opens the scan fragment only
 * while the back stack is empty. The branding and scanConfig held by the activity are passed to
 * every fragment it creates.
 */
package com.torroren.android.sdk.scan

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import com.torroren.android.core.util.log.Logger
import com.torroren.android.elsewedy.R
import com.torroren.android.sdk.integration.AvLocale
import com.torroren.android.sdk.integration.IAvCampaignDelegate
import com.torroren.android.sdk.integration.IAvFlowDelegate
import com.torroren.android.sdk.integration.IAvFragmentHandlingDelegate
import com.torroren.android.sdk.integration.configs.AvBranding
import com.torroren.android.sdk.integration.configs.AvScanConfig
import com.torroren.android.sdk.integration.dtos.AvScanResult
import com.torroren.android.sdk.integration.views.campaign.AvCampaignFragment
import com.torroren.android.sdk.integration.views.result.AvResultErrorFragment
import com.torroren.android.sdk.integration.views.result.AvResultFragment
import com.torroren.android.sdk.integration.views.scan.AvScanFragment
import java.net.URL

open class ScanActivity(
  var branding: AvBranding = AvBranding(),
  var scanConfig: AvScanConfig = AvScanConfig()
) : AppCompatActivity(),
  IAvFlowDelegate,
  IAvFragmentHandlingDelegate,
  IAvCampaignDelegate {

  /**
   * This runs before onCreate, so the locale comes from the scanConfig held when the activity is
   * constructed; later changes to scanConfig do not re-localise the context.
   */
  override fun attachBaseContext(context: Context) {
    super.attachBaseContext(
        AvLocale.reconfigureContextWithLocale(context, scanConfig.localeConfig())
    )
  }

  override fun avOpenCampaignFragment(campaignFragment: AvCampaignFragment) =
      openFragment(campaignFragment)

  /**
   * Opens the scan fragment.
   */
  override fun avOpenScanFragment() {
    // Clearing first leaves the scan fragment as the only back-stack entry, so a later back press
    // sends the task to the background instead of returning to an earlier result.
    clearFragmentStack()

    openFragment(AvScanFragment.newInstance(branding, scanConfig))
  }

  override fun avReadyToScan() {
    super.avReadyToScan()
  }

  override fun avScanDidCompleteWithResult(scanResult: AvScanResult) =
      openFragment(AvResultFragment.newInstance(branding, scanResult))

  override fun avScanningLabel(label: String) {
    super.avScanningLabel(label)
  }

  override fun avUnrecoverableError(
    scanError: IAvFlowDelegate.AvScanError,
    errorUrl: URL?
  ) {
    // With an error URL, the URL is handed to whichever app handles ACTION_VIEW and no fragment is
    // shown; the error fragment replaces the current screen only when the URL is null.
    errorUrl?.let { url ->
      val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url.toString()))
      startActivity(intent)
    } ?: run {
      AvResultErrorFragment.newInstance(branding, scanError).also { fragment ->
        openFragment(fragment)
      }
    }
  }

  override fun avContactUsRequest() {
  }

  override fun avGuideRequest() {
  }

  override fun avIncidentRequest(avScanResult: AvScanResult) {
  }


  // Clears the support fragment back stack
  protected fun clearFragmentStack() {
    // Once state is saved the fragment manager rejects back-stack changes, so the stack is left
    // untouched in that case.
    if (!supportFragmentManager.isStateSaved) {
      // pops all entries, inclusive
      supportFragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
    }
  }

  protected open fun customizeActionBar() {
    title = ""

    supportActionBar?.setDefaultDisplayHomeAsUpEnabled(false)
    supportActionBar?.setHomeButtonEnabled(true)
    supportActionBar?.setDisplayShowHomeEnabled(true)
    supportActionBar?.setDisplayHomeAsUpEnabled(true)
    supportActionBar?.setDisplayShowTitleEnabled(false)
    supportActionBar?.setIcon(null as Drawable?)

    findViewById<Toolbar>(R.id.toolbar).setBackgroundColor(Color.TRANSPARENT)
  }

  protected fun intentBundleHandling() {
    // If the fragment stack is empty, we will open the scan fragment
    if (supportFragmentManager.backStackEntryCount == 0) {
      avOpenScanFragment()
    }
  }

  override fun onBackPressed() {
    // More than one entry means a previous fragment exists to return to. With one entry, popping
    // would leave the content frame empty, so the activity is kept alive in the background.
    if (supportFragmentManager.backStackEntryCount > 1) {
      super.onBackPressed()
    } else {
      // send the activity to the background instead of finishing it
      moveTaskToBack(true)
    }
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    setContentView(R.layout.av_activity_scan)

    window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
    window.statusBarColor = branding.universalPrimaryDark(this)
    window.navigationBarColor = branding.universalPrimaryDark(this)

    setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
    customizeActionBar()
  }

  override fun onNewIntent(newIntent: Intent) {
    super.onNewIntent(newIntent)

    // Replacing the stored intent lets later reads of intent see the newest one rather than the
    // launch intent.
    intent = newIntent
    intentBundleHandling()
  }

  override fun onPause() {
    super.onPause()
  }

  override fun onPointerCaptureChanged(hasCapture: Boolean) {
    // unused
  }

  override fun onResume() {
    super.onResume()
  }

  override fun onStart() {
    // onStart runs on every return to the foreground, but the empty-stack check means the scan
    // fragment is opened only when nothing is on the stack.
    super.onStart()

    // Opens the scan fragment if no fragment is on the back stack yet
    intentBundleHandling()
  }

  // Opens the given Fragment using the Android support fragment manager
  protected open fun openFragment(fragment: Fragment) {
    val fragmentManager = supportFragmentManager
    for (i in 0 until fragmentManager.backStackEntryCount) {
      val fragmentName = fragmentManager.getBackStackEntryAt(i).name

      Logger.d(this.javaClass, "fragment[$i]: $fragmentName")
    }
    val transaction: FragmentTransaction = supportFragmentManager.beginTransaction()

    // A newly created fragment has no tag yet, so for fragments from the newInstance factories the
    // tag and the back-stack entry name are both null, which is what the log loop above prints.
    transaction.replace(R.id.content_frame, fragment, fragment.tag)
    transaction.addToBackStack(fragment.tag)
    transaction.commit()
  }
}
