package com.torroren.android.resources.styleables

import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.os.Process
import android.text.TextUtils
import com.torroren.android.sdk.commons.settings.AvSdkSettings
import com.torroren.android.sdk.integration.AvInfo
import com.torroren.android.sdk.integration.IAvFlowDelegate
import com.torroren.android.sdk.scan.session.IScanSessionDelegate
import com.fasterxml.jackson.databind.util.IgnorePropertiesUtil.Checker
import java.net.URL

internal fun checkArgument(expression: Boolean) {
    if (!expression) {
        throw IllegalArgumentException()
    }
}

internal fun checkArgumentWithMessage(expression: Boolean, errorMessage: Any?) {
    if (!expression) {
        throw IllegalArgumentException(errorMessage.toString())
    }
}

internal fun buildCheckerIfNeeded(toIgnore: Set<String>?, toInclude: Set<String>?): Checker? {
    var checker: Checker? = null
    // && binds tighter than ||. A non-null toInclude is enough on its own, while toIgnore
    // counts only when non-empty. Otherwise null is returned.
    if (toInclude != null || toIgnore != null && !toIgnore.isEmpty()) {
        checker = Checker.construct(toIgnore, toInclude)
    }
    return checker
}

fun checkSameLooper(handler: Handler) {
    val current = Looper.myLooper()
    // Threads without a looper give a null current looper, which also fails the check.
    if (current != handler.looper) {
        val currentName = if (current != null) current.thread.name else "null current looper"
        val handlerName = handler.looper.thread.name
        throw IllegalStateException("Must be called on $handlerName thread, but got $currentName.")
    }
}

@org.checkerframework.checker.nullness.qual.EnsuresNonNull("#1")
fun checkNotEmpty(string: String?): String? {
    // TextUtils.isEmpty treats null and "" alike, so a returned value is never null.
    if (TextUtils.isEmpty(string)) {
        throw IllegalArgumentException("Given String is empty or null")
    }
    return string
}

@org.checkerframework.checker.nullness.qual.EnsuresNonNull("#1")
fun checkNotEmptyWithMessage(string: String?, errorMessage: Any?): String? {
    if (TextUtils.isEmpty(string)) {
        throw IllegalArgumentException(errorMessage.toString())
    }
    return string
}

fun checkNotMainThread() {
    // On a thread with no looper, myLooper is null and never equals the main looper, so the check
    // passes.
    if (Looper.getMainLooper() == Looper.myLooper()) {
        throw IllegalStateException("Must not be called on the main application thread")
    }
}

@org.checkerframework.checker.nullness.qual.EnsuresNonNull("#1")
fun <T> checkNotNullWithMessage(reference: T?, errorMessage: Any?): T {
    if (reference == null) {
        throw NullPointerException(errorMessage.toString())
    }
    return reference
}

fun checkState(expression: Boolean) {
    if (!expression) {
        throw IllegalStateException()
    }
}

fun checkStateWithMessage(expression: Boolean, errorMessage: Any?) {
    if (!expression) {
        throw IllegalStateException(errorMessage.toString())
    }
}

/**
 * @return true if target is located inside ints, otherwise false
 */
internal fun containsInt(ints: IntArray, target: Int): Boolean {
    for (i in ints) {
        if (i == target) {
            return true
        }
    }
    return false
}

/**
 * Compares the elements with ==
 * @return true if target is located inside objects, otherwise false
 */
internal fun <T> containsObject(objects: Array<T>?, target: T): Boolean {
    // A null array counts as size 0, so the !! below never sees null.
    val count = objects?.size ?: 0
    for (i in 0 until count) {
        if (objects!![i] == target) {
            return true
        }
    }
    return false
}

/**
 * Matched by annotation name, so no direct reference to kotlin.Metadata is needed.
 */
fun Class<*>.isKotlinClass() = declaredAnnotations.any { it.annotationClass.java.name == "kotlin.Metadata" }

/**
 * Builds a diagnostics report with app, SDK, device and session details
 */
internal fun buildDiagnosticsReport(context: Context): String {
    val settings = AvSdkSettings(context)

    val appInfo = "\nSDK: 8.0.8(2012291639) - 2023-05-03T05:46:45Z\n" + "\n Device Agent: " + System.getProperty("http.agent") + "\n Device Info :" + (Build.MANUFACTURER + Build.MODEL)
    return "App-Entity: " + context.packageName + "\n" +
            "App-Info: " + appInfo + "\n" +
            "Core-Info: " + AvInfo.coreVersion() + "\n" +
            "Core-Settings: " + settings.coreV6Settings + "\n" +
            "Session-ID: " + settings.legacyRecentSessionId + "\n" +
            "Last-scanned-SLID: " + settings.recentSlid + "\n\n\n"
}

/**
 * Returns the device model without a leading manufacturer name.
 */
fun getDeviceName(): String {
    val manufacturer: String = Build.MANUFACTURER
    val model: String = Build.MODEL
    return if (model.startsWith(manufacturer)) {
        // replace removes every case-sensitive occurrence and keeps the separating space. For
        // example, manufacturer "Foo" and model "Foo 1" give " 1".
        model.replace(manufacturer, "")
    } else model
}

/**
 * Builds a tag from the process id and the identity hash code of the wake lock.
 */
fun createWakeLockTag(wakeLock: PowerManager.WakeLock, wakeSource: String?): String {
    // Pid goes in the high 32 bits and the identity hash in the low bits. For example, pid 5 and
    // hash 7 give 5 shl 32 or 7 = 21474836487.
    val pidAndHash = (System.identityHashCode(wakeLock).toLong() or (Process.myPid().toLong() shl 32))
    // Without a wake source the result is only the number's digits.
    val sourceTag = if (TextUtils.isEmpty(wakeSource)) "" else wakeSource
    return pidAndHash.toString() + sourceTag
}

fun IScanSessionDelegate.reportScanSessionError(error: IAvFlowDelegate.AvScanError, message: String?, url: URL? = null) = scanSessionUnexpectedError(error, message ?: "", url)

/**
 * With no lists, nothing is ignored. With only toIgnore, a value is ignored when listed there.
 * With only toInclude, it is ignored when not listed there. With both, it is ignored when
 * missing from toInclude or listed in toIgnore.
 */
fun Any?.shouldIgnore(toIgnore: Collection<String>?, toInclude: Collection<String>?): Boolean {
    if (toIgnore == null && toInclude == null) return false
    if (toInclude == null) return toIgnore!!.contains(this)
    return if (toIgnore == null) !toInclude.contains(this) else !toInclude.contains(this) || toIgnore.contains(this)
}

internal fun isAndroidOreoOrLater(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
internal fun isAndroidPieOrLater(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
