/*
 * Fragment for the label-scanning tutorial screen, whose top bar is styled by styleTopBar once its
 * views are bound. The fields stay null until TutorialMainTemplateFragment_ fills them from the
 * inflated layout and then calls init.
 */
package com.torroren.android.sdk.brand.views.tutorial

import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.Fragment
import com.torroren.android.elsewedy.R
import com.torroren.android.sdk.brand.views.styleTopBar
import org.androidannotations.annotations.AfterViews
import org.androidannotations.annotations.EFragment
import org.androidannotations.annotations.ViewById

/**
 * Shows how to scan a label. Create TutorialMainTemplateFragment_, which inflates the layout and
 * binds the views.
 */
@EFragment(R.layout.fragment_tutorial)
open class TutorialMainTemplateFragment : Fragment() {

    @ViewById
    @JvmField
    protected var rlTopBar: RelativeLayout? = null

    @ViewById
    @JvmField
    protected var tvTopBarTitle: AppCompatTextView? = null

    @AfterViews
    protected fun init() {
        // The !! throws if the layout lacks either view.
        styleTopBar(requireContext(), rlTopBar!!, tvTopBarTitle!!)
    }
}
