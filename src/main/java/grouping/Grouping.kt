package grouping

/**
 * Returns a [Map] containing the number of elements in each group returned by the [Grouping.keyOf] function.
 */
fun <T, K> Grouping<T, K>.eachCount(): Map<K, Int> {
    // LinkedHashMap keeps keys in first-seen order. An empty source gives an empty map.
    val counts = LinkedHashMap<K, Int>()
    val iterator = sourceIterator()
    while (iterator.hasNext()) {
        val element = iterator.next()
        val key = keyOf(element)
        counts[key] = (counts[key] ?: 0) + 1
    }
    return counts
}
