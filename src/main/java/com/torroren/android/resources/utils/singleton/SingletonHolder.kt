package com.torroren.android.resources.utils.singleton

/**
 * Companion base for a class with one instance built from one argument: the first getInstance call
 * creates it, later calls return the same instance.
 */
open class SingletonHolder<out T, in A>(creator: (A) -> T) {
    private var creator: ((A) -> T)? = creator
    @Volatile
    private var instance: T? = null

    fun getInstance(arg: A): T {
        instance?.let { return it }
        return synchronized(this) {
            instance ?: creator!!(arg).also {
                instance = it
                creator = null
            }
        }
    }
}
