package app.coroutine.internal

import kotlinx.coroutines.ThreadContextElement
import kotlin.coroutines.CoroutineContext

// Installs the values of the thread context elements of a context and restores
// the previous values afterwards.
//
// [NO_THREAD_ELEMENTS] is the sentinel for "no elements to install" — it lets
// the caller short-circuit. Otherwise [ContextRestorer] caches (element, oldValue)
// pairs so [restore] can reapply them in reverse order without re-walking the context.

internal object ThreadContext {
    @JvmField
    val NO_THREAD_ELEMENTS = Symbol("NO_THREAD_ELEMENTS")

    /**
     * Fold state goes 0, then the first element itself, then 2, 3, and so on. For example, one
     * element yields that element and three yield 3. The element is kept so the single case needs
     * no restorer.
     */
    private val countElements: (Any?, CoroutineContext.Element) -> Any? = { countOrElement, element ->
        if (element is ThreadContextElement<*>) {
            val n = countOrElement as? Int ?: 1
            if (n == 0) element else n + 1
        } else
            countOrElement
    }

    private val findFirstElement: (ThreadContextElement<*>?, CoroutineContext.Element) -> ThreadContextElement<*>? = { first, element ->
        first ?: if (element is ThreadContextElement<*>) element else null
    }

    private val stateSaver: (ContextRestorer, CoroutineContext.Element) -> ContextRestorer = { state, element ->
        if (element is ThreadContextElement<*>) {
            // updateThreadContext returns the value it replaced, and that value is pushed for
            // restoreAll.
            state.push(element, element.updateThreadContext(state.context))
        }
        state
    }

    @JvmStatic
    fun sumElements(context: CoroutineContext): Any = context.fold(0, countElements)!!

    @JvmStatic
    fun updateThreadContext(context: CoroutineContext, countOrElement: Any?): Any? {
        // A cached result of sumElements can be passed in to skip a second walk of the context.
        val count = countOrElement ?: sumElements(context) // slow path
        if (count === 0) return NO_THREAD_ELEMENTS
        // An Int here is at least 2, which sizes the restorer to exactly the number of pushes.
        if (count is Int) {
            return context.fold(ContextRestorer(context, count), stateSaver)
        }
        // With a single element, its returned old value is itself the state, so nothing is
        // allocated.
        @Suppress("UNCHECKED_CAST")
        return (count as ThreadContextElement<Any?>).updateThreadContext(context)
    }

    @JvmStatic
    fun restore(context: CoroutineContext, oldState: Any?) {
        if (oldState === NO_THREAD_ELEMENTS) return
        if (oldState is ContextRestorer) return oldState.restoreAll(context)
        @Suppress("UNCHECKED_CAST")
        val firstEntry = context.fold(null, findFirstElement) as ThreadContextElement<Any?>
        firstEntry.restoreThreadContext(context, oldState)
    }
}
