/*
 * The phone's part in started services: Android creates the service an app starts with
 * startService and hands it each start, while Robolectric only records the start. The phone runs
 * each one the app's own manifest declares: it creates the service (once, and again after it has
 * stopped itself) and delivers onStartCommand, so an IntentService does its work on its own
 * worker thread. Device.settle() calls it, and waits while an IntentService is still at work.
 */
package phone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

final class Services {
    private static Application owner;
    private static final Set<Intent> handled = Collections.newSetFromMap(new IdentityHashMap<>());
    private static final Map<Class<?>, ServiceController<? extends Service>> running = new HashMap<>();
    private static final Map<Class<?>, Integer> lastStart = new HashMap<>();
    private static int startId;

    private Services() {
    }

    /** Starts the services the app asked for since the last call; true if there were any. */
    @SuppressWarnings("unchecked")
    static synchronized boolean runStarted() {
        Application app = RuntimeEnvironment.getApplication();
        if (app != owner) {
            owner = app;
            handled.clear();
            running.clear();
            lastStart.clear();
        }
        boolean any = false;
        for (Intent intent : shadowOf(app).getAllStartedServices()) {
            if (!handled.add(intent)) {
                continue;
            }
            ResolveInfo info = app.getPackageManager().resolveService(intent, 0);
            if (info == null || !info.serviceInfo.packageName.equals(app.getPackageName())) {
                continue;
            }
            Class<? extends Service> type;
            try {
                type = (Class<? extends Service>) Class.forName(info.serviceInfo.name, true, app.getClassLoader());
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException("cannot start " + intent, e);
            }
            ServiceController<? extends Service> controller = running.get(type);
            if (controller == null || stopped(controller)) {
                if (controller != null) {
                    controller.destroy();
                }
                controller = Robolectric.buildService(type, intent).create();
                running.put(type, controller);
            }
            System.out.println("[phone] service started: " + type.getName());
            lastStart.put(type, ++startId);
            controller.withIntent(intent).startCommand(0, startId);
            any = true;
        }
        return any;
    }

    /** Whether an IntentService is still working through the starts it was given. */
    static synchronized boolean busy() {
        for (ServiceController<? extends Service> controller : running.values()) {
            if (controller.get() instanceof android.app.IntentService && !stopped(controller)) {
                return true;
            }
        }
        return false;
    }

    /** Whether the service stopped itself after the last start it was given. */
    private static boolean stopped(ServiceController<? extends Service> controller) {
        org.robolectric.shadows.ShadowService shadow = shadowOf(controller.get());
        int id = shadow.getStopSelfId();
        return shadow.isStoppedBySelf() && (id <= 0 || id == lastStart.get(controller.get().getClass()));
    }
}
