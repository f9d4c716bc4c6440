/*
 * Stores whether the intro screen should show, in a private SharedPreferences file, and gives
 * access through a companion SingletonHolder that builds the instance from a Context. Reads
 * default to true until false is stored.
 */
package com.torroren.android.intro

import android.content.Context
import com.torroren.android.resources.utils.singleton.SingletonHolder

class IntroPreferences private constructor(private val context: Context) {
    private val preferenceFile = "CirPreferences"

    private val showIntroScreenKey = "showIntroScreen"
    var showIntroScreen: Boolean
        get() {
            val sharedPreferences = context.getSharedPreferences(preferenceFile, Context.MODE_PRIVATE)
            return sharedPreferences.getBoolean(showIntroScreenKey, true)
        }
        set(value) {
            val sharedPreferences = context.getSharedPreferences(preferenceFile, Context.MODE_PRIVATE)
            val editor = sharedPreferences.edit()
            editor.putBoolean(showIntroScreenKey, value)
            // apply writes to disk asynchronously, but later reads still see the new value in
            // memory.
            editor.apply()
        }

    companion object : SingletonHolder<IntroPreferences, Context>(::IntroPreferences)

}
