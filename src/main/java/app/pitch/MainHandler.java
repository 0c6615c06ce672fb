/*
 * Lazily creates one Handler bound to the main Looper, so work posted through getInstance runs on
 * the main thread.
 */
package app.pitch;

import android.os.Handler;
import android.os.Looper;

public final class MainHandler extends Handler {
    public static volatile MainHandler instance;

    public MainHandler() {
        super(Looper.getMainLooper());
    }

    public static MainHandler getInstance() {
        if (instance == null) {
            synchronized (MainHandler.class) {
                if (instance == null) {
                    instance = new MainHandler();
                }
            }
        }
        return instance;
    }
}
