/*
 * The phone's service manager for the app's own services. Robolectric records startService and
 * bindService calls without running them; Android creates the service and calls it. Binding uses
 * Robolectric's real bound services (switched on here): the first bind creates the service and
 * hands its onBind binder to the connection. Each startService aimed at one of the app's services
 * is delivered to onStartCommand of the instance that runs, the bound one when there is one, else
 * one created for it and kept. bindService also lands in Robolectric's list of started services:
 * an entry whose intent matches one the app bound (same component, action and data) is taken for
 * that bind and not delivered. As Android does, a started service stops when it calls stopSelf()
 * or stopSelf(id) with its last start id, or when Context.stopService names it (stops made since
 * the last look are carried out before the starts made since then); a stopped service that no
 * client keeps bound gets onDestroy and is forgotten, so the next start or bind creates a new
 * one, and a bound one is destroyed when its last client unbinds (Robolectric's bound services do
 * that). Device.settle() waits while an IntentService is still at work.
 */
package phone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowInstrumentation;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

final class Services {
    private static final Map<ComponentName, Service> started = new LinkedHashMap<>();
    private static final Map<ComponentName, Integer> lastStart = new HashMap<>();
    private static Application startedFor;
    private static int startId;

    private Services() {
    }

    static void enable() {
        System.setProperty("robolectric.bindRealServices", "true");
    }

    /** Delivers the start requests made since the last call; true when there was one. */
    static boolean deliverStarted() {
        Application app = RuntimeEnvironment.getApplication();
        if (startedFor != app) {
            started.clear();
            lastStart.clear();
            startedFor = app;
        }
        boolean any = stopRequested(app);
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            ComponentName component = ownService(app, intent);
            if (component == null || isBind(component, intent)) {
                continue;
            }
            Service service = running(component);
            if (service == null) {
                try {
                    @SuppressWarnings("unchecked")
                    Class<? extends Service> type = (Class<? extends Service>) Class.forName(component.getClassName(), true, app.getClassLoader());
                    service = Robolectric.buildService(type, intent).create().get();
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
                started.put(component, service);
            }
            System.out.println("[phone] service started: " + component.getClassName());
            lastStart.put(component, ++startId);
            service.onStartCommand(intent, 0, startId);
            stopRequested(app);
            any = true;
        }
        return any;
    }

    /** Whether an IntentService has not yet stopped itself after the last start it was given. */
    static boolean busy() {
        for (ComponentName component : lastStart.keySet()) {
            if (running(component) instanceof android.app.IntentService) {
                return true;
            }
        }
        return false;
    }

    /** Stops the started services that were asked to stop; true when there was one. */
    private static boolean stopRequested(Application app) {
        boolean any = false;
        Intent intent;
        while ((intent = shadowOf(app).getNextStoppedService()) != null) {
            ComponentName component = ownService(app, intent);
            if (component != null && lastStart.containsKey(component)) {
                stop(component);
                any = true;
            }
        }
        for (ComponentName component : new ArrayList<>(lastStart.keySet())) {
            Service service = running(component);
            if (service == null) {
                // Destroyed when its last client unbound.
                lastStart.remove(component);
                continue;
            }
            org.robolectric.shadows.ShadowService shadow = shadowOf(service);
            int last = lastStart.get(component);
            // stopSelf() records no id (a service that mixes it with stopSelf(id) is not seen).
            boolean anyId = shadow.getStopSelfId() == 0 && shadow.getStopSelfResultId() == 0;
            if (shadow.isStoppedBySelf() && (anyId || shadow.getStopSelfId() == last || shadow.getStopSelfResultId() == last)) {
                stop(component);
                any = true;
            }
        }
        return any;
    }

    /** The service leaves the started state; unless a client keeps it bound, it is destroyed. */
    private static void stop(ComponentName component) {
        lastStart.remove(component);
        Service service = started.remove(component);
        Object record = records().get(component);
        if (service != null && (record == null || field(record, "service") != service)) {
            System.out.println("[phone] service destroyed: " + component.getClassName());
            service.onDestroy();
        }
    }

    private static ComponentName ownService(Application app, Intent intent) {
        ComponentName component = intent.getComponent();
        if (component == null) {
            ResolveInfo info = app.getPackageManager().resolveService(intent, PackageManager.MATCH_DEFAULT_ONLY);
            component = info == null ? null : new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name);
        }
        return component != null && component.getPackageName().equals(app.getPackageName()) ? component : null;
    }

    private static Service running(ComponentName component) {
        Object record = records().get(component);
        Service bound = record == null ? null : (Service) field(record, "service");
        return bound != null ? bound : started.get(component);
    }

    private static boolean isBind(ComponentName component, Intent intent) {
        Object record = records().get(component);
        if (record == null) {
            return false;
        }
        // A bind whose binder is not made yet has an empty map.
        Map<?, ?> binders = (Map<?, ?>) field(record, "binders");
        return binders.isEmpty() || binders.containsKey(new Intent.FilterComparison(intent));
    }

    private static Map<?, ?> records() {
        ShadowInstrumentation instrumentation = Shadow.extract(ShadowInstrumentation.getInstrumentation());
        return (Map<?, ?>) field(field(instrumentation, "realBoundServices"), "records");
    }

    private static Object field(Object owner, String name) {
        try {
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Robolectric's service records changed: " + name, e);
        }
    }
}
