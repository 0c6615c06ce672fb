/*
 * Reads and toggles the keep-screen-on window flag of whichever Activity was last set. getState
 * and applyRequest wrap the flag in message types and throw ActivityMissingException until
 * setActivity has supplied an Activity.
 */
package app.screen;

import android.app.Activity;
import android.view.Window;
import android.view.WindowManager;

import unnamed.IsEnabledMessage;
import unnamed.ToggleMessage;

/**
 * Manages keeping the screen on
 */
public final class ScreenAwake {
    public Activity activity;
    /**
     * Has no null check of its own, so callers other than getState and applyRequest must ensure
     * activity is set.
     */
    public boolean isKeepScreenOn() {
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }

    public IsEnabledMessage getState() throws ActivityMissingException {
        if (activity == null) { throw new ActivityMissingException(); }
        return new IsEnabledMessage(isKeepScreenOn());
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public void applyRequest(ToggleMessage message) throws ActivityMissingException {
        if (activity == null) { throw new ActivityMissingException(); }
        boolean current = isKeepScreenOn();
        boolean request = message.getEnabled();
        // True exactly when request equals current, so a request matching the present state
        // changes nothing.
        if ((request && current) || !(request || current)) {
            return;
        }
        final Window window = activity.getWindow();
        if (request){
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }
}
