/*
 * Hosts a CabBookingFragment for the chosen cab result and search request, and routes its
 * callbacks. Payment goes through profile update first. A booking with a cab number leads on to
 * ride tracking, and a cancelled booking goes to a surcharge screen whose OK result restarts the
 * booking with a confirmation code. Login either opens sign-up with a response already in the
 * intent, or binds MmxAuthService and waits under a progress dialog. The binding flag, the
 * service, the dialog and the auth listener share state that onDestroy releases.
 */
package com.jalrono.cabs;

import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

import com.jalrono.cabs.helper.CabUtils;
import com.jalrono.cabs.helper.DialogHelper;
import com.jalrono.cabs.login.SignUpActivity;
import com.jalrono.cabs.login.UpdateProfileActivity;
import com.jalrono.cabslib.booking.CabBookingFragment;
import com.jalrono.cabslib.booking.models.Booking;
import com.jalrono.cabslib.search.models.CabResult;
import com.jalrono.cabslib.search.models.CabSearchRequest;
import com.jalrono.lib.auth.common.LoginSuccess;
import com.jalrono.lib.auth.login.mmx.MmxAuthService;
import com.jalrono.lib.auth.login.mmx.MmxResponse;
import com.jalrono.lib.components.activity.BaseAppCompatActivity;
import com.jalrono.lib.utils.StringUtils;

public class BookCabActivity extends BaseAppCompatActivity implements CabBookingFragment.Callbacks {

    public static final String TAG = "BookCabActivity";

    private MmxAuthService authService;

    private ProgressDialog progressDialog;

