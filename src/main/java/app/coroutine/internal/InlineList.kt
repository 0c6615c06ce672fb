package app.coroutine.internal

internal object InlineList {
    /**
     * Wraps optional argument.
     * Nullable value represented as is, and only `null` maps to `null`.
     */
    fun wrap(cause: Any? = null) = cause

    /**
     * Adds argument to inline list represented as null | element | ArrayList.
     */
    fun add2(list: Any?, element: Any?): Any? {
        // Zero elements are null, one is the element itself, and two or more are an ArrayList.
        return when (list) {
            // Adding null to an empty list leaves it null, so the null is not kept.
            null -> wrap(element)
            is ArrayList<*> -> (list as ArrayList<Any?>).apply { add(element) }
            else -> ArrayList<Any?>(4).apply {
                // The existing single value stays first when it is promoted to a list.
                add(list)
                add(element)
            }
        }
    }
}
