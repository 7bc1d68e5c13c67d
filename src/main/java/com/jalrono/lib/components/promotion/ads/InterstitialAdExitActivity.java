/*
 * Shows the app's name and launcher icon, then closes itself after a background loader has slept
 * for 1.5 seconds. onCreate fills both views and starts the loader, and the loader's completion
 * callback calls finish, so DelayLoader alone sets how long the screen stays up.
 */
package com.jalrono.lib.components.promotion.ads;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalrono.lib.components.R;
import com.jalrono.lib.utils.AppInfo;

public class InterstitialAdExitActivity extends FragmentActivity {
    /**
     * Shows the app name and icon briefly, then finishes.
     */

    public static final String LOG_TAG = "InterstitialAdExitActivity";

    /**
     * Callbacks for loader id 1; the result type is Void, so only the moment of completion
     * matters.
     */
    private LoaderManager.LoaderCallbacks<Void> loaderCallbacks = new LoaderManager.LoaderCallbacks<Void>() {
        @Override
        public Loader<Void> onCreateLoader(int id, Bundle args) {
            // The application context stops the loader, which the loader manager can keep past
            // this activity instance, from referencing the activity.
            return new DelayLoader(getApplicationContext());
        }

        @Override
        public void onLoadFinished(Loader<Void> loader, Void data) {
            finishAfterLoad(loader, data);
        }

        @Override
        public void onLoaderReset(Loader<Void> loader) {

        }

        public void finishAfterLoad(Loader<Void> loader, Void data) {
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cmp_activity_interstitial_exit);

        TextView tvAppName = (TextView) findViewById(R.id.tv_app_name);
        String appName = AppInfo.getAppName(this);
        tvAppName.setText(appName);

        try {
            // If the package cannot be resolved, the icon view keeps whatever the layout gives it.
            Drawable appLogo = getPackageManager().getApplicationIcon(getPackageName());
            ((ImageView) findViewById(R.id.iv_app_icon)).setImageDrawable(appLogo);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // restartLoader replaces any earlier loader with id 1, and forceLoad is needed because
        // AsyncTaskLoader does not start loading on its own.
        getSupportLoaderManager().restartLoader(1, null, loaderCallbacks).forceLoad();
    }

    /**
     * Static, so the loader holds no implicit reference to the activity.
     */
    private static final class DelayLoader extends AsyncTaskLoader<Void> {


        @Override
        public Void loadInBackground() {
            return simulateDelay();
        }

        public DelayLoader(Context context) {
            super(context);
        }

        public Void simulateDelay() {
            try {
                Thread.sleep(1500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            return null;
        }
    }
}