    private boolean serviceBound;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_book_cab);

        getSupportActionBar().setTitle(R.string.confirmation);

        CabResult cabResult = (CabResult) getIntent().getSerializableExtra("KEY_CAB_RESULT");
        CabSearchRequest cabSearchRequest = (CabSearchRequest) getIntent().getSerializableExtra("KEY_CAB_SEARCH_REQUEST");
        // The fragment is added only on first creation, because after a restore the fragment
        // manager re-creates it under the same tag and a second add would stack a copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fl_content,
                            CabBookingFragment.newInstance(
                                    cabSearchRequest,
                                    cabResult
                            ),
                            CabBookingFragment.CLASS_NAME)
                    .commitAllowingStateLoss();
        }
    }

    @Override
    public void onProceedToPayment() {
        Intent intent = new Intent(this, UpdateProfileActivity.class);
        intent.setAction("ACTION_UPDATE_PROFILE");
        startActivity(intent);
    }

    @Override
    public void onBookingConfirmed(Booking booking) {
        // A booking without a cab number is not treated as confirmed, so the fragment shows a
        // generic error and the screen stays open.
        if (StringUtils.isNotEmpty(booking.getCabNumber())) {
            if (booking.getRideTrackingSupported()) {
                Intent intent = new Intent(BookCabActivity.this, RideTrackingActivity.class);
                intent.putExtra("KEY_BOOKING", booking);
                // Clearing the task makes ride tracking the new root, so pressing back there does
                // not return to the booking flow.
                intent.addFlags(
                        Intent.FLAG_ACTIVITY_CLEAR_TOP
                                | Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            }
            // Runs whether or not tracking is supported, so a booking without tracking simply
            // closes this screen.
            finish();
        } else {
            CabBookingFragment fragment = (CabBookingFragment) getSupportFragmentManager().findFragmentByTag(CabBookingFragment.CLASS_NAME);
            if (fragment != null) {
                fragment.showGenericError();
            }
        }
    }

    @Override
    public void onBookingCancelled(Booking booking) {
        Intent intent = new Intent(BookCabActivity.this, SurchargeConfirmationActivity.class);
        intent.putExtra("KEY_PROVIDER_ID", booking.getProviderId());
        intent.putExtra("KEY_SURGE_CONFIRM_URL", booking.getSurgeConfirmUrl());
        // Request code 104 is what onActivityResult matches to resume the booking.
        startActivityForResult(intent, 104);
    }

    @Override
    public void onLoginRequested() {
        startLogin();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only an OK result for request 104 resumes the booking, and data is read only in that
        // case, so a cancelled surcharge screen leaves the fragment untouched.
        if (resultCode == RESULT_OK && requestCode == 104) {
            CabBookingFragment fragment = (CabBookingFragment) getSupportFragmentManager().findFragmentByTag(CabBookingFragment.CLASS_NAME);
            if (fragment != null) {
                fragment.startBookingWithCode(data.getStringExtra("KEY_SURGE_CONFIRMATION_ID"));
            }
        }
    }

    @Override
    public void onBackPressed() {
        CabBookingFragment oFragment = (CabBookingFragment)getSupportFragmentManager().findFragmentByTag(CabBookingFragment.CLASS_NAME);
        // The fragment handles back first by cancelling a pending booking, and the normal back
        // runs only when there is no fragment or nothing was cancelled.
        if( (oFragment==null) || !oFragment.cancelPendingBooking() ){
            super.onBackPressed();
        }
    }

    /**
     * If an MmxResponse came in this activity's intent, the service is skipped and sign-up opens
     * for result 101. Otherwise the first call binds the service, which requests user info once
     * connected, and later calls reuse the bound service directly.
     */
    private void startLogin() {
        MmxResponse mmxResponse = (MmxResponse) getIntent().getSerializableExtra("KEY_MMX_RESPONSE");
        if (mmxResponse != null) {
            Intent intent = new Intent(this, SignUpActivity.class);
            intent.setAction("ACTION_UPDATE");
            intent.putExtra("KEY_MMX_RESPONSE", mmxResponse);
            startActivityForResult(intent, 101);
        } else {
            if (authService == null) {
                // The return value of bindService is stored so that onDestroy unbinds only after a
                // bind that succeeded.
                serviceBound = bindService(new Intent(this, MmxAuthService.class), serviceConnection, BIND_AUTO_CREATE);
            } else {
                authService.requestUserInfo();
            }

            // Shown on both service paths; either auth callback dismisses it.
            progressDialog = ProgressDialog.show(this, "Logging in...", "Please wait...", true);
        }
    }

    /**
     * authService stays null until the connection arrives.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The cast works only for a service in the same process that hands back its
            // LocalBinder.
            MmxAuthService.LocalBinder oBinder = (MmxAuthService.LocalBinder) binder;
            authService = oBinder.getService();
            // The listener is set before requestUserInfo so the reply reaches authListener.
            authService.setListener(authListener);
            authService.requestUserInfo();
        }

        public void onServiceDisconnected(ComponentName arg0) {
            // nothing to do
        }
    };

    /**
     * onAuthSuccess stores the tokens and keeps the user on this screen. onMmxAuth opens sign-up
     * without waiting for a result, unlike the request 101 path in startLogin. Both dismiss the
     * dialog only while it is still showing.
     */
    private MmxAuthService.AuthCallback authListener = new MmxAuthService.AuthCallback() {

        @Override
        public void onAuthSuccess(LoginSuccess loginSuccess) {
            // The places are null when the login carries no info.
            CabUtils.storeAccessTokens(
                    BookCabActivity.this,
                    loginSuccess.getAccounts(),
                    (loginSuccess.getInfo()!=null) ? loginSuccess.getInfo().getPlaces() : null);

            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        }

        @Override
        public void onMmxAuth(MmxResponse mmxResponse) {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
                progressDialog = null;
            }

            Intent intent = new Intent(BookCabActivity.this, SignUpActivity.class);
            intent.setAction("ACTION_UPDATE");
            intent.putExtra("KEY_MMX_RESPONSE", mmxResponse);
            startActivity(intent);
        }
    };

    @Override
    protected void onDestroy() {
        // Unbinds whenever a bind was made, whether or not the connection has arrived.
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
        }

        DialogHelper.dismissSafely(progressDialog);
        progressDialog = null;

        super.onDestroy();
    }
}
