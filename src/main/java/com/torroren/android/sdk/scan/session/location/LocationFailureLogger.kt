package com.torroren.android.sdk.scan.session.location

import com.torroren.android.common.util.logging.Logger
import f.b.a.b.f.e_2

/**
 * Logs failures in location providing.
 */
object LocationFailureLogger : e_2 {
	/**
	 * Only the message is logged; the stack trace is dropped.
	 */
	override fun d(it: Exception) {
		Logger.log(it.message)
	}
}
