// Stand-in for Flutter's PlatformViewsController: holds the view factories and lets the host create and dispose views.
package io.flutter.plugin.platform;

import android.content.Context;
import android.view.View;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PlatformViewsController {
    private final Map<String, PlatformViewFactory> factories = new HashMap<>();
    private final Map<Integer, PlatformView> views = new LinkedHashMap<>();
    private final PlatformViewRegistry registry = (viewTypeId, factory) -> {
        if (factories.containsKey(viewTypeId)) {
            return false;
        }
        factories.put(viewTypeId, factory);
        return true;
    };

    public PlatformViewRegistry getRegistry() {
        return registry;
    }

    public PlatformView createView(Context context, String viewType, int viewId, Object args) {
        PlatformViewFactory factory = factories.get(viewType);
        if (factory == null) {
            throw new IllegalStateException("Trying to create a platform view of unregistered type: " + viewType);
        }
        if (views.containsKey(viewId)) {
            throw new IllegalStateException("Trying to create an already created platform view, view id: " + viewId);
        }
        PlatformView view = factory.create(context, viewId, args);
        views.put(viewId, view);
        return view;
    }

    public View getPlatformViewById(int viewId) {
        PlatformView view = views.get(viewId);
        return view == null ? null : view.getView();
    }

    public void disposeAll() {
        List<PlatformView> all = new ArrayList<>(views.values());
        views.clear();
        for (PlatformView view : all) {
            view.dispose();
        }
    }
}
