/*
 * Checks how toArray behaves on Kotlin lists. A prototype array that is large enough is filled and
 * returned, while one that is too small is left as it was.
 */
package app.support

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test

class CollectionToArrayTest {
    @Test
    fun toArrayCopiesTheElements() {
        assertEquals(0, emptyList<Any?>().toArray().size)
        assertArrayEquals(arrayOf<Any?>(1, 2, 3), listOf(1, 2, 3).toArray())
    }

    @Test
    fun toArrayReusesAPrototypeThatFitsAndClearsTheSlotAfterIt() {
        val empty = arrayOf<Any?>("x", "y")
        assertSame(empty, emptyList<Any?>().toArray(empty))
        assertNull(empty[0])

        val prototype = arrayOf<Any?>("a", "b", "c", "d")
        assertSame(prototype, listOf(1, 2).toArray(prototype))
        // Two elements in a four-slot prototype: slots 0 and 1 take 1 and 2, slot 2 becomes null
        // and slot 3 keeps "d".
        assertArrayEquals(arrayOf<Any?>(1, 2, null, "d"), prototype)

        val small = arrayOf<Any?>("a")
        val grown = listOf(1, 2, 3).toArray(small)
        assertNotSame(small, grown)
        assertArrayEquals(arrayOf<Any?>(1, 2, 3), grown)
        assertArrayEquals(arrayOf<Any?>("a"), small)
    }
}
