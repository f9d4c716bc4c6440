/*
 * Ties IntroScanFragment into AndroidAnnotations view binding and bean lookup. onCreate fetches
 * the core, delegate and service-control instances while this fragment's notifier is current.
 * onCreateView keeps the root, and onViewCreated fires onViewChanged, which binds every view field
 * by id and then runs init and initOverride. onDestroyView clears those references. The other
 * overrides send each callback to the superclass on the main thread: they call it directly when
 * already there and otherwise post it through UiThreadExecutor.
 */
package com.torroren.android.ui.scan;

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
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torroren.android.elsewedy.R;
import com.torroren.android.sdk.commons.callbacks.FinishCallback;
import com.torroren.android.sdk.integration.dtos.AvScanResult;
import com.torroren.android.sdk.scan.intro.IntroAnimator;
import com.torroren.android.sdk.scan.session.location.service.ServiceControl;
import com.torroren.android.sdk.scan.session.legacy.CoreDelegateLegacy_;
import com.torroren.android.sdk.scan.session.legacy.CoreLegacy_;
import com.torroren.avcore.legacy.dtos.StateLegacy;

import java.util.HashMap;
import java.util.Map;

import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.bean.BeanHolder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class ScanFragment
    extends IntroScanFragment
    implements BeanHolder,
               HasViews,
               OnViewChangedListener {
  /**
   * This is the root returned by onCreateView; internalFindViewById searches only below it, and it
   * is null before creation and after onDestroyView.
   */
  private View rootView;
  
  /**
   * onCreate makes this notifier current, so listeners registered during creation attach to this
   * fragment and fire on notifyViewChanged.
   */
  private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
  
  /**
   * Beans from putBean, keyed by class: a second put for the same class replaces the first, and
   * getBean returns null for a class never put.
   */
  private final Map<Class<?>, Object> injectedBeans_ = new HashMap<Class<?>, Object>();

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Any listener registered between this swap and the restore at the end of onCreate, this
    // fragment included, attaches to this fragment's notifier.
    OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
    OnViewChangedNotifier.registerOnViewChangedListener(this);
    // The collaborators are assigned before super.onCreate, so base-class creation code already
    // sees them set.
    coreControlLegacy = CoreLegacy_.getInstance_(getActivity());
    coreDelegate = CoreDelegateLegacy_.getInstance_(getActivity());
    serviceControl = ServiceControl.getInstance(getActivity());
    // Without this, Android never calls onCreateOptionsMenu or onOptionsItemSelected below.
    setHasOptionsMenu(true);
    super.onCreate(savedInstanceState);
    // Puts back the previous notifier so later registrations go to it again.
    OnViewChangedNotifier.replaceNotifier(previousNotifier);
  }

  @Override
  public android.view.View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // Keeps the base class's view when it returns one; otherwise inflates the scan layout
    // unattached, since the framework attaches the returned view.
    rootView = super.onCreateView(inflater, container, savedInstanceState);
    if (rootView == null) {
      rootView = inflater.inflate(R.layout.av_fragment_scan_legacy, container, false);
    }
    return rootView;
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    // Runs after the base setup, so onViewChanged binds fields against a complete hierarchy.
    onViewChangedNotifier_.notifyViewChanged(this);
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    inflater.inflate(com.torroren.android.elsewedy.R.menu.av_scan_screen, menu);
    super.onCreateOptionsMenu(menu, inflater);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // The torch item returns whatever onTorchOnOffClicked reports; other ids go to the base class.
    switch (item.getItemId()) {
      case R.id.menu_action_torch_on_off:
        return onTorchOnOffClicked();
      default:
        return super.onOptionsItemSelected(item);
    }
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    // Drops every bound view after super, because the fragment can outlive its view; onViewChanged
    // binds them again when a new view is created.
    rootView = null;
    rlBracketPreview = null;
    flCameraPreview = null;
    rlBracketLoading = null;
    rlCameraSlit = null;
    rlIntro = null;
    ivTopBarIcon = null;
    rlTopBar = null;
    flScanView = null;
    ivBracketCheck = null;
    tvIntro1 = null;
    tvIntro2 = null;
    tvInitialConnecting = null;
    ivIntroView = null;
    pbIntroView1 = null;
    pbIntroView2 = null;
  }

  @SuppressWarnings({"unchecked", "TypeParameterUnusedInFormals"})
  @Override
  public <T extends View> T internalFindViewById(int id) {
    // Before onCreateView or after onDestroyView there is no root, so every lookup yields null.
    if (rootView == null) {
      return null;
    }
    // The cast is unchecked, so a wrong T fails only at the caller's assignment, with
    // ClassCastException.
    return (T) rootView.findViewById(id);
  }

  @Override
  public void onViewChanged(HasViews hasViews) {
    // Each cast expects the layout to declare that id with that widget class: a missing id leaves
    // the field null, and another class throws ClassCastException.
    rlBracketPreview = (RelativeLayout) hasViews.internalFindViewById(R.id.rlBracketPreview);
    flCameraPreview = (FrameLayout) hasViews.internalFindViewById(R.id.flCameraPreview);
    rlBracketLoading = (RelativeLayout) hasViews.internalFindViewById(R.id.rlBracketLoading);
    rlCameraSlit = (RelativeLayout) hasViews.internalFindViewById(R.id.rlCameraSlit);
    rlIntro = (RelativeLayout) hasViews.internalFindViewById(R.id.rlIntro);
    ivTopBarIcon = (ImageView) hasViews.internalFindViewById(R.id.ivTopBarIcon);
    rlTopBar = (RelativeLayout) hasViews.internalFindViewById(R.id.rlTopBar);
    flScanView = (FrameLayout) hasViews.internalFindViewById(R.id.flScanView);
    ivBracketCheck = (ImageView) hasViews.internalFindViewById(R.id.ivBracketCheck);
    tvIntro1 = (TextView) hasViews.internalFindViewById(R.id.tvIntro1);
    tvIntro2 = (TextView) hasViews.internalFindViewById(R.id.tvIntro2);
    tvInitialConnecting = (TextView) hasViews.internalFindViewById(R.id.tvInitialConnecting);
    ivIntroView = (ImageView) hasViews.internalFindViewById(R.id.ivIntroView);
    pbIntroView1 = (ProgressBar) hasViews.internalFindViewById(R.id.pbIntroView1);
    pbIntroView2 = (ProgressBar) hasViews.internalFindViewById(R.id.pbIntroView2);
    // init and then initOverride run only after all fields above are bound.
    init();
    initOverride();
  }

  @Override
  public <T> void putBean(Class<T> beanClass, T bean) {
    injectedBeans_.put(beanClass, bean);
  }

  @SuppressWarnings({"unchecked", "TypeParameterUnusedInFormals"})
  @Override
  public <T> T getBean(Class<T> beanClass) {
    // Unchecked cast: only the class key links the stored bean to T.
    return (T) injectedBeans_.get(beanClass);
  }

  @Override
  protected void animateForResult(final int iconId, final FinishCallback callback, final boolean playSoundAndVibrate) {
    // On the main looper's thread the base method runs at once. From any other thread the call is
    // queued to the main thread with zero delay, and this method returns before the work runs.
    if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
      super.animateForResult(iconId, callback, playSoundAndVibrate);
    } else {
      // ScanFragment.super reaches the base implementation; a plain call would dispatch back to
      // this override. The final arguments let the queued task use the values passed.
      UiThreadExecutor.runTask("", new Runnable() {
        @Override
        public void run() {
          ScanFragment.super.animateForResult(iconId, callback, playSoundAndVibrate);
        }
      }, 0);
    }
  }

  /**
   * A caller off the main thread cannot assume the text is shown when this returns.
   */
  @Override
  public void authenticating(final String text) {
    if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
      super.authenticating(text);
    } else {
      UiThreadExecutor.runTask("", new Runnable() {
        @Override
        public void run() {
          ScanFragment.super.authenticating(text);
        }
      }, 0);
    }
  }

  /**
   * Tasks queued from one thread with zero delay run in queue order, so a completion queued after
   * earlier callbacks runs after them.
   */
  @Override
  public void authenticationCompleted(final AvScanResult output) {
    if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
      super.authenticationCompleted(output);
    } else {
      UiThreadExecutor.runTask("", new Runnable() {
        @Override
        public void run() {
          ScanFragment.super.authenticationCompleted(output);
        }
      }, 0);
    }
  }

  /**
   * On the main thread the base runs at once, so the failure can overtake calls still queued from
   * other threads.
   */
  @Override
  public void connectionFailure() {
    if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
      super.connectionFailure();
    } else {
      UiThreadExecutor.runTask("", new Runnable() {
        @Override
        public void run() {
          ScanFragment.super.connectionFailure();
        }
      }, 0);
    }
  }

  /**
   * Nothing is returned, so a background caller learns neither when nor whether the base ran.
   */
  @Override
  public void findingLabel() {
    if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
      super.findingLabel();
    } else {
      UiThreadExecutor.runTask("", new Runnable() {
        @Override
        public void run() {
          ScanFragment.super.findingLabel();
        }
      }, 0);
    }
  }

  /**
   * This hook is protected, so base-class calls to initIntro from a worker thread also land here
   * and move to the main thread.
   */
  @Override
  protected void initIntro() {
    if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
      super.initIntro();
    } else {
      UiThreadExecutor.runTask("", new Runnable() {
        @Override
        public void run() {
          ScanFragment.super.initIntro();
        }
      }, 0);
    }
  }

  /**
   * Nothing here cancels a posted call, so it runs even if a later callback has changed the state.
   */
  @Override
  public void labelDetected() {
    if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
      super.labelDetected();
    } else {
      UiThreadExecutor.runTask("", new Runnable() {
        @Override
        public void run() {
          ScanFragment.super.labelDetected();
        }
      }, 0);
    }
  }

  /**
   * The busy flag and core state go to the base together as the pair passed in.
   */
  @Override
  public void networkBusyStateChanged(final boolean isBusy, final StateLegacy currentCoreState) {
    if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
      super.networkBusyStateChanged(isBusy, currentCoreState);
    } else {
      UiThreadExecutor.runTask("", new Runnable() {
        @Override
        public void run() {
          ScanFragment.super.networkBusyStateChanged(isBusy, currentCoreState);
        }
      }, 0);
    }
  }

  /**
   * playSoundAndVibrate is forwarded unchanged, so sound and vibration follow the same thread
   * rule.
   */
  @Override
  public void onShowAnimateResultEvent(final AvScanResult result, final boolean playSoundAndVibrate) {
    if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
      super.onShowAnimateResultEvent(result, playSoundAndVibrate);
    } else {
      UiThreadExecutor.runTask("", new Runnable() {
        @Override
        public void run() {
          ScanFragment.super.onShowAnimateResultEvent(result, playSoundAndVibrate);
        }
      }, 0);
    }
  }

  /**
   * Called from a worker thread, the torch changes only when the main thread reaches the posted
   * task.
   */
  @Override
  public void setTorch(final boolean on) {
    if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
      super.setTorch(on);
    } else {
      UiThreadExecutor.runTask("", new Runnable() {
        @Override
        public void run() {
          ScanFragment.super.setTorch(on);
        }
      }, 0);
    }
  }

  /**
   * Same dispatch and arguments as onShowAnimateResultEvent, for error results.
   */
  @Override
  public void showAnimatedErrorResult(final AvScanResult result, final boolean playSoundAndVibrate) {
    if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
      super.showAnimatedErrorResult(result, playSoundAndVibrate);
    } else {
      UiThreadExecutor.runTask("", new Runnable() {
        @Override
        public void run() {
          ScanFragment.super.showAnimatedErrorResult(result, playSoundAndVibrate);
        }
      }, 0);
    }
  }

  /**
   * Like initIntro, base-class calls land here and move to the main thread.
   */
  @Override
  protected void showBracket() {
    if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
      super.showBracket();
    } else {
      UiThreadExecutor.runTask("", new Runnable() {
        @Override
        public void run() {
          ScanFragment.super.showBracket();
        }
      }, 0);
    }
  }

  /**
   * Several states posted in a row reach the base in queue order.
   */
  @Override
  public void showScanState(final IntroAnimator.IntroState state) {
    if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
      super.showScanState(state);
    } else {
      UiThreadExecutor.runTask("", new Runnable() {
        @Override
        public void run() {
          ScanFragment.super.showScanState(state);
        }
      }, 0);
    }
  }

  /**
   * The text is forwarded unchanged under the same main-thread rule.
   */
  @Override
  public void showToast(final String text) {
    if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
      super.showToast(text);
    } else {
      UiThreadExecutor.runTask("", new Runnable() {
        @Override
        public void run() {
          ScanFragment.super.showToast(text);
        }
      }, 0);
    }
  }

  /**
   * Takes no arguments, so the posted task needs no captured values.
   */
  @Override
  public void showUpdateRequired() {
    if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
      super.showUpdateRequired();
    } else {
      UiThreadExecutor.runTask("", new Runnable() {
        @Override
        public void run() {
          ScanFragment.super.showUpdateRequired();
        }
      }, 0);
    }
  }

  /**
   * Same direct-or-posted dispatch as the methods above.
   */
  @Override
  public void showUsabilityId() {
    if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
      super.showUsabilityId();
    } else {
      UiThreadExecutor.runTask("", new Runnable() {
        @Override
        public void run() {
          ScanFragment.super.showUsabilityId();
        }
      }, 0);
    }
  }

  /**
   * Protected like initIntro and showBracket, so base-class calls from any thread reach the base
   * only on the main thread.
   */
  @Override
  protected void updateCameraFocusTimer() {
    if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
      super.updateCameraFocusTimer();
    } else {
      UiThreadExecutor.runTask("", new Runnable() {
        @Override
        public void run() {
          ScanFragment.super.updateCameraFocusTimer();
        }
      }, 0);
    }
  }
}
