package app.actionlog;

import app.catalog.PreviewAction;

/**
 * The screen a user now sees (its name is the action's name and alias), with the screen seen
 * before it and how long that one was seen.
 */
public class ScreenViewAction extends PreviewAction {

    public ScreenViewAction setAlias(String alias) {
        this.alias = alias;
        return this;
    }

    public ScreenViewAction setPreScreenName(String preScreenName) {
        setPreScreen(preScreenName);
        return this;
    }

    public ScreenViewAction setDuration(Long durationMs) {
        setPreViewingTime(durationMs);
        return this;
    }
}
