/*
 * Starts a cab cancellation that may need a reason from the user, and holds static helpers for
 * provider login checks, payment method lookup and saving the active booking id. startCancel
 * stores the activity as context along with the callback. It then either answers the callback at
 * once with null, or shows a progress dialog and runs a CancelCabLoader through the activity's
 * loader manager. When the loader returns its reasons, the dialog is dismissed and the callback
 * gets null for an empty list, or the reason the user picks from an options dialog.
 */
package com.jalrono.cabslib.booking.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.app.AppCompatActivity;

import com.jalrono.cabslib.booking.loader.CancelCabLoader;
import com.jalrono.cabslib.booking.models.CancelCabRequest;
import com.jalrono.cabslib.booking.models.PaymentInfo;
import com.jalrono.cabslib.booking.models.PaymentMethod;
import com.jalrono.cabs.helper.DialogHelper;
import com.jalrono.cabslib.login.AuthManager;
import com.jalrono.cabslib.search.models.CabResult;
import com.jalrono.lib.utils.StringUtils;

import java.util.List;

public final class CabCancelHelper {

    /**
     * Set by startCancel and read when the loader is created and when it finishes, so startCancel
     * must run before any load.
     */
    private Context context;

    private Dialog progressDialog;

    public static interface CancelCallback {
        public void onResult(String cancelConfirmation);
    }

    private CancelCallback callback;

    private LoaderManager.LoaderCallbacks<List<String>> loaderCallbacks = new LoaderManager.LoaderCallbacks<List<String>>() {

        @Override
        public Loader<List<String>> onCreateLoader(int id, Bundle args) {
            // The request travels in the bundle under the same key startCancel writes it with.
            return new CancelCabLoader(context, (CancelCabRequest) args.getSerializable("KEY_CANCEL_CAB_REQUEST"));
        }

        @Override
        public void onLoadFinished(Loader<List<String>> loader, List<String> reasons) {
            dismissProgress();
            if (callback != null) {
                // A null or empty reason list means there is nothing to choose, so the callback is
                // told with null straight away.
                if (reasons == null || reasons.size() == 0) {
                    callback.onResult(null);
                } else if (context != null) {
                    DialogHelper.showOptionsDialog(reasons, context, new DialogHelper.OnItemSelectedListener<String>() {

                        @Override
                        public void onItemSelected(String selectedReason) {
                            if (callback != null) {
                                callback.onResult(selectedReason);
                            }
                        }

                    });
                }
            }
        }

        @Override
        public void onLoaderReset(Loader<List<String>> loader) {
        }

    };

    public void startCancel(AppCompatActivity activity, CancelCabRequest request, CancelCallback callback) {
        if (activity == null || activity.isFinishing() || request == null) {
            return;
        }

        context = activity;

        this.callback = callback;

        if (request.getCancellationReasonRequired()) {
            showProgress("Please wait...", activity);
            Bundle cancelBundle = new Bundle();
            cancelBundle.putSerializable("KEY_CANCEL_CAB_REQUEST", request);
            // restartLoader under id 100 drops any earlier loader with that id, so each call loads
            // for its own request, and forceLoad starts that load now.
            activity.getSupportLoaderManager().restartLoader(100, cancelBundle, loaderCallbacks).forceLoad();
        } else {
            callback.onResult(null);
        }
    }

    private void showProgress(final String message, final Activity activity) {
        // Any earlier dialog is dismissed first, so the field holds at most one progress dialog.
        DialogHelper.dismissSafely(progressDialog);
        if (activity != null && !activity.isFinishing()) {
            progressDialog = DialogHelper.showProgressDialog(activity, message, false);
        }
    }

    private void dismissProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    public static boolean checkProviderLogin(Context context, CabResult cabResult) {
        // True when the provider's auth URL fails StringUtils.isNotEmpty, or when AuthManager
        // holds a valid token for the provider id narrowed to int.
        return !StringUtils.isNotEmpty(cabResult.getCabProvider().getAuthUrl())
                || AuthManager.getInstance(context).hasValidToken((int) cabResult.getCabProvider().getCabProviderId());
    }

    public static PaymentMethod findPaymentMethod(PaymentInfo paymentInfo, String paymentMethodId) {
        if (paymentInfo != null && paymentInfo.getPaymentMethods() != null && !paymentInfo.getPaymentMethods().isEmpty()) {
            for (int i = 0; i < paymentInfo.getPaymentMethods().size(); i++) {
                // Matching ignores case and the first match wins; paymentMethodId must not be null
                // because it is the receiver of the comparison.
                if (paymentMethodId.equalsIgnoreCase(paymentInfo.getPaymentMethods().get(i).getPaymentMethodId())) {
                    return paymentInfo.getPaymentMethods().get(i);
                }
            }
        }
        return null;
    }

    public static void saveActiveBooking(Context context, String bookingId) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("KEY_ACTIVE_BOOKING", bookingId);
        // commit writes synchronously and replaces any booking id saved earlier under the same
        // key.
        editor.commit();
    }
}
