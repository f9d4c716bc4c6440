/*
 * Inflates fragment_tutorial, fills the base's view fields and runs its init once the view exists.
 * onCreate registers this fragment on its own notifier. onViewCreated fires that notifier, and
 * onViewChanged then looks the views up through internalFindViewById. onDestroyView drops the view
 * references again.
 */
package com.torroren.android.sdk.brand.views.tutorial;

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
 * Subclass that inflates the tutorial layout and binds its views. Create it (or build it through
 * builder()) instead of the base.
 */
public final class TutorialMainTemplateFragment_
  extends TutorialMainTemplateFragment
  implements HasViews, OnViewChangedListener
{
  private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
  private View contentView_;

  public static FragmentBuilder_ builder() {
    return new FragmentBuilder_();
  }

  private void init_(Bundle savedInstanceState) {
    OnViewChangedNotifier.registerOnViewChangedListener(this);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // The static registration in init_ goes to whichever notifier is current, so this instance's
    // notifier is swapped in around it and the previous one is restored afterwards.
    OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
    init_(savedInstanceState);
    super.onCreate(savedInstanceState);
    OnViewChangedNotifier.replaceNotifier(previousNotifier);
  }

  @Override
  public<T extends View> T internalFindViewById(int id) {
    // Null before onCreateView and after onDestroyView, so lookups at those times find nothing.
    return (contentView_ == null)?(null):(T) contentView_.findViewById(id);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    contentView_ = super.onCreateView(inflater, container, savedInstanceState);
    if (contentView_ == null) {
      // Taken when the base supplies no view; attachToRoot is false because the fragment manager
      // adds the view to the container itself.
      contentView_ = inflater.inflate(R.layout.fragment_tutorial, container, false);
    }
    return contentView_;
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    // Clearing these fields stops the destroyed view hierarchy from being held until the next
    // onCreateView.
    contentView_ = null;
    rlTopBar = null;
    tvTopBarTitle = null;
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    // Fires onViewChanged, so init runs only after the fields are bound.
    onViewChangedNotifier_.notifyViewChanged(this);
  }

  @Override
  public void onViewChanged(HasViews hasViews) {
    this.rlTopBar = hasViews.internalFindViewById(R.id.rlTopBar);
    this.tvTopBarTitle = hasViews.internalFindViewById(R.id.tvTopBarTitle);
    init();
  }

  public static class FragmentBuilder_ extends FragmentBuilder<FragmentBuilder_, TutorialMainTemplateFragment> {

    @Override
    public TutorialMainTemplateFragment build() {
      TutorialMainTemplateFragment_ fragment_ = new TutorialMainTemplateFragment_();
      fragment_.setArguments(args);
      return fragment_;
    }
  }
}
