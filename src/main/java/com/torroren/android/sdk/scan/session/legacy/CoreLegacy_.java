/*
 * Lazily creates the single CoreLegacy_ on the application context, and init_ copies that context
 * into the inherited context field that start uses to read the SDK settings. CoreDelegateLegacy_
 * and StorageService_ both obtain this same instance.
 */
package com.torroren.android.sdk.scan.session.legacy;

import android.content.Context;

import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * Singleton holder of the core wrapper, created once with the application context.
 */
public final class CoreLegacy_
    extends CoreLegacy
{
    private Context context_;
    private static CoreLegacy_ instance_;

    private CoreLegacy_(Context context) {
        context_ = context;
    }

    public static CoreLegacy_ getInstance_(Context context) {
        if (instance_ == null) {
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            instance_ = new CoreLegacy_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private void init_() {
        this.context = context_;
    }
}
