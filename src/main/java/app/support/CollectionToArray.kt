package app.support

/**
 * Shared zero-length result, so empty collections allocate nothing on each call.
 */
private val EMPTY_ARRAY = arrayOfNulls<Any?>(0)

fun Collection<*>.toArray(): Array<Any?> {
    val size = size
    // The iterator is also checked because the collection may hold fewer elements than size
    // reported.
    if (size == 0) return EMPTY_ARRAY
    val iterator = iterator()
    if (!iterator.hasNext()) return EMPTY_ARRAY
    var result = arrayOfNulls<Any?>(size)
    var produced = 0
    while (true) {
        result[produced++] = iterator.next()
        if (produced >= result.size) {
            // Collection larger than we sized for — grow and keep going.
            if (!iterator.hasNext()) return result
            // Growing keeps every element when iteration yields more than size said.
            result = result.copyOf(grownCapacity(produced))
        } else if (!iterator.hasNext()) {
            // Fewer elements than sized for: trim so no trailing nulls are returned.
            return result.copyOf(produced)
        }
    }
}

// The caller-provided array is reused when it is large enough; only the extra
// slot (if any) gets cleared, matching Collection.toArray(T[]) exactly.
fun Collection<*>.toArray(prototype: Array<Any?>): Array<Any?> {
    val size = size
    if (size == 0) {
        if (prototype.isNotEmpty()) prototype[0] = null
        return prototype
    }
    val iterator = iterator()
    if (!iterator.hasNext()) {
        if (prototype.isNotEmpty()) prototype[0] = null
        return prototype
    }

    // A new array is built by reflection so it keeps the prototype's component type.
    var result: Array<Any?> =
        if (size <= prototype.size) prototype
        else java.lang.reflect.Array.newInstance(prototype.javaClass.componentType, size) as Array<Any?>

    var produced = 0
    while (true) {
        result[produced++] = iterator.next()
        if (produced >= result.size) {
            if (!iterator.hasNext()) return result
            result = result.copyOf(grownCapacity(produced))
        } else if (!iterator.hasNext()) {
            if (result === prototype) {
                prototype[produced] = null
                return prototype
            }
            // Reached when a new or grown array is only partly filled.
            return result.copyOf(produced)
        }
    }
}

// Grows the array by about half; when that overflows, the size is capped at
// Int.MAX_VALUE - 2.
private fun grownCapacity(produced: Int): Int {
    // ushr reads the sum as unsigned, so a modest overflow still halves correctly; 10 grows to 15.
    val grown = (produced * 3 + 1) ushr 1
    if (grown <= produced) {
        // Already at the cap, so nothing larger can be allocated.
        if (produced >= Int.MAX_VALUE - 2) throw OutOfMemoryError()
        return Int.MAX_VALUE - 2
    }
    return grown
}
