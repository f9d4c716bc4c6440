/*
 * Connects the annotated page fragment to the lifecycle. pageIndex is copied from the arguments in
 * setArguments and again in onCreate, and onCreateView inflates the layout. onViewCreated fires
 * this instance's notifier, whose onViewChanged binds the top bar and the web view and then calls
 * init to load the page. onDestroyView drops the view references. The builder stores the index
 * under PAGE_INDEX_ARG and builds this subclass.
 */
package com.torroren.android.sdk.brand.views.troubleshooting;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.torroren.android.elsewedy.R;

import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * Subclass that reads the page index from the arguments, inflates the page layout and binds its
 * views. Create it (or build it through builder().pageIndex(i)) instead of the base.
 */
public final class TroubleshootingWebTemplateFragment_
  extends TroubleshootingWebTemplateFragment
  implements HasViews, OnViewChangedListener
{
  public static final String PAGE_INDEX_ARG = "TROUBLESHOOTING_PAGE_WEB_INFO";
  private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
  private View contentView_;

  public static FragmentBuilder_ builder() {
    return new FragmentBuilder_();
  }

  private void init_(Bundle savedInstanceState) {
    OnViewChangedNotifier.registerOnViewChangedListener(this);
    // Reading the arguments here as well as in setArguments sets pageIndex before init runs,
    // however the arguments arrived.
    injectFragmentArguments_();
  }

  /**
   * A missing key keeps the field's default, page index 0.
   */
  private void injectFragmentArguments_() {
    Bundle args_ = getArguments();
    if (args_!= null) {
      if (args_.containsKey(PAGE_INDEX_ARG)) {
        this.pageIndex = args_.getInt(PAGE_INDEX_ARG);
      }
    }
  }

  @Override
  public void setArguments(Bundle args) {
    super.setArguments(args);
    // pageIndex follows the bundle as soon as it is set, for example right after build() and
    // before onCreate.
    injectFragmentArguments_();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
    init_(savedInstanceState);
    super.onCreate(savedInstanceState);
    OnViewChangedNotifier.replaceNotifier(previousNotifier);
  }

  @Override
  public<T extends View> T internalFindViewById(int id) {
    return (contentView_ == null)?(null):(T) contentView_.findViewById(id);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    contentView_ = super.onCreateView(inflater, container, savedInstanceState);
    if (contentView_ == null) {
      // The fallback inflates the layout named in @EFragment when the superclass makes no view.
      contentView_ = inflater.inflate(R.layout.fragment_troubleshooting_web, container, false);
    }
    return contentView_;
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    contentView_ = null;
    rlTopBar = null;
    tvTopBarTitle = null;
    // The web view is dropped along with the others, so the fragment holds no page view until the
    // next onCreateView.
    wvTroubleshooting = null;
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    onViewChangedNotifier_.notifyViewChanged(this);
  }

  @Override
  public void onViewChanged(HasViews hasViews) {
    this.rlTopBar = hasViews.internalFindViewById(R.id.rlTopBar);
    this.tvTopBarTitle = hasViews.internalFindViewById(R.id.tvTopBarTitle);
    this.wvTroubleshooting = hasViews.internalFindViewById(R.id.wvTroubleshooting);
    // Called after all three fields are bound, because init dereferences each of them with !!.
    init();
  }

  public static class FragmentBuilder_ extends FragmentBuilder<FragmentBuilder_, TroubleshootingWebTemplateFragment> {

    @Override
    public TroubleshootingWebTemplateFragment build() {
      TroubleshootingWebTemplateFragment_ fragment_ = new TroubleshootingWebTemplateFragment_();
      fragment_.setArguments(args);
      return fragment_;
    }

    /**
     * For example, builder().pageIndex(2).build() stores 2 under PAGE_INDEX_ARG, and the fragment
     * then shows page_3.html.
     */
    public FragmentBuilder_ pageIndex(int pageIndex) {
      args.putInt(PAGE_INDEX_ARG, pageIndex);
      return this;
    }
  }
}
