package app.audio;

import E3.i_2;

/**
 * Implementations state by name which calls they take through canHandle and process them in
 * onMethodCall.
 */
public interface MethodHandler {

    boolean canHandle(String methodName);

    void onMethodCall(i_2 call, E3.j_2.d_2 result);
}
