/*
 * Hosts the ride tracking fragment for the Booking in the KEY_BOOKING extra. The fragment is added
 * only once, and after recreation the attached one is reused. When the fragment reports the ride
 * completed, onRideCompleted may redeem referral credit asynchronously before moving on. Its paths
 * lead to proceedToSummary, which finishes this activity, unless the activity is already finishing
 * when a redemption callback arrives.
 */
package com.jalrono.cabs;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;

import com.jalrono.cabs.helper.CabUtils;
import com.jalrono.cabs.helper.DialogHelper;
import com.jalrono.cabs.helper.InviteHelper;
import com.jalrono.cabslib.booking.RideSummaryActivity;
import com.jalrono.cabslib.booking.detail.RideTrackingFragment;
import com.jalrono.cabslib.booking.models.Booking;
import com.jalrono.lib.components.activity.BaseAppCompatActivity;
import com.jalrono.lib.utils.RemoteConstants;

public class RideTrackingActivity extends BaseAppCompatActivity implements RideTrackingFragment.RideTrackingCallbacks {

    private AlertDialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Booking booking = (Booking) getIntent().getSerializableExtra("KEY_BOOKING");

        RideTrackingFragment rideTrackingFragment = (RideTrackingFragment) getSupportFragmentManager().findFragmentByTag(RideTrackingFragment.CLASS_NAME);
        if (rideTrackingFragment == null) {
            rideTrackingFragment = RideTrackingFragment.newInstance(booking);
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, rideTrackingFragment, RideTrackingFragment.CLASS_NAME).commitAllowingStateLoss();
        }
    }

    @Override
    public void onRideCompleted(final Booking booking) {
        // Credits count as on when the remote flag is absent. Invites must also be enabled for the
        // booking's provider.
        boolean isCreditsEnabled = RemoteConstants.getBoolean("creditsEnabled", Boolean.TRUE);
        if (isCreditsEnabled && CabUtils.isInviteEnabled(booking.getProviderId())) {
            try {
                // The fare stays 0 when the booking has no trip info.
                double tripFare = 0;
                if (booking.getTripInfo() != null) {
                    tripFare = booking.getTripInfo().getAmount().doubleValue();
                }

                // The reward amount falls back to 50, the same default the referee welcome screen
                // uses, and the provider id is sent as a string.
                InviteHelper.getInstance().redeemForRide(booking.getBookingId(), Integer.toString(booking.getProviderId()), RemoteConstants.getInteger("inviteAndEarnAmount", Integer.valueOf(50)).intValue(),
                        tripFare, new InviteHelper.RedemptionCallback() {
                            @Override
                            public void onSuccess() {
                                // Callbacks can arrive after the user has left, and then do
                                // nothing.
                                if (isFinishing()) {
                                    return;
                                }

                                // The dialog's action closes it and then moves on, so the summary
                                // waits for the user to act.
                                loadingDialog = DialogHelper.createCitrusTransferDialog(RideTrackingActivity.this, new DialogHelper.ActionCallback() {
                                    @Override
                                    public void onAction() {
                                        loadingDialog.dismiss();
                                        proceedToSummary(booking);
                                    }
                                }, 1);

                                loadingDialog.show();

                            }

                            @Override
                            public void onFailure() {
                                if (isFinishing()) {
                                    return;
                                }

                                proceedToSummary(booking);
                            }
                        });

                // Returns so the summary isn't opened twice, since the callback opens it. An
                // exception thrown before this point falls through to the direct summary below.
                return;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        proceedToSummary(booking);
    }

    private void proceedToSummary(Booking booking) {
        // The summary screen opens only when the booking has a fare breakup. This activity
        // finishes in both cases.
        if (CabUtils.hasFareBreakup(booking)) {
            Intent rideSummaryIntent = new Intent(RideTrackingActivity.this, RideSummaryActivity.class);
            rideSummaryIntent.putExtra("KEY_BOOKING", booking);
            startActivity(rideSummaryIntent);
            finish();
        } else {
            finish();
        }
    }
}
