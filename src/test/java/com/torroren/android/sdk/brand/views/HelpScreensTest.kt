/*
 * Robolectric tests that start the launcher activity, open each help screen by clicking its row in
 * the drawer list, and check the fragment shown in the content frame. openFromDrawer finds the row
 * by menu id, clicks it, drains the main looper so the fragment transaction runs, and returns the
 * shown fragment. assertTopBar then checks the shared top bar against the branding. Each test goes
 * further into one screen: the troubleshooting page a topic opens and the way back, the mail
 * intent the contact screen starts, and the About versions and legal page, the last checked after
 * swapping the global app settings and then restoring them.
 */
package com.torroren.android.sdk.brand.views

import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.torroren.android.app.config.AppSettings
import com.torroren.android.app.config.SdkConfigs
import com.torroren.android.elsewedy.R
import com.torroren.android.resources.styleables.buildDiagnosticsReport
import com.torroren.android.sdk.brand.scan.AvBrandMainActivity
import com.torroren.android.sdk.brand.scan.drawer.MenuId
import com.torroren.android.sdk.brand.scan.drawer.dtos.DrawerMenuItem
import com.torroren.android.sdk.brand.views.about.AboutFragment
import com.torroren.android.sdk.brand.views.contact.ContactUsTemplateFragment_
import com.torroren.android.sdk.brand.views.troubleshooting.TroubleshootingFragment
import com.torroren.android.sdk.brand.views.troubleshooting.TroubleshootingWebTemplateFragment_
import com.torroren.android.sdk.brand.views.tutorial.TutorialMainTemplateFragment_
import com.torroren.android.testsupport.ShadowGoogleApiAvailability
import com.torroren.avcore.CoreInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The help screens as the user reaches them: a tap on their drawer entry in the launcher activity.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowGoogleApiAvailability::class])
class HelpScreensTest {

    private lateinit var activity: AvBrandMainActivity

