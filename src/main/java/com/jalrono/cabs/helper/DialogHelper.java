/*
 * Creates and shows the app's dialogs: a progress spinner, yes/no confirmations, OK messages,
 * image dialogs, a coupon entry field and a pick-one list. Most builders route through three
 * factories: createConfirmDialog for two-button prompts, showMessageDialog for single-OK messages
 * and createImageDialog for the inflated image layout. User choices return through the small
 * callback interfaces declared at the top, which the button listeners invoke. Some methods return
 * a dialog that is already showing and others return it unshown, so a caller must know which
 * before calling show. All of them touch views and must run on the Android UI thread.
 */
package com.jalrono.cabs.helper;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalrono.cabs.R;
import com.jalrono.cabslib.search.models.PromotionalInfo;
import com.jalrono.lib.utils.AppTypefaces;
import com.jalrono.lib.utils.RemoteConstants;

import java.util.List;

public final class DialogHelper {

    /**
     * Runs when the user presses the positive button of a confirm or OK dialog.
     */
    public interface ConfirmCallback {
        void onConfirm();
    }

    /**
     * Only createImageDialog's neutral button invokes this.
     */
    public interface ActionCallback {
        void onAction();
    }

    /**
     * Receives the trimmed code from the coupon dialog, which may be empty.
     */
    public interface OnCouponAppliedListener {
        void onCouponApplied(String couponCode);
    }

    /**
     * Receives the list element that was tapped.
     */
    public interface OnItemSelectedListener<T> {
        void onItemSelected(T item);
    }

    /**
     * Shows a title-less progress dialog with the message and returns it already showing; close it
     * through dismissSafely.
     */
    public static Dialog showProgressDialog(Context context, String message, boolean cancelable) {
        Dialog dialog = new Dialog(context);
        // Android requires window features to be requested before content is added, so this must
        // precede setContentView.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Colour 0 is fully transparent, so only the inflated layout is visible, with no default
        // frame.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        View view = LayoutInflater.from(context).inflate(R.layout.cab_progress_dialog, null, false);
        TextView textView = (TextView) view.findViewById(R.id.tv_progress_bar);
        textView.setText(message);
        dialog.setContentView(view);
        dialog.setCancelable(cancelable);
        dialog.show();
        return dialog;
    }

