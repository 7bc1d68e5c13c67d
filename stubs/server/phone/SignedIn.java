/*
 * The phone's shortcut to an app whose user has signed in before: the stand-in backend opens a
 * session for the user and the app saves it the way its sign-in screens do after the server's
 * answer (AuthResponseParser, then IxiAuth.saveLoginResult).
 */
package phone;

import com.jalrono.lib.auth.IxiAuth;
import com.jalrono.lib.auth.common.AuthResponseParser;
import com.jalrono.lib.auth.common.LoginSuccess;

import stubserver.Accounts;
import stubserver.Reply;
import stubserver.StubServer;

public final class SignedIn {
    private SignedIn() {
    }

    /** Signs the seeded user (or the given one) in; returns the session token. */
    public static String as(Accounts.User user) {
        Accounts accounts = StubServer.get().module(Accounts.class);
        try {
            String token = accounts.signIn(user);
            LoginSuccess success = (LoginSuccess) AuthResponseParser.parseAuthResponse(
                    Reply.obj("data", accounts.loginSuccess(user, token)).toString());
            IxiAuth.getInstance().saveLoginResult(success);
            return token;
        } catch (org.json.JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public static Accounts.User demoUser() {
        return StubServer.get().module(Accounts.class).byEmail("demo@travelportal.example");
    }
}
