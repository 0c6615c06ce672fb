package host;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowApplication;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * The user removing the app's task (swiping it away from the recent apps), as Android delivers it:
 * each service the app started and has not stopped is created, started and told onTaskRemoved.
 * Robolectric records service starts and stops without running the services; a service counts as
 * running when it was started more often than stopped.
 */
public final class HostTask {
    private HostTask() {
    }

    public static List<String> removeTask(Application app) throws ReflectiveOperationException {
        ShadowApplication shadow = shadowOf(app);
        Map<ComponentName, Integer> starts = new LinkedHashMap<>();
        Map<ComponentName, Intent> intents = new LinkedHashMap<>();
        for (Intent intent : shadow.getAllStartedServices()) {
            starts.merge(intent.getComponent(), 1, Integer::sum);
            intents.put(intent.getComponent(), intent);
        }
        for (Intent intent; (intent = shadow.getNextStoppedService()) != null; ) {
            starts.merge(intent.getComponent(), -1, Integer::sum);
        }
        shadow.clearStartedServices();
        List<String> removed = new ArrayList<>();
        for (Map.Entry<ComponentName, Integer> entry : starts.entrySet()) {
            if (entry.getValue() > 0) {
                Class<? extends Service> type = Class.forName(entry.getKey().getClassName()).asSubclass(Service.class);
                Intent intent = intents.get(entry.getKey());
                Robolectric.buildService(type, intent).create().startCommand(0, 1).get().onTaskRemoved(intent);
                removed.add(entry.getKey().getClassName());
            }
        }
        return removed;
    }
}
