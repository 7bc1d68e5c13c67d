/*
 * Refreshes the session token at most once per interval, keeping the time of the last good refresh
 * in private shared preferences. sync compares that time with the interval. It either answers
 * onSuccess at once or runs SessionTokenLoader through the activity's loader manager. The loader
 * result decides whether to log out or to cache the profile and store the time, and the listener
 * hears onSuccess or onError.
 */
package com.jalrono.lib.auth.login;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;

import com.jalrono.lib.auth.IxiAuth;
import com.jalrono.lib.auth.common.AuthError;
import com.jalrono.lib.auth.common.AuthResult;
import com.jalrono.lib.auth.common.LoginSuccess;
import com.jalrono.lib.auth.login.loader.SessionTokenLoader;

public final class LoginSyncHelper {

    private final SharedPreferences prefs;

    /**
     * Created on the first getInstance call; later calls return it and ignore their context, so
     * the preferences come from the first context passed.
     */
    private static LoginSyncHelper instance;

    public interface SyncListener {

        void onSuccess();

        void onError();
    }

    LoginSyncHelper(Context context) {
        prefs = context.getSharedPreferences("com.jalrono.lib.auth.login.preference",
                Context.MODE_PRIVATE);
    }

    public static LoginSyncHelper getInstance(Context context) {
        if (instance == null) {
            instance = new LoginSyncHelper(context);
        }
        return instance;

    }

    public void sync(final FragmentActivity activity, long syncInterval,
                     final SyncListener listener) {

        // A missing key reads as 0, so on a fresh install the first call loads unless syncInterval
        // is larger than the current time.
        long lastSyncTime = prefs.getLong("last_sync", 0);

        // For example, with last_sync 1000, now 4000 and syncInterval 5000, the gap of 3000 is not
        // greater than 5000, so onSuccess is called without loading. A gap equal to the interval
        // also skips the load.
        if ((System.currentTimeMillis() - lastSyncTime) > syncInterval) {

            LoaderManager.LoaderCallbacks<AuthResult> mLoaderCallback = new LoaderManager.LoaderCallbacks<AuthResult>() {
                @Override
                public Loader<AuthResult> onCreateLoader(int id, Bundle args) {
                    return new SessionTokenLoader(activity);
                }

                @Override
                public void onLoadFinished(Loader<AuthResult> loader, AuthResult data) {
                    handleResult(loader, data);
                }

                @Override
                public void onLoaderReset(Loader<AuthResult> loader) {
                }

                public void handleResult(Loader<AuthResult> loader,
                                         AuthResult authResult) {

                    // A null result (no network) changes nothing but is reported as an error.
                    if (authResult == null) {
                        if (listener != null) {
                            listener.onError();
                        }
                        return;
                    }
                    if (authResult instanceof AuthError) {
                        AuthError sessionTokenError = (AuthError) authResult;
                        // Only these two codes log the user out. Other errors leave last_sync
                        // alone, so the next call retries.
                        if (sessionTokenError.getErrorCode() == 40103
                                || sessionTokenError.getErrorCode() == 1085) {
                            IxiAuth.getInstance().logout();
                        }
                        if (listener != null) {
                            listener.onError();
                        }
                        return;
                    }

                    // Stored only after a non-null, non-error result, and commit writes
                    // synchronously. A result that is neither an error nor a LoginSuccess updates
                    // the time but calls no listener method.
                    prefs.edit().putLong("last_sync", System.currentTimeMillis()).commit();
                    if (authResult instanceof LoginSuccess) {
                        LoginSuccess session = (LoginSuccess) authResult;
                        IxiAuth.getInstance().cacheUserProfile(session);
                        if (listener != null) {
                            listener.onSuccess();
                        }
                    }
                }

            };
            // Loader id 100 replaces any earlier loader with that id in this activity, and
            // forceLoad starts the load right away.
            activity.getSupportLoaderManager().restartLoader(100, null /* args */, mLoaderCallback)
                    .forceLoad();
        } else {
            if (listener != null) {
                listener.onSuccess();
            }
        }
    }

}
