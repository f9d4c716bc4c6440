/*
 * Extends the legacy scan fragment with AndroidAnnotations wiring. onCreate injects the core
 * control, core delegate and service control from the activity, and onCreateView keeps the root
 * view. onViewCreated then fires a notifier whose onViewChanged binds the view fields and calls
 * init(). Fifteen callback overrides, from animateForResult to updateCameraFocusTimer, run the
 * superclass body at once on the main thread and otherwise repost it there through
 * UiThreadExecutor. onDestroyView drops the bound views.
 */
package com.torroren.android.sdk.scan.legacy;

import android.os.Bundle;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.torroren.android.elsewedy.R;
import com.torroren.android.sdk.commons.callbacks.FinishCallback;
import com.torroren.android.sdk.integration.dtos.AvScanResult;
import com.torroren.android.sdk.scan.session.legacy.CoreDelegateLegacy_;
import com.torroren.android.sdk.scan.session.legacy.CoreLegacy_;
import com.torroren.avcore.legacy.dtos.StateLegacy;

import java.util.HashMap;
import java.util.Map;

import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.bean.BeanHolder;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class ScanFragmentTemplateLegacy_
  extends ScanFragmentTemplateLegacy
  implements BeanHolder, HasViews, OnViewChangedListener
{
  /**
   * Installed only during onCreate; the listener registered in init_ lands here, and onViewCreated
   * fires it so the views get bound.
   */
  private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
  /**
   * Root view from onCreateView; while it is null, before creation or after onDestroyView, every
   * lookup yields null.
   */
  private View contentView_;
  /**
   * Helpers stored by class: a later put replaces an earlier one for the same class, and an absent
   * class yields null.
   */
  private final Map<Class<?>, Object> beans_ = new HashMap<>();
  
  public static FragmentBuilder_ builder() {
    return new FragmentBuilder_();
  }
  
  /**
   * Runs while onViewChangedNotifier_ is the current notifier, so the registration attaches to it;
   * the three collaborators are assigned before the superclass onCreate runs.
   */
  private void init_(Bundle savedInstanceState) {
    OnViewChangedNotifier.registerOnViewChangedListener(this);
    coreControlLegacy = CoreLegacy_.getInstance_(getActivity());
    coreDelegate = CoreDelegateLegacy_.getInstance_(getActivity());
    serviceControl = com.torroren.android.sdk.scan.session.location.service.ServiceControl.getInstance(getActivity());
    // Without this flag the options callbacks below are not invoked and the torch item never
    // appears.
    setHasOptionsMenu(true);
  }
  
  @Override
  protected void animateForResult(final int backgroundResource, final FinishCallback callback, final boolean playSoundAndVibrate) {
    if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
      super.animateForResult(backgroundResource, callback, playSoundAndVibrate);
      return;
    }
    // The first argument is the task id, left empty, and the last is the delay in milliseconds;
    // zero queues the task for the next main-loop turn.
    UiThreadExecutor.runTask("", new Runnable() {
      @Override
      public void run() {
        // Targets the superclass body directly, skipping this override's thread check, which the
        // posted task no longer needs.
        ScanFragmentTemplateLegacy_.super.animateForResult(backgroundResource, callback, playSoundAndVibrate);
      }
    }
    , 0);
  }
  
  @Override
  public void authenticating(final String SLID) {
    if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
      super.authenticating(SLID);
      return;
    }
    UiThreadExecutor.runTask("", new Runnable() {
      @Override
      public void run() {
        ScanFragmentTemplateLegacy_.super.authenticating(SLID);
      }
    }
    , 0);
  }
  
  @Override
  public void authenticationCompleted(final AvScanResult scanResult) {
    if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
      super.authenticationCompleted(scanResult);
      return;
    }
    UiThreadExecutor.runTask("", new Runnable() {
      @Override
      public void run() {
        ScanFragmentTemplateLegacy_.super.authenticationCompleted(scanResult);
      }
    }
    , 0);
  }
  
  @Override
  public void connectionFailure() {
    if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
      super.connectionFailure();
      return;
    }
    UiThreadExecutor.runTask("", new Runnable() {
      @Override
      public void run() {
        ScanFragmentTemplateLegacy_.super.connectionFailure();
      }
    }
    , 0);
  }
  
  @Override
  public void findingLabel() {
    if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
      super.findingLabel();
      return;
    }
    UiThreadExecutor.runTask("", new Runnable() {
      @Override
      public void run() {
        ScanFragmentTemplateLegacy_.super.findingLabel();
      }
    }
    , 0);
  }
  
  @SuppressWarnings({
    "unchecked",
    "TypeParameterUnusedInFormals"
  })
  @Override
  public<T> T getBean(Class<T> beanClass) {
    return (T) beans_.get(beanClass);
  }

  @Override
  public<T extends View> T internalFindViewById(int id) {
    return (contentView_ == null)?(null):(T) contentView_.findViewById(id);
  }

  @Override
  public void labelDetected() {
    if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
      super.labelDetected();
      return;
    }
    UiThreadExecutor.runTask("", new Runnable() {
      @Override
      public void run() {
        ScanFragmentTemplateLegacy_.super.labelDetected();
      }
    }
    , 0);
  }
  
  @Override
  public void networkBusyStateChanged(final boolean isBusy, final StateLegacy currentCoreState) {
    if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
      super.networkBusyStateChanged(isBusy, currentCoreState);
      return;
    }
    UiThreadExecutor.runTask("", new Runnable() {
      @Override
      public void run() {
        ScanFragmentTemplateLegacy_.super.networkBusyStateChanged(isBusy, currentCoreState);
      }
    }
    , 0);
  }
  
  @Override
  public void onCreate(Bundle savedInstanceState) {
    OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
    init_(savedInstanceState);
    super.onCreate(savedInstanceState);
    OnViewChangedNotifier.replaceNotifier(previousNotifier);
  }
  
  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    inflater.inflate(R.menu.av_scan_screen, menu);
    super.onCreateOptionsMenu(menu, inflater);
  }
  
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // A non-null superclass view wins; only null falls back to the layout without intro, inflated
    // unattached because the fragment manager attaches it.
    contentView_ = super.onCreateView(inflater, container, savedInstanceState);
    if (contentView_ == null) {
      contentView_ = inflater.inflate(R.layout.av_fragment_scan_wo_intro, container, false);
    }
    return contentView_;
  }
  
  @Override
  public void onDestroyView() {
    // The superclass runs first, while the fields are still set; afterwards the references stay
    // null until onViewChanged binds a new view.
    super.onDestroyView();
    contentView_ = null;
    rlBracketPreview = null;
    flCameraPreview = null;
    rlBracketLoading = null;
    rlCameraSlit = null;
    rlIntro = null;
    ivTopBarIcon = null;
    rlTopBar = null;
    flScanView = null;
    ivBracketCheck = null;
  }
  
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Only the torch item is handled here, and onTorchOnOffClicked's return decides whether it
    // counts as consumed; every other id goes to the superclass.
    switch (item.getItemId()) {
      case R.id.menu_action_torch_on_off:
      return onTorchOnOffClicked();
    }
    return super.onOptionsItemSelected(item);
  }
  
  @Override
  public void onShowAnimateResultEvent(final AvScanResult scanResult, final boolean playSoundAndVibrate) {
    if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
      super.onShowAnimateResultEvent(scanResult, playSoundAndVibrate);
      return;
    }
    UiThreadExecutor.runTask("", new Runnable() {
      @Override
      public void run() {
        ScanFragmentTemplateLegacy_.super.onShowAnimateResultEvent(scanResult, playSoundAndVibrate);
      }
    }
    , 0);
  }
  
  @Override
  public void onViewChanged(HasViews hasViews) {
    rlBracketPreview = (RelativeLayout) hasViews.internalFindViewById(R.id.rlBracketPreview);
    flCameraPreview = (FrameLayout) hasViews.internalFindViewById(R.id.flCameraPreview);
    rlBracketLoading = (RelativeLayout) hasViews.internalFindViewById(R.id.rlBracketLoading);
    rlCameraSlit = (RelativeLayout) hasViews.internalFindViewById(R.id.rlCameraSlit);
    rlIntro = (RelativeLayout) hasViews.internalFindViewById(R.id.rlIntro);
    ivTopBarIcon = (ImageView) hasViews.internalFindViewById(R.id.ivTopBarIcon);
    rlTopBar = (RelativeLayout) hasViews.internalFindViewById(R.id.rlTopBar);
    flScanView = (FrameLayout) hasViews.internalFindViewById(R.id.flScanView);
    ivBracketCheck = (ImageView) hasViews.internalFindViewById(R.id.ivBracketCheck);
    init();
  }
  
  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    onViewChangedNotifier_.notifyViewChanged(this);
  }
  
  @Override
  public<T> void putBean(Class<T> beanClass, T bean) {
    beans_.put(beanClass, bean);
  }

  @Override
  public void setTorch(final boolean value) {
    if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
      super.setTorch(value);
      return;
    }
    UiThreadExecutor.runTask("", new Runnable() {
      @Override
      public void run() {
        ScanFragmentTemplateLegacy_.super.setTorch(value);
      }
    }
    , 0);
  }
  
  @Override
  public void showAnimatedErrorResult(final AvScanResult scanResult, final boolean playSoundAndVibrate) {
    if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
      super.showAnimatedErrorResult(scanResult, playSoundAndVibrate);
      return;
    }
    UiThreadExecutor.runTask("", new Runnable() {
      @Override
      public void run() {
        ScanFragmentTemplateLegacy_.super.showAnimatedErrorResult(scanResult, playSoundAndVibrate);
      }
    }
    , 0);
  }
  
  @Override
  protected void showBracket() {
    if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
      super.showBracket();
      return;
    }
    UiThreadExecutor.runTask("", new Runnable() {
      @Override
      public void run() {
        ScanFragmentTemplateLegacy_.super.showBracket();
      }
    }
    , 0);
  }
  
  @Override
  public void showToast(final String text) {
    if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
      super.showToast(text);
      return;
    }
    UiThreadExecutor.runTask("", new Runnable() {
      @Override
      public void run() {
        ScanFragmentTemplateLegacy_.super.showToast(text);
      }
    }
    , 0);
  }
  
  @Override
  public void showUpdateRequired() {
    if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
      super.showUpdateRequired();
      return;
    }
    UiThreadExecutor.runTask("", new Runnable() {
      @Override
      public void run() {
        ScanFragmentTemplateLegacy_.super.showUpdateRequired();
      }
    }
    , 0);
  }
  
  @Override
  public void showUsabilityId() {
    if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
      super.showUsabilityId();
      return;
    }
    UiThreadExecutor.runTask("", new Runnable() {
      @Override
      public void run() {
        ScanFragmentTemplateLegacy_.super.showUsabilityId();
      }
    }
    , 0);
  }
  
  @Override
  protected void updateCameraFocusTimer() {
      if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
        super.updateCameraFocusTimer();
        return;
      }
      UiThreadExecutor.runTask("", new Runnable() {
        @Override
        public void run() {
          ScanFragmentTemplateLegacy_.super.updateCameraFocusTimer();
        }
      }
      , 0);
  }

  /**
   * Builds instances of this subclass, returned typed as the base fragment, with the arguments
   * collected by the builder.
   */
  public static class FragmentBuilder_ extends FragmentBuilder<FragmentBuilder_, ScanFragmentTemplateLegacy> {
    
    @Override
    public ScanFragmentTemplateLegacy build() {
      ScanFragmentTemplateLegacy_ fragment = new ScanFragmentTemplateLegacy_();
      fragment.setArguments(args);
      return fragment;
    }
  }
}
