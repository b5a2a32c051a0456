/*
 * Fixed-capacity LIFO pool whose methods synchronize on the instance.
 */
package app.pool

import androidx.core.util.Pools.Pool

class ClearablePool(size: Int) : Pool<Any> {
    private val elements = arrayOfNulls<Any>(size)
    private var count = 0

    @Synchronized
    override fun release(instance: Any): Boolean {
        // A full pool rejects the instance and returns false; duplicates are not checked.
        if (count == elements.size) return false
        elements[count] = instance
        count++
        return true
    }

    @Synchronized
    override fun acquire(): Any? =
        if (count == 0) null
        else elements[--count].also { elements[count] = null }

    @Synchronized
    fun clear() {
        for (i in 0 until count) {
            elements[i] = null
        }
        count = 0
    }
}
