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
public final class ResetAction implements Function0<Unit> {
    public static final ResetAction INSTANCE = new ResetAction();

    private ResetAction() {
    }

    @Override
    public final Unit invoke() {
        return Unit.INSTANCE;
    }
}
