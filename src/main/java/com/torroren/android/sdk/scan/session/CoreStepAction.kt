/*
 * Function object that advances a CoreV7 by calling its step.
 */
package com.torroren.android.sdk.scan.session

import com.torroren.avcore.CoreV7

/**
 * Steps the given core.
 */
internal object CoreStepAction : (CoreV7) -> Unit {

	override fun invoke(safeCore: CoreV7) {
		safeCore.step()
	}
}
