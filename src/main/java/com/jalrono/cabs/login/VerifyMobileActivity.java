/*
 * Sets the layout and title, then places the verification fragment in the layout's container.
 */
package com.jalrono.cabs.login;

import android.os.Bundle;

import com.jalrono.cabs.R;
import com.jalrono.lib.auth.verify.VerifyMobileFragment;
import com.jalrono.lib.components.activity.BaseAppCompatActivity;

/**
 * Hosts VerifyMobileFragment for phone verification; this activity sets no listener on it and
 * handles no result.
 */
public class VerifyMobileActivity extends BaseAppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_verify_mobile);
        getSupportActionBar().setTitle("Verify mobile no.");

        // Adding only when there is no saved state avoids a second copy, since after recreation
        // the fragment manager restores the tagged one.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.fl_container, VerifyMobileFragment
                    .newInstance(), VerifyMobileFragment.CLASS_NAME).commitAllowingStateLoss();
        }
    }
}
