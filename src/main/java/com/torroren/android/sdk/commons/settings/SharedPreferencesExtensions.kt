/*
 * Extension forms of the preference delegates: each passes the receiver file as the first argument
 * of the same-package top-level function, and int_ and long_ call the top-level int and long.
 */
package com.torroren.android.sdk.commons.settings

import android.content.SharedPreferences
import kotlin.properties.ReadWriteProperty

/**
 * The delegates of PreferenceDelegates.kt written on the [SharedPreferences] they use.
 */
fun SharedPreferences.bool(key: String, default: Boolean): ReadWriteProperty<Any?, Boolean> = bool(this, key, default)

fun SharedPreferences.int_(key: String, default: Int): ReadWriteProperty<Any?, Int> = int(this, key, default)

fun SharedPreferences.long_(key: String, default: Long): ReadWriteProperty<Any?, Long> = long(this, key, default)

fun SharedPreferences.stringOpt(key: String): ReadWriteProperty<Any?, String?> = stringOpt(this, key)
