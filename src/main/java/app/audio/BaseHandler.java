/*
 * Gives method handlers a canHandle check: a method name matches only if it is listed in
 * supportedMethods, which is empty until a subclass assigns it.
 */
package app.audio;

import java.util.Arrays;

public abstract class BaseHandler implements MethodHandler {
    public String[] supportedMethods = new String[0];

    @Override
    public boolean canHandle(String method) {
        return Arrays.asList(supportedMethods).contains(method);
    }
}
