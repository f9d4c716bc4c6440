/*
 * Lazily creates one StorageService_ on the application context and sets its coreLegacy field to
 * the shared CoreLegacy_ singleton, so storage works through the same core wrapper as the scan
 * delegate. The first caller's context is the one kept.
 */
package com.torroren.android.sdk.scan.session.storage;

import android.content.Context;

import com.torroren.android.sdk.scan.session.legacy.CoreLegacy_;

import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * Singleton holder of the storage service; injects the core wrapper whose context it uses.
 */
public final class StorageService_
    extends StorageService
{
    private Context context_;
    private static StorageService_ instance_;

    private StorageService_(Context context) {
        context_ = context;
    }

    public static StorageService_ getInstance_(Context context) {
        if (instance_ == null) {
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            instance_ = new StorageService_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private void init_() {
        // If nothing has requested the core wrapper yet, this call creates it.
        this.coreLegacy = CoreLegacy_.getInstance_(context_);
    }
}
