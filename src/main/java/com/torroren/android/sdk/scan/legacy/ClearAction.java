/*
 * A shared Unit-returning singleton, for places that require a Function0 callback but should leave
 * all state unchanged.
 */
package com.torroren.android.sdk.scan.legacy;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * Action that does nothing.
 */
public final class ClearAction implements Function0<Unit> {
    public static final ClearAction INSTANCE = new ClearAction();

    private ClearAction() {
    }

    @Override
    public final Unit invoke() {
        return Unit.INSTANCE;
    }
}
