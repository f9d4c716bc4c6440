/*
 * Shows a list of five troubleshooting options and opens a web page fragment for the option the
 * user taps. The options and their adapter are built lazily, the first time onStart touches them.
 * By then the fragment is attached and its view has been inflated by onCreateView. onStart also
 * colours and sizes the top bar from the app branding before it binds the list. A tap replaces the
 * content_frame container with TroubleshootingWebTemplateFragment_, passes the tapped position as
 * an argument and adds the change to the back stack.
 */
package com.torroren.android.sdk.brand.views.troubleshooting

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.Fragment
import com.torroren.android.app.config.SdkConfigs
import com.torroren.android.elsewedy.R
import com.torroren.android.ui.dialog.adapter.ListItemAdapter
import com.torroren.android.ui.dialog.item.ListItem
import com.torroren.android.util.display.DisplayMetricsHelper

class TroubleshootingFragment : Fragment() {
    /**
     * Built lazily because resources needs an attached fragment. The order of the entries matters:
     * the index of each entry is the position sent to the web template fragment.
     */
    protected val items by lazy {
        arrayOf(
            ListItem(
                resources.getString(R.string.TroubleshootingOption1),
                R.drawable.ic_keyboard_arrow_right_white_24dp
            ),
            ListItem(
                resources.getString(R.string.TroubleshootingOption2),
                R.drawable.ic_keyboard_arrow_right_white_24dp
            ),
            ListItem(
                resources.getString(R.string.TroubleshootingOption3),
                R.drawable.ic_keyboard_arrow_right_white_24dp
            ),
            ListItem(
                resources.getString(R.string.TroubleshootingOption4),
                R.drawable.ic_keyboard_arrow_right_white_24dp
            ),
            ListItem(
                resources.getString(R.string.TroubleshootingOption5),
                R.drawable.ic_keyboard_arrow_right_white_24dp
            )
        )
    }

    /**
     * requireActivity throws if the fragment is not attached. The lazy delegate creates the
     * adapter once and reuses it on every later onStart.
     */
    protected val menuAdapter by lazy {
        ListItemAdapter(
            requireActivity(), items
        )
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_troubleshooting, container, false)
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onStart() {
        super.onStart()

        val context = context
        // Branding is applied only when a context is available; the list is bound either way.
        if (context is Context) {
            val branding = SdkConfigs.appSettings.branding
            requireView().findViewById<RelativeLayout>(R.id.rlTopBar)
                .setBackgroundColor(branding.fragmentBackgroundTitle(context))
            // Sets the top bar height to the action bar height, with the fractional part dropped
            // by toInt.
            requireView().findViewById<RelativeLayout>(R.id.rlTopBar).layoutParams.height =
                DisplayMetricsHelper.getActionBarHeight(context).toInt()

            var title = requireView().findViewById<AppCompatTextView>(R.id.tvTopBarTitle)
            title.setTextColor(branding.fragmentTextTitle())
        }

        requireView().findViewById<ListView>(R.id.lvTroubleshooting).adapter = menuAdapter
        // The position runs from 0 to 4 and matches an index into items.
        requireView().findViewById<ListView>(R.id.lvTroubleshooting).setOnItemClickListener { parent, view, position, id ->
            var fragment = TroubleshootingWebTemplateFragment_()

            val args = Bundle()
            args.putInt("TROUBLESHOOTING_PAGE_WEB_INFO", position)
            fragment.arguments = args

            // The back stack entry name is the class name with the position appended, so each
            // option gets its own entry name.
            requireActivity().supportFragmentManager.beginTransaction().replace(R.id.content_frame, fragment, null).addToBackStack(
                TroubleshootingWebTemplateFragment_::class.java.name+position).commit()
        }
    }
}
