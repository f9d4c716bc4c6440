/*
 * Lazily builds one process-wide instance of the core delegate on the application context and
 * points its coreControlLegacy field at the shared CoreLegacy_ singleton, so the delegate reports
 * through the same core wrapper that other holders obtain. The first caller's context decides;
 * later calls return the existing instance.
 */
package com.torroren.android.sdk.scan.session.legacy;

import android.content.Context;

import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * Singleton holder of the core delegate; injects the core wrapper it reports through.
 */
public final class CoreDelegateLegacy_
    extends CoreDelegateLegacy
{
    private Context context_;
    private static CoreDelegateLegacy_ instance_;

    private CoreDelegateLegacy_(Context context) {
        context_ = context;
    }

    public static CoreDelegateLegacy_ getInstance_(Context context) {
        if (instance_ == null) {
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            // The application context is kept rather than the caller's, so the singleton never
            // holds on to an activity.
            instance_ = new CoreDelegateLegacy_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private void init_() {
        this.coreControlLegacy = CoreLegacy_.getInstance_(context_);
    }
}
