/*
 * One session on the phone for the start command (see Phone): Robolectric creates the app's
 * Application from the manifest, then the launcher entry (or the link) starts and the activities
 * the app opens are followed.
 */
package phone;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhoneSession {
    @Test
    public void run() {
        String link = System.getProperty("phone.link", "");
        File screens = new File("target/phone");
        File[] old = screens.listFiles();
        for (int i = 0; old != null && i < old.length; i++) {
            old[i].delete();
        }
        Device device = new Device().screensTo(screens);
        if (Boolean.getBoolean("phone.signedIn")) {
            SignedIn.as(SignedIn.demoUser());
        }
        Activity first = link.isEmpty() ? device.launch() : device.open(link);
        device.follow(first, Integer.getInteger("phone.screens", 6));
    }
}
