/*
 * Stand-in backend: started (once) and reset before Robolectric creates the app's Application for
 * each run or test, so the app's first calls already reach it. Registered through
 * META-INF/services, a Robolectric plugin hook.
 */
package stubserver;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

public final class StartPlugin implements TestEnvironmentLifecyclePlugin {
    @Override
    public void onSetupApplicationState() {
        StubServer.start().reset();
    }
}
