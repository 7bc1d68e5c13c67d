/*
 * Loads the terms text through TermsLoader under loader id 2 and shows it in a text view. A
 * cancelable progress dialog opens when the loader is created and closes when loading finishes or
 * the activity is destroyed.
 */
package com.jalrono.cabs;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.widget.TextView;

import com.jalrono.cabs.helper.DialogHelper;
import com.jalrono.cabs.loaders.TermsLoader;
import com.jalrono.lib.components.activity.BaseAppCompatActivity;
import com.jalrono.lib.utils.StringUtils;

public class TermsAndConditionsActivity extends BaseAppCompatActivity {

    private final int loaderId = 2;

    private TextView termsText;
    private Dialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_terms_and_conditions);
        termsText = (TextView) findViewById(R.id.tv_terms_and_conditions);
        // restartLoader with forceLoad runs the load again on every creation of this activity,
        // including after rotation.
        getSupportLoaderManager().restartLoader(loaderId, null, loaderCallbacks)
                .forceLoad();
    }

    @Override
    protected void onDestroy() {
        DialogHelper.dismissSafely(progressDialog);
        progressDialog = null;
        super.onDestroy();
    }

    private LoaderManager.LoaderCallbacks<String> loaderCallbacks = new LoaderManager
            .LoaderCallbacks<String>() {
        @Override
        public Loader<String> onCreateLoader(int id, Bundle args) {
            // The dialog is not indeterminate and can be cancelled by the user; cancelling it does
            // not stop the load.
            progressDialog = ProgressDialog
                    .show(TermsAndConditionsActivity.this, null, "Loading...", false, true);
            return new TermsLoader(TermsAndConditionsActivity.this);
        }

        @Override
        public void onLoadFinished(Loader<String> loader, String data) {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            // A null or empty result leaves the text view as laid out, after the dialog has
            // already closed.
            if (StringUtils.isNotEmpty(data)) {
                termsText.setText(data);
            }
        }

        @Override
        public void onLoaderReset(Loader<String> loader) {
        }
    };
}
