/*
 * The phone's service manager for the app's own services. Robolectric records startService and
 * bindService calls without running them; Android creates the service and calls it. Binding uses
 * Robolectric's real bound services (switched on here): the first bind creates the service and
 * hands its onBind binder to the connection. Each startService aimed at one of the app's services
 * is delivered to onStartCommand of the instance that runs, the bound one when there is one, else
 * one created for it and kept. bindService also lands in Robolectric's list of started services:
 * an entry whose intent matches one the app bound (same component, action and data) is taken for
 * that bind and not delivered. Device.settle() waits while an IntentService is still at work.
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
        boolean any = false;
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
            any = true;
        }
        return any;
    }

    /** Whether an IntentService has not yet stopped itself after the last start it was given. */
    static boolean busy() {
        for (Map.Entry<ComponentName, Integer> start : lastStart.entrySet()) {
            Service service = running(start.getKey());
            if (service instanceof android.app.IntentService) {
                org.robolectric.shadows.ShadowService shadow = shadowOf(service);
                int id = shadow.getStopSelfId();
                if (!shadow.isStoppedBySelf() || (id > 0 && id != start.getValue())) {
                    return true;
                }
            }
        }
        return false;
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
