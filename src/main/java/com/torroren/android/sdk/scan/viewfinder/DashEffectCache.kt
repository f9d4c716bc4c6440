package com.torroren.android.sdk.scan.viewfinder

import android.graphics.DashPathEffect

/**
 * Caches a dash-effect and reuses it as long as its parameters stay the same.
 */
internal class DashEffectCache {
    private var dashLength = 0f
    private var gapLength = 0f
    private var phase = 0f

    private var cachedEffect: DashPathEffect? = null

    /**
     * Creates a new dash-effect if parameters are differing from the cache.
     * Returns the newly cached or reused dash-effect.
     *
     * @param dashLength The desired dash-effect length.
     * @param gapLength The desired dash-effect gap.
     * @param phase The desired dash-effect phase.
     */
    fun getDashEffect(dashLength: Float, gapLength: Float, phase: Float): DashPathEffect? {
        // Parameters are compared by exact float equality, so any change builds a new effect. The
        // fields start at 0, so a first call with (0, 0, 0) returns null.
        if (this.dashLength != dashLength
                || this.gapLength != gapLength
                || this.phase != phase) {
            this.dashLength = dashLength
            this.gapLength = gapLength
            this.phase = phase

            // The two-element interval array means one dash and one gap repeat along the path,
            // shifted by phase.
            cachedEffect = DashPathEffect(floatArrayOf(dashLength, gapLength), phase)
        }

        return cachedEffect
    }
}
