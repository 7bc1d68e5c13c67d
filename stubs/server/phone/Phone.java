/*
 * The start command's entry: runs the app as a user starts it, under Robolectric (the host here),
 * against the stand-in backend. With -Dphone.link=URI it opens that link instead of the launcher
 * icon. Prints each screen the app shows and writes a PNG of it under target/phone/.
 */
package phone;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

public final class Phone {
    private Phone() {
    }

    public static void main(String[] args) {
        Result result = new JUnitCore().run(PhoneSession.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
