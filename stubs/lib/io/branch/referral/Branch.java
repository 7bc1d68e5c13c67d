package io.branch.referral;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for Branch's Branch, under the one-letter names the app's code uses:
 * a(Context), c(Application) and getInstance() give the one instance; a(e[, Uri, Activity])
 * starts a session; a(f) loads and a(int, f) redeems rewards; f() is the credit balance;
 * a(String, JSONObject) and b(String) record a completed action; g() and h() are the referring
 * params; a(String) sets the user identity and e() logs out.
 * A session answers, on the main thread after the current message, with the link params set by
 * setLinkParams (default: no link, {"+clicked_branch_link": false}); g() and h() both give those
 * params. Credits (setCredits, default 0), the identity and the completed actions (ACTIONS) are
 * kept in memory.
 */
public class Branch {

    /**
     * Session start listener.
     */
    public interface e {
        void a(JSONObject referringParams, io.branch.referral.e error);
    }

    /**
     * Rewards listener: changed tells whether the balance changed.
     */
    public interface f {
        void a(boolean changed, io.branch.referral.e error);
    }

    public interface BranchLinkCreateListener {
        void onLinkCreate(String url, BranchError error);
    }

    /**
     * One completed action; state is null when none was given.
     */
    public static final class Action {
        public final String name;
        public final JSONObject state;

        Action(String name, JSONObject state) {
            this.name = name;
            this.state = state;
        }
    }

    public static final List<Action> ACTIONS = Collections.synchronizedList(new ArrayList<Action>());

    private static final Branch INSTANCE = new Branch();

    private static String linkParams = "{\"+clicked_branch_link\":false}";
    private static int credits;
    private static int loadedCredits;
    public static volatile String identity;

    private Branch() {
    }

    /**
     * The params of the link that opened the app, for runs and tests (null: no link).
     */
    public static synchronized void setLinkParams(JSONObject params) {
        linkParams = params == null ? "{\"+clicked_branch_link\":false}" : params.toString();
    }

    /**
     * The user's reward credit balance, for runs and tests.
     */
    public static synchronized void setCredits(int balance) {
        credits = balance;
    }

    public static Branch a(Context context) {
        return INSTANCE;
    }

    public static Branch c(Application application) {
        return INSTANCE;
    }

    public static Branch getInstance() {
        return INSTANCE;
    }

    public void a(final e callback) {
        final JSONObject params = h();
        post(new Runnable() {
            @Override
            public void run() {
                callback.a(params, null);
            }
        });
    }

    public void a(e callback, Uri data, Activity activity) {
        a(callback);
    }

    public void a(final f callback) {
        final boolean changed;
        synchronized (Branch.class) {
            changed = credits != loadedCredits;
            loadedCredits = credits;
        }
        post(new Runnable() {
            @Override
            public void run() {
                callback.a(changed, null);
            }
        });
    }

    /**
     * Takes amount off the balance when the balance covers it; otherwise fails with an error.
     */
    public void a(int amount, final f callback) {
        final boolean redeemed;
        synchronized (Branch.class) {
            redeemed = amount > 0 && credits >= amount;
            if (redeemed) {
                credits -= amount;
                loadedCredits = credits;
            }
        }
        post(new Runnable() {
            @Override
            public void run() {
                callback.a(redeemed, redeemed ? null : new io.branch.referral.e("Not enough credits to redeem."));
            }
        });
    }

    public int f() {
        synchronized (Branch.class) {
            return credits;
        }
    }

    public void a(String action, JSONObject state) {
        ACTIONS.add(new Action(action, state));
    }

    public void b(String action) {
        ACTIONS.add(new Action(action, null));
    }

    public JSONObject g() {
        return h();
    }

    public JSONObject h() {
        synchronized (Branch.class) {
            try {
                return new JSONObject(linkParams);
            } catch (JSONException ex) {
                throw new IllegalStateException(ex);
            }
        }
    }

    public void a(String userId) {
        identity = userId;
    }

    public void e() {
        identity = null;
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
