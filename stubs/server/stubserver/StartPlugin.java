/*
 * Stand-in backend: started (once) and reset before Robolectric creates the app's Application for
 * each run or test, so the app's first calls already reach it. The phone's ANDROID_ID, which every
 * device has and Robolectric leaves unset, is set here too. Registered through META-INF/services,
 * a Robolectric plugin hook.
 */
package stubserver;

import android.provider.Settings;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

public final class StartPlugin implements TestEnvironmentLifecyclePlugin {
    @Override
    public void onSetupApplicationState() {
        StubServer.start().reset();
        Settings.Secure.putString(null, Settings.Secure.ANDROID_ID, System.getProperty("phone.androidId", "5e1f0c9d2b7a4e36"));
    }
}
