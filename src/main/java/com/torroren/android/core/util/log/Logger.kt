/*
 * Thin static wrappers over android.util.Log. The untagged methods write under one shared tag, and
 * the methods that take a Class write under that class's simple name. Tagged fixes a class name
 * once and formats its messages with String.format. The alias methods forward to debug or error,
 * so each level keeps its tag and null handling in one place.
 */
package com.torroren.android.core.util.log

import android.util.Log

/**
 * The app's one logger, written to logcat (android.util.Log).
 */
object Logger {

    private const val TAG = "TorroRen"

    @JvmStatic
    fun d(clazz: Class<*>, message: String?) {
        // A null message is logged as an empty string.
        Log.d(clazz.simpleName, message.orEmpty())
    }

    @JvmStatic
    fun debug(message: String?) {
        Log.d(TAG, message.orEmpty())
    }

    @JvmStatic
    fun log(message: String?) {
        Log.i(TAG, message.orEmpty())
    }

    @JvmStatic
    fun warn(message: String?, throwable: Throwable?) {
        Log.w(TAG, message, throwable)
    }

    @JvmStatic
    fun warning(clazz: Class<*>, message: String?) {
        Log.w(clazz.simpleName, message.orEmpty())
    }

    @JvmStatic
    fun error(message: String?) {
        Log.e(TAG, message.orEmpty())
    }

    @JvmStatic
    fun error(message: String?, throwable: Throwable?) {
        Log.e(TAG, message, throwable)
    }

    @JvmStatic
    fun exception(message: String?, throwable: Throwable?) = error(message, throwable)

    @JvmStatic
    fun logDebug(message: String?) = debug(message)

    @JvmStatic
    fun logError(message: String?) = error(message)

    @JvmStatic
    fun logError(message: String?, throwable: Throwable?) = error(message, throwable)

    /** A logger writing under the simple name of [clazz]; messages are format strings of [args]. */
    @JvmStatic
    fun tag(clazz: Class<*>): Tagged = Tagged(clazz.simpleName)

    class Tagged(private val tag: String) {
        fun d(message: String, vararg args: Any?) {
            Log.d(tag, format(message, args))
        }

        fun e(message: String, vararg args: Any?) {
            Log.e(tag, format(message, args))
        }

        // With no args the text is logged as it is, so a literal percent sign cannot make
        // String.format throw. For example, d("100% done") logs unchanged, while d("%d items", 3)
        // logs "3 items".
        private fun format(message: String, args: Array<out Any?>) =
            if (args.isEmpty()) message else String.format(message, *args)
    }
}
