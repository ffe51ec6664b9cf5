package com.bravoto.sdk.util

/**
 * Singleton base class
 * The instance is built with the creator on the first call to getInstance
 * and reused afterwards.
 */
open class SingletonHolder<out T: Any, in A>(creator: ((A) -> T)) {
    private var creator: ((A) -> T)? = creator

    @Volatile private var instance: T? = null

    fun isInstanced() : Boolean {
        return instance != null
    }

    fun getInstance(arg: A): T {
        val i = instance
        if (i != null) {
            return i
        }

        // The second read under the lock stops two threads from both running creator.
        return synchronized(this) {
            val i2 = instance
            if (i2 != null) {
                i2
            } else {
                val created = creator!!(arg)
                instance = created
                // Later args are ignored, and dropping creator lets it and its captures be
                // collected.
                creator = null
                created
            }
        }
    }
}