    /**
     * Dismisses only a non-null dialog that is showing, and swallows any exception, for example
     * when its window has already gone. A null argument does nothing.
     */
    public static void dismissSafely(Dialog dialog) {
        try {
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Builds a title-less yes/no prompt from string resources and shows it; yes runs the callback
     * and no only closes it.
     */
    public static void showCancelBookingDialog(final Context context,
                                               final DialogHelper.ConfirmCallback confirmCallback) {
        AlertDialog dialog =
                createConfirmDialog(
                        context,
                        null,
                        context.getResources().getString(R.string.cancel_booking_message),
                        context.getResources().getString(R.string.yes),
                        context.getResources().getString(R.string.no),
                        confirmCallback);
        dialog.show();
    }

    /**
     * Same shape as the cancel prompt, using the logout text.
     */
    public static void showLogoutDialog(final Context context,
                                        final DialogHelper.ConfirmCallback confirmCallback) {
        AlertDialog dialog =
                createConfirmDialog(
                        context,
                        null,
                        context.getResources().getString(R.string.logout_message),
                        context.getResources().getString(R.string.yes),
                        context.getResources().getString(R.string.no),
                        confirmCallback);
        dialog.show();
    }

    /**
     * Despite the name, this returns a dialog that showMessageDialog has already shown. OK
     * dismisses it and then runs the callback if non-null. cancelable decides whether back or an
     * outside tap may close it without the callback.
     */
    public static AlertDialog createCanceledSuccessDialog(
            Context context, ConfirmCallback confirmCallback, boolean cancelable) {
        return showMessageDialog(
                context,
                null,
                context.getResources().getString(R.string.canceled_success_message),
                confirmCallback,
                cancelable);
    }

    /**
     * createOkDialog shows the dialog itself and makes it cancelable, so back closes it without
     * running the callback.
     */
    public static void showLookingForTaxiDialog(
            final Context context, final DialogHelper.ConfirmCallback confirmCallback) {
        AlertDialog dialog =
                createOkDialog(
                        context,
                        null,
                        context.getResources().getString(R.string.looking_for_taxi_message),
                        confirmCallback);
    }

    /**
     * Returns an unshown image dialog whose message is the incentive text formatted with the
     * remote amount, defaulting to 100. Only the close button is set, and it runs the callback.
     */
    public static AlertDialog createIncentiveDialog(
            final Context context, final ActionCallback callback) {
        return createImageDialog(
                context,
                context.getResources().getString(R.string.congratulations),
                String.format(
                        context.getResources().getString(R.string.incentive_received_text),
                        RemoteConstants.getInteger("incentivizationAmount", 100)),
                R.drawable.paper_plane,
                null,
                null,
                context.getResources().getString(R.string.close),
                callback);
    }

    /**
     * The formatted amount is the remote per-point amount times citrusPoints; with the default 50
     * and 3 points it shows 150. The message template also comes from remote config, with the
     * local string resource as its default.
     */
    public static AlertDialog createCitrusTransferDialog(
            final Context context, final ActionCallback callback, int citrusPoints) {
        return createImageDialog(
                context,
                context.getResources().getString(R.string.citrus_transfer_title),
                String.format(
                        RemoteConstants.getString(
                                "mobikwik_transfer_text",
                                context.getString(R.string.mobikwik_transfer_text)),
                        RemoteConstants.getInteger("inviteAndEarnAmount", 50)
                                * citrusPoints),
                R.drawable.ic_thumb,
                null,
                null,
                context.getResources().getString(R.string.close),
                callback);
    }

    /**
     * Inflates the image layout and returns the dialog unshown. Each null argument hides its view
     * or omits its button. The positive and negative buttons only close the dialog, and only the
     * neutral button runs the callback, so callback must be non-null whenever neutralText is
     * given.
     */
    public static AlertDialog createImageDialog(
            final Context context,
            final String title,
            final String message,
            final Integer drawable,
            final String positiveButtonText,
            final String negativeText,
            final String neutralText,
            final ActionCallback callback) {
        final View imgView =
                LayoutInflater.from(context).inflate(R.layout.alert_dialog_with_image, null, false);
        ImageView imageView = (ImageView) imgView.findViewById(R.id.iv_image);
        TextView titleTv = (TextView) imgView.findViewById(R.id.tv_title);
        TextView messageTv = (TextView) imgView.findViewById(R.id.tv_message);
        final AlertDialog dialog = new AlertDialog.Builder(context).create();
        dialog.setView(imgView);

        if (drawable != null) {
            imageView.setImageResource(drawable);
        } else {
            imageView.setVisibility(View.GONE);
        }

        if (title != null) {
            titleTv.setTypeface(AppTypefaces.getBoldTypeface());
            titleTv.setText(title);
        } else {
            titleTv.setVisibility(View.GONE);
        }

        if (message != null) {
            messageTv.setTypeface(AppTypefaces.getRegularTypeface());
            messageTv.setText(message);
        } else {
            messageTv.setVisibility(View.GONE);
        }

        if (positiveButtonText != null) {
            dialog.setButton(
                    android.app.AlertDialog.BUTTON_POSITIVE,
                    positiveButtonText,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {}
                    });
        }

        if (negativeText != null) {
            dialog.setButton(
                    android.app.AlertDialog.BUTTON_NEGATIVE,
                    negativeText,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {}
                    });
        }

        if (neutralText != null) {
            dialog.setButton(
                    android.app.AlertDialog.BUTTON_NEUTRAL,
                    neutralText,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            callback.onAction();
                        }
                    });
        }

        return dialog;
    }

    /**
     * Returns an unshown two-button dialog. A null title removes the title bar entirely instead of
     * leaving an empty one. Yes runs confirmCallback, which must be non-null. No has an empty
     * listener and relies on the dialog closing itself after any button press.
     */
    public static AlertDialog createConfirmDialog(
            Context context,
            String title,
            String message,
            String yesButton,
            String noButton,
            final ConfirmCallback confirmCallback) {
        AlertDialog dialog = new AlertDialog.Builder(context).create();
        if (title == null) {
            // Requesting a window feature is only allowed before the dialog is first shown, which
            // holds here because it has only been created.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        } else {
            dialog.setTitle(title);
        }
        dialog.setMessage(message);
        dialog.setButton(
                android.app.AlertDialog.BUTTON_POSITIVE,
                yesButton,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        confirmCallback.onConfirm();
                    }
                });
        dialog.setButton(
                android.app.AlertDialog.BUTTON_NEGATIVE,
                noButton,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {}
                });
        return dialog;
    }

    /**
     * Builds, shows and returns a single-button dialog labelled "OK". The listener dismisses
     * explicitly before running the callback, which may be null.
     */
    private static AlertDialog showMessageDialog(
            Context context,
            String title,
            String message,
            final ConfirmCallback confirmCallback,
            boolean cancelable) {
        final AlertDialog dialog = new AlertDialog.Builder(context).create();
        if (title == null) {
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        } else {
            dialog.setTitle(title);
        }
        dialog.setMessage(message);
        dialog.setCancelable(cancelable);
        dialog.setButton(
                android.app.AlertDialog.BUTTON_POSITIVE,
                "OK",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if (confirmCallback != null) {
                            confirmCallback.onConfirm();
                        }
                    }
                });

        dialog.show();

        return dialog;
    }

    /**
     * Always cancelable, so back or an outside tap closes it without running the callback.
     */
    public static AlertDialog createOkDialog(
            Context context,
            String title,
            String message,
            final ConfirmCallback confirmCallback) {
        return showMessageDialog(context, title, message, confirmCallback, true);
    }

    /**
     * Shows a coupon entry dialog: the provider's promotion text, if any, above a code field. Apply
     * hands the trimmed code to the listener, which decides what to do with an empty one.
     */
    public static AlertDialog showCouponDialog(Context context, String title,
                                               PromotionalInfo promotionalInfo,
                                               final OnCouponAppliedListener listener) {
        final EditText codeText = new EditText(context);
        // Keeps the code on one line, so Enter cannot put a line break into it.
        codeText.setSingleLine(true);
        AlertDialog dialog = new AlertDialog.Builder(context).create();
        dialog.setTitle(title);
        // The message is set only when promotion text exists; otherwise the dialog shows just the
        // title and the field.
        if (promotionalInfo != null && promotionalInfo.getPromotionText() != null) {
            dialog.setMessage(promotionalInfo.getPromotionText());
        }
        dialog.setView(codeText);
        dialog.setButton(
                android.app.AlertDialog.BUTTON_POSITIVE,
                context.getResources().getString(R.string.cabslib_apply_coupon),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The text is read at click time and trimmed, so " SAVE10 " reaches the
                        // listener as "SAVE10".
                        listener.onCouponApplied(codeText.getText().toString().trim());
                    }
                });
        dialog.setButton(
                android.app.AlertDialog.BUTTON_NEGATIVE,
                context.getResources().getString(R.string.cabslib_cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {}
                });
        dialog.show();
        return dialog;
    }

    /**
     * The provider reports money still owed on the account. The button runs confirmCallback, the
     * other one only closes the dialog.
     */
    public static AlertDialog showOutstandingBalanceAlert(Context context, String message,
                                                          String buttonText,
                                                          ConfirmCallback confirmCallback) {
        // The title comes from resources and the message and action label from the caller; the
        // second button always uses the shared cancel string.
        AlertDialog dialog = createConfirmDialog(context,
                context.getResources().getString(R.string.outstanding_balance_title), message,
                buttonText, context.getResources().getString(R.string.cabslib_cancel),
                confirmCallback);
        dialog.show();
        return dialog;
    }

    /**
     * The provider wallet cannot pay for the ride. The button runs confirmCallback, the other one
     * only closes the dialog.
     */
    public static AlertDialog showLowBalanceAlert(Context context, String message,
                                                  String buttonText,
                                                  ConfirmCallback confirmCallback) {
        AlertDialog dialog = createConfirmDialog(context,
                context.getResources().getString(R.string.low_balance_title), message,
                buttonText, context.getResources().getString(R.string.cabslib_cancel),
                confirmCallback);
        dialog.show();
        return dialog;
    }

    /**
     * Shows the items as a list, each labelled by its toString(). Picking one closes the dialog
     * and hands the item to the listener; back closes it without a call.
     */
    public static <T> AlertDialog showOptionsDialog(final List<T> items, Context context,
                                                    final OnItemSelectedListener<T> listener) {
        // String.valueOf turns a null item into the text "null" instead of throwing. Labels share
        // the items' indices, so the click index maps straight back into the list, and the list
        // must not change while the dialog is open. An empty list shows an empty dialog.
        String[] labels = new String[items.size()];
        for (int i = 0; i < items.size(); i++) {
            labels[i] = String.valueOf(items.get(i));
        }
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setItems(labels, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onItemSelected(items.get(which));
                    }
                })
                .create();
        dialog.show();
        return dialog;
    }

}
