/*
 * Before Robolectric creates the app's Application for each run or test: the stand-in backend is
 * started (once) and reset, so the app's first calls already reach it, and the phone is set up as
 * a freshly started app process would find it: the device's ANDROID_ID (every device has one,
 * Robolectric leaves it unset) and no app singletons left from an earlier test in this JVM (static
 * fields of the app's classes that hold an instance of their own class are cleared, and those of
 * the libraries listed in LIBRARY_SINGLETONS). Registered
 * through META-INF/services, a Robolectric plugin hook.
 */
package stubserver;

import android.provider.Settings;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public final class StartPlugin implements TestEnvironmentLifecyclePlugin {
    private static List<String> appClasses;

    @Override
    public void onSetupApplicationState() {
        StubServer.start().reset();
        // A run or test class may start the app with the phone offline.
        StubServer.get().setReachable(!Boolean.getBoolean("phone.offlineAtStart"));
        Settings.Secure.putString(null, Settings.Secure.ANDROID_ID, System.getProperty("phone.androidId", "5e1f0c9d2b7a4e36"));
        clearAppSingletons();
    }

    /**
     * Instances the app's libraries keep in a static field (class, field), and the app's own
     * static state that is not an instance of its class, gone in a new process.
     */
    private static final String[][] LIBRARY_SINGLETONS = {
            {"com.karumi.dexter.Dexter", "instance"},
            {"com.github.johnpersano.supertoasts.ManagerSuperToast", "mManagerSuperToast"},
            {"com.jalrono.cabs.widget.CabWidgetProvider", "firstWidgetId"},
            {"com.jalrono.cabs.widget.CabWidgetProvider", "lastLocation"},
            {"com.jalrono.cabs.widget.CabWidgetProvider", "bookingInProgress"},
    };

    private static void clearAppSingletons() {
        ClassLoader loader = StartPlugin.class.getClassLoader();
        try {
            Method findLoaded = ClassLoader.class.getDeclaredMethod("findLoadedClass", String.class);
            findLoaded.setAccessible(true);
            // RemoteConstants keeps the version it applied in a static int (not an instance of its
            // own class), which a new process starts at 0.
            Class<?> remoteConstants = (Class<?>) findLoaded.invoke(loader, "com.jalrono.lib.utils.RemoteConstants");
            if (remoteConstants != null) {
                Field version = remoteConstants.getDeclaredField("constantsVersion");
                version.setAccessible(true);
                version.setInt(null, 0);
            }
            for (String[] singleton : LIBRARY_SINGLETONS) {
                Class<?> type = (Class<?>) findLoaded.invoke(loader, singleton[0]);
                if (type != null) {
                    Field field = type.getDeclaredField(singleton[1]);
                    field.setAccessible(true);
                    field.set(null, field.getType() == boolean.class ? Boolean.FALSE : null);
                }
            }
            for (String name : appClasses()) {
                Class<?> type = (Class<?>) findLoaded.invoke(loader, name);
                if (type == null) {
                    continue;
                }
                for (Field field : type.getDeclaredFields()) {
                    int mod = field.getModifiers();
                    if (Modifier.isStatic(mod) && !Modifier.isFinal(mod) && field.getType() == type) {
                        field.setAccessible(true);
                        field.set(null, null);
                    }
                }
            }
        } catch (ReflectiveOperationException | java.io.IOException | RuntimeException e) {
            throw new IllegalStateException("could not clear the app's singletons", e);
        }
    }

    private static synchronized List<String> appClasses() throws java.io.IOException {
        if (appClasses == null) {
            Path root = new File(StubServer.stubsDir().getParentFile(), "target/classes").toPath();
            try (Stream<Path> files = Files.walk(root.resolve("com/jalrono"))) {
                appClasses = files.filter(p -> p.toString().endsWith(".class"))
                        .map(p -> root.relativize(p).toString().replace(File.separatorChar, '.').replaceAll("\\.class$", ""))
                        .collect(Collectors.toList());
            }
        }
        return appClasses;
    }
}
