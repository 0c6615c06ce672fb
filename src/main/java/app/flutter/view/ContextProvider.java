/*
 * Supplies a Kotlin CoroutineContext to code that holds the provider.
 */
package app.flutter.view;

import kotlin.coroutines.CoroutineContext;

public interface ContextProvider {
    public CoroutineContext getContext();
}
