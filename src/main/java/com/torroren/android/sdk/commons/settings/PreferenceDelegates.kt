package com.torroren.android.sdk.commons.settings

import android.content.SharedPreferences
import org.json.JSONArray
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * Property delegates over one key of a [SharedPreferences] file: every read goes to the file, every
 * write is applied at once.
 */
private class PreferenceDelegate<T>(
    private val read: () -> T,
    private val write: SharedPreferences.Editor.(T) -> Unit,
    private val pref: SharedPreferences
) : ReadWriteProperty<Any?, T> {
    override fun getValue(thisRef: Any?, property: KProperty<*>): T = read()

    override fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
        pref.edit().apply { write(value) }.apply()
    }
}

fun int(pref: SharedPreferences, key: String, default: Int): ReadWriteProperty<Any?, Int> =
    PreferenceDelegate({ pref.getInt(key, default) }, { putInt(key, it) }, pref)

fun long(pref: SharedPreferences, key: String, default: Long): ReadWriteProperty<Any?, Long> =
    PreferenceDelegate({ pref.getLong(key, default) }, { putLong(key, it) }, pref)

fun bool(pref: SharedPreferences, key: String, default: Boolean): ReadWriteProperty<Any?, Boolean> =
    PreferenceDelegate({ pref.getBoolean(key, default) }, { putBoolean(key, it) }, pref)

/** A null value removes the key. */
fun stringOpt(pref: SharedPreferences, key: String): ReadWriteProperty<Any?, String?> =
    PreferenceDelegate({ pref.getString(key, null) }, { if (it == null) remove(key) else putString(key, it) }, pref)

/** The list is kept in order as one JSON array string; an absent key reads as [default]. */
fun stringList(pref: SharedPreferences, key: String, default: List<String>): ReadWriteProperty<Any?, List<String>> =
    PreferenceDelegate({
        pref.getString(key, null)?.let { stored ->
            val array = JSONArray(stored)
            List(array.length()) { array.getString(it) }
        } ?: default
    }, { putString(key, JSONArray(it).toString()) }, pref)
