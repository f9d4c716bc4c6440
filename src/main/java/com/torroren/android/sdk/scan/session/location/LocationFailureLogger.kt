/*
 * Failure listener for location tasks that logs only the exception's message, which may be null.
 */
package com.torroren.android.sdk.scan.session.location

import com.torroren.android.core.util.log.Logger
import com.google.android.gms.tasks.OnFailureListener

/**
 * Logs failures in location providing.
 */
object LocationFailureLogger : OnFailureListener {
	override fun onFailure(exception: Exception) {
		Logger.log(exception.message)
	}
}
