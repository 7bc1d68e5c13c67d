/*
 * Fetches the install attribution target through JalronoTracker and passes it to a listener. On
 * failure it shows a retry dialog that reinitializes attribution and requests again, repeating
 * until a request succeeds. The context is held weakly, so a pending request does not keep an
 * activity from being collected.
 */
package com.jalrono.analytics.tracker;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import com.jalrono.analytics.JalronoTracker;
import com.jalrono.analytics.api.callback.Callback;
import com.jalrono.analytics.api.callback.Result;

import java.lang.ref.WeakReference;

public class AttributionRetry {

    public static final String TAG = "b";
    private WeakReference<Context> contextRef;

    public interface AttributionListener {
        void onTarget(JalronoTracker.AttributionTarget target);
    }

    public AttributionRetry(Context context) {
        this.contextRef = new WeakReference<>(context);
    }

    public void requestAttribution(final AttributionListener listener) {
        JalronoTracker.getInstance().getAttributionTarget();

        JalronoTracker.getInstance().requestAttributionTarget(new Callback<Result<JalronoTracker.AttributionTarget>>() {
            @Override
            public void onResult(final Result<JalronoTracker.AttributionTarget> result) {
                // On error the listener is not called. The dialog appears only when the context is
                // still an Activity that is not finishing; otherwise the request simply ends with
                // no callback.
                if (result.hasError()) {
                    if (contextRef.get() != null && contextRef.get() instanceof Activity && !((Activity) contextRef.get()).isFinishing()) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(contextRef.get());
                        builder.setMessage("Sorry, we were unable to connect to the internet. Please try again.");
                        builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // reinit source event
                                JalronoTracker.getInstance().initInstallAttribution();
                                // Calls back into the same method with the same listener, so each
                                // failed retry can show another dialog.
                                requestAttribution(listener);
                            }
                        });
                        // Not cancelable, so Retry is the only way to dismiss it.
                        builder.setCancelable(false);
                        builder.create().show();
                    }
                    return;
                }
                listener.onTarget(result.getValue());
            }
        });
    }

}
