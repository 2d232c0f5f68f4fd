package grouping

/**
 * Returns a [Map] containing the number of elements in each group returned by the [Grouping.keyOf] function.
 */
fun <T, K> Grouping<T, K>.eachCount(): Map<K, Int> {
    // LinkedHashMap keeps keys in first-seen order. An empty source gives an empty map.
    val fold = LinkedHashMap<K, Int>()
    val iterator = sourceIterator()
    while (iterator.hasNext()) {
        val element = iterator.next()
        val key = keyOf(element)
        fold[key] = ((fold[key] ?: 0) + 1)
    }
    return fold
}
