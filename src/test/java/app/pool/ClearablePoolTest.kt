/*
 * Checks ClearablePool with room for two. A third release is refused, acquire hands back the
 * latest item first and null when empty, and clear empties the pool so release succeeds again.
 */
package app.pool

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ClearablePoolTest {
    @Test
    fun releaseAcquireAndClear() {
        val pool = ClearablePool(2)
        assertTrue(pool.release("a"))
        assertTrue(pool.release("b"))
        assertFalse(pool.release("c"))
        assertEquals("b", pool.acquire())
        assertEquals("a", pool.acquire())
        assertNull(pool.acquire())

        pool.release("d")
        pool.clear()
        assertNull(pool.acquire())
        assertTrue(pool.release("e"))
    }
}