    @Before
    fun start() {
        // setup() drives the activity through create, start, resume and visible, so its views,
        // including the drawer list, exist before any test clicks.
        activity = Robolectric.buildActivity(AvBrandMainActivity::class.java).setup().get()
        // Runs the tasks that startup posted to the main looper, so each test begins from a
        // settled activity.
        idle()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun openFromDrawer(menuId: MenuId): Fragment {
        val drawer = activity.findViewById<ListView>(R.id.lvDrawerMenu)
        // Rows are matched by their DrawerMenuItem's menu id rather than a fixed position; first
        // throws if no row carries that id, which fails the test.
        val position = (0 until drawer.adapter.count).first { (drawer.adapter.getItem(it) as DrawerMenuItem).menuId == menuId }
        // No row view is passed; the position doubles as the item id.
        drawer.performItemClick(null, position, position.toLong())
        // The screen change reaches the fragment manager through the main looper, so without
        // idling shownFragment would still return the previous screen.
        idle()
        return shownFragment()
    }

    /**
     * The !! fails the test at once if the content frame holds no fragment.
     */
    private fun shownFragment() = activity.supportFragmentManager.findFragmentById(R.id.content_frame)!!

    /** The screen's top bar has the branding's title colours and the given title. */
    private fun assertTopBar(screen: View, title: Int) {
        val branding = SdkConfigs.appSettings.branding
        // The top bar's background must be a ColorDrawable, or the cast throws.
        assertEquals(branding.fragmentBackgroundTitle(activity), (screen.findViewById<RelativeLayout>(R.id.rlTopBar).background as ColorDrawable).color)
        val titleView = screen.findViewById<TextView>(R.id.tvTopBarTitle)
        assertEquals(branding.fragmentTextTitle(), titleView.currentTextColor)
        // The title is resolved through the activity, so the expected and the shown text come from
        // the same resources.
        assertEquals(activity.getString(title), titleView.text.toString())
    }

    @Test
    fun tutorialShowsHowToScan() {
        val screen = openFromDrawer(MenuId.TUTORIAL)
        assertTrue(screen is TutorialMainTemplateFragment_)
        assertTopBar(screen.requireView(), R.string.TitleTutorial)
        assertTrue(screen.requireView().findViewsWithText(R.string.TutorialStep2))
    }

    @Test
    fun troubleshootingListsTopicsAndOpensTheTappedPage() {
        val list = openFromDrawer(MenuId.TROUBLESHOOTING)
        assertTrue(list is TroubleshootingFragment)
        assertTopBar(list.requireView(), R.string.HelpTroubleshooting)
        val topics = list.requireView().findViewById<ListView>(R.id.lvTroubleshooting)
        assertEquals(5, topics.adapter.count)
        // Adapter positions count from 0, so position 4 is the fifth topic, whose label is
        // TroubleshootingOption5.
        val row = topics.adapter.getView(4, null, topics)
        assertEquals(activity.getString(R.string.TroubleshootingOption5), row.findViewById<TextView>(R.id.tvHelp).text.toString())

        // Clicking position 2, the third topic, is expected to load page_3.html, whose text holds
        // TroubleshootingOption3: position p maps to page p + 1.
        topics.performItemClick(null, 2, 2)
        idle()
        val page = shownFragment()
        assertTrue(page is TroubleshootingWebTemplateFragment_)
        val url = shadowOf(page.requireView().findViewById<WebView>(R.id.wvTroubleshooting)).lastLoadedUrl
        assertEquals("file:///android_asset/troubleshooting/page_3.html", url)
        // The asset itself is read, to check that the loaded page really belongs to the tapped
        // topic.
        val html = activity.assets.open("troubleshooting/page_3.html").bufferedReader().readText()
        assertTrue(html.contains(activity.getString(R.string.TroubleshootingOption3)))
        // Back returns to the topic list.
        activity.supportFragmentManager.popBackStackImmediate()
        assertTrue(shownFragment() is TroubleshootingFragment)
    }

    @Test
    fun contactUsHandsTheDiagnosticsReportToTheMailApp() {
        val screen = openFromDrawer(MenuId.CONTACT_US)
        assertTrue(screen is ContactUsTemplateFragment_)
        assertTopBar(screen.requireView(), R.string.HelpContactUs)

        screen.requireView().findViewById<View>(R.id.btnContactUsMail).performClick()
        // nextStartedActivity takes the next intent the activity started; it is null if the click
        // started none, and the next line then fails.
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val mail = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        assertEquals("mailto", mail.data!!.scheme)
        assertEquals(listOf(activity.getString(R.string.ContactUsMailAddress)), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)!!.toList())
        // The report is built again here, so this holds only while buildDiagnosticsReport gives
        // the same text on both calls.
        assertEquals(buildDiagnosticsReport(activity), mail.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun aboutShowsVersionsAndTheLegalPageOnlyWhenGiven() {
        val screen = openFromDrawer(MenuId.ABOUT)
        assertTrue(screen is AboutFragment)
        assertTopBar(screen.requireView(), R.string.MenuAbout)
        val versions = screen.requireView().findViewById<TextView>(R.id.tvAboutVersions).text.toString()
        // The versions are joined one per line in the order app, SDK, core.
        assertEquals("App version: 8.0.8\nSDK version: 8.0.8 (2012291639)\nCore version: " + CoreInfo.version(), versions)
        assertEquals(View.GONE, screen.requireView().findViewById<View>(R.id.wvAboutLegal).visibility)

        val defaults = SdkConfigs.appSettings
        // SdkConfigs.appSettings is global, so only the legal URL is changed; sentryDsn and
        // environment are still read from the saved defaults.
        SdkConfigs.appSettings = object : AppSettings() {
            override val sentryDsn: String? get() = defaults.sentryDsn
            override val environment: String? get() = defaults.environment
            override fun getLocalizedLegalUrl(locale: String) = "https://legal.example/$locale/terms.html"
        }
        try {
            // The About screen is opened again so that its view is built while the overridden
            // settings are in place.
            val legal = openFromDrawer(MenuId.ABOUT).requireView().findViewById<WebView>(R.id.wvAboutLegal)
            assertEquals(View.VISIBLE, legal.visibility)
            // The expected URL assumes the screen passes the language "en" as the locale.
            assertEquals("https://legal.example/en/terms.html", shadowOf(legal).lastLoadedUrl)
        } finally {
            // Restoring the settings in finally keeps the override from leaking into later tests,
            // even when an assertion above fails.
            SdkConfigs.appSettings = defaults
        }
    }

    private fun View.findViewsWithText(text: Int): Boolean {
        val found = ArrayList<View>()
        // FIND_VIEWS_WITH_TEXT matches this view and its descendants whose text contains the
        // string, ignoring case.
        findViewsWithText(found, activity.getString(text), View.FIND_VIEWS_WITH_TEXT)
        return found.isNotEmpty()
    }
}
