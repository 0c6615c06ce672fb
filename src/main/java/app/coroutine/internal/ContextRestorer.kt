package app.coroutine.internal

import kotlinx.coroutines.ThreadContextElement
import kotlin.coroutines.CoroutineContext

internal class ContextRestorer(
    @JvmField val context: CoroutineContext,
    size: Int
) {
    // Each pushed element is stored together with its old value, so restoring
    // walks the pairs back from the most recent push.
    private val values = arrayOfNulls<Any>(size)

    private val elements = arrayOfNulls<ThreadContextElement<Any?>>(size)

    /**
     * The index is shared by values and elements, so slot i always pairs an element with its own
     * old value.
     */
    private var index: Int = 0

    @Suppress("UNCHECKED_CAST")
    fun push(element: ThreadContextElement<*>, oldValue: Any?) {
        values[index] = oldValue
        elements[index++] = element as ThreadContextElement<Any?>
    }

    fun restoreAll(context: CoroutineContext) {
        // Every slot is visited, so exactly size pushes must have happened before this, or the !!
        // throws.
        for (i in elements.indices.reversed()) {
            elements[i]!!.restoreThreadContext(context, values[i])
        }
    }
}
