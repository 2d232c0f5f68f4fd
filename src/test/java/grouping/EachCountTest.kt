/*
 * Checks eachCount. Grouped by first letter, "banana" puts 'b' first, so the counts come out b=2,
 * a=2, c=1; an empty list gives an empty map.
 */
package grouping

import org.junit.Assert.assertEquals
import org.junit.Test

class EachCountTest {
    @Test
    fun countsEachKeyInFirstSeenOrder() {
        val counts = listOf("banana", "apple", "avocado", "blueberry", "cherry").groupingBy { it.first() }.eachCount()
        assertEquals(listOf('b' to 2, 'a' to 2, 'c' to 1), counts.toList())
        assertEquals(emptyMap<Char, Int>(), emptyList<String>().groupingBy { it.first() }.eachCount())
    }
}
