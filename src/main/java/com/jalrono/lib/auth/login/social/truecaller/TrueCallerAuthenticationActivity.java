/*
 * Headless activity that runs the Truecaller profile flow and returns the outcome to whoever
 * started it for a result. A hidden TrueButton is clicked on create, and the TrueClient callbacks
 * set RESULT_OK with the profile under "KEY_TRUE_CALLER_PROFILE", or RESULT_CANCELED, and then
 * finish.
 */
package com.jalrono.lib.auth.login.social.truecaller;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.truecaller.android.sdk.ITrueCallback;
import com.truecaller.android.sdk.TrueButton;
import com.truecaller.android.sdk.TrueClient;
import com.truecaller.android.sdk.TrueError;
import com.truecaller.android.sdk.TrueProfile;

public class TrueCallerAuthenticationActivity extends Activity implements ITrueCallback

{
	private TrueClient trueClient;
	private TrueButton trueButton;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		trueButton = new TrueButton(this);
		trueClient = new TrueClient(this, this);
		trueButton.setTrueClient(trueClient);
		setContentView(trueButton);
		// The click starts the flow at once, and hiding the button afterwards keeps the screen
		// blank.
		trueButton.performClick();
		trueButton.setVisibility(View.GONE);
	}

	@Override
	public void onSuccesProfileShared(final TrueProfile trueProfile) {
		Intent intent = new Intent();
		intent.putExtra("KEY_TRUE_CALLER_PROFILE", trueProfile);
		setResult(RESULT_OK, intent);
		finish();
	}

	@Override
	public void onFailureProfileShared(final TrueError trueError) {
		setResult(RESULT_CANCELED);
		finish();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The client gets the result first when extras are present, and only results it does not
		// consume reach the default handling.
		if (data != null && (data.getExtras() != null) && trueClient != null && trueClient.onActivityResult(requestCode, resultCode, data)){
		}
		else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
}
