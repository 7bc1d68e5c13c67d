/*
 * Hosts the library's change-password fragment and routes its two outcomes. A changed password
 * closes the screen, while a forgot-password reply opens VerifyActivity with a code whose mode
 * follows the delivery channel.
 */
package com.jalrono.cabs.login;

import android.content.Intent;
import android.os.Bundle;

import com.jalrono.cabs.R;
import com.jalrono.lib.auth.verify.ChangePasswordFragment;
import com.jalrono.lib.auth.verify.model.ForgotPasswordResponse;
import com.jalrono.lib.auth.verify.model.VerifyCode;
import com.jalrono.lib.auth.verify.model.VerifyRequest;
import com.jalrono.lib.components.activity.BaseAppCompatActivity;

public class ChangePasswordActivity extends BaseAppCompatActivity
		implements
			ChangePasswordFragment.OnPasswordChangeListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_change_password);

		getSupportActionBar().setTitle("Change Password");

		// The fragment is added only on first creation; after recreation the fragment manager
		// restores the one already tagged.
		if (savedInstanceState == null) {
			ChangePasswordFragment fragment = ChangePasswordFragment.newInstance();
			fragment.setListener(this);
			getSupportFragmentManager().beginTransaction()
					.add(R.id.fl_container, fragment, ChangePasswordFragment.CLASS_NAME)
					.commitAllowingStateLoss();
		}
	}

	@Override
	public void onPasswordChanged() {
		finish();
	}

	@Override
	public void onForgotPasswordFound(ForgotPasswordResponse forgotPasswordResponse, String identityString) {
		Intent verifyCodeIntent = new Intent(this, VerifyActivity.class);
		verifyCodeIntent.setAction("ACTION_UPDATE");

		// The channel is matched ignoring case, so "sms" also picks the mobile reset mode; the
		// attribute and identity string are passed through unchanged.
		if ("SMS".equalsIgnoreCase(forgotPasswordResponse.getChannel())) {
			verifyCodeIntent.putExtra("KEY_VERIFY_CODE",
					VerifyCode.create(
							forgotPasswordResponse.getAttribute(),
							identityString,
							VerifyRequest.Mode.FORGOT_PASSWORD_MOBILE));
		} else if ("EMAIL".equalsIgnoreCase(forgotPasswordResponse.getChannel())) {
			verifyCodeIntent.putExtra("KEY_VERIFY_CODE",
					VerifyCode.create(
							forgotPasswordResponse.getAttribute(),
							identityString,
							VerifyRequest.Mode.FORGOT_PASSWORD_EMAIL));
		}
		startActivity(verifyCodeIntent);
		// Closing here keeps this screen off the back stack behind the code entry.
		finish();
	}
}
