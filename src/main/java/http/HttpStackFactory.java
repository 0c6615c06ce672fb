package http;

import okhttp3.Call;
import okhttp3.EventListener;

/** The event listeners of the loader's HTTP calls: the loader follows no call events. */
public class HttpStackFactory implements EventListener.Factory {
    @Override
    public EventListener create(Call call) {
        return EventListener.NONE;
    }
}
