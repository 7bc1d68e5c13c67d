/*
 * Shows an invite-and-earn screen whose main text and partner image come from remote constants,
 * with a details link that opens a rules dialog. Tapping the invite button sends a user who is not
 * logged in to onboarding. For a logged-in user it shows a progress dialog, restarts a loader to
 * fetch sharing text, and then asks Branch for a short referral link. When the link callback
 * arrives, the progress dialog is dismissed. If there was no error and the activity is not
 * finishing, the fetched response and URL go to InviteHelper for sharing.
 */
package com.jalrono.cabs;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalrono.cabs.helper.InviteHelper;
import com.jalrono.cabs.loaders.SharingTextLoader;
import com.jalrono.cabs.login.LoginHelper;
import com.jalrono.cabslib.search.models.SharingTextResponse;
import com.jalrono.lib.components.activity.BaseAppCompatActivity;
import com.jalrono.lib.components.helper.ShareHelper;
import com.jalrono.lib.utils.AppTypefaces;
import com.jalrono.lib.utils.RemoteConstants;
import com.squareup.picasso.Picasso;

import io.branch.indexing.BranchUniversalObject;
import io.branch.referral.Branch;
import io.branch.referral.BranchError;
import io.branch.referral.util.LinkProperties;

public class InviteFriendsActivity extends BaseAppCompatActivity {
	private static final String TAG = InviteFriendsActivity.class.getSimpleName();
	/**
	 * Static, so every onCreate overwrites it with the remote value; 50 is the fallback passed to
	 * RemoteConstants.
	 */
	private static int inviteAmount;
	private Button inviteButton;
	private TextView inviteFriendsText;
	private TextView inviteText;
	private TextView bookText;
	private TextView earnText;
	private TextView detailsText;
	/**
	 * Built in onCreate and used only later, inside the Branch link callback, to share the
	 * referral.
	 */
	private ShareHelper shareHelper;
	/**
	 * Holds a dialog only between showProgressDialog and dismissProgress, which sets it back to
	 * null.
	 */
	private ProgressDialog progressDialog;
	private ImageView walletPartnerImage;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_invite_friends);
		inviteAmount = RemoteConstants.getInteger("inviteAndEarnAmount", 50);
		bindViews();
		shareHelper = new ShareHelper(getResources(), getPackageManager(), this);

		detailsText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showRulesDialog();
			}
		});

		inviteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Users who are not logged in never reach the loader, so no progress dialog is
				// shown for them.
				if (!LoginHelper.isAuthenticated(InviteFriendsActivity.this)) {
					startActivity(new Intent(InviteFriendsActivity.this, OnBoardingActivity.class));
				} else {
					// The dialog is shown first so that it covers both the loader fetch and the
					// asynchronous short-link generation, which dismisses it.
					showProgressDialog();
					loadSharingText();
				}
			}
		});
	}

	/**
	 * Must run after setContentView, because every findViewById here reads the inflated layout.
	 */
	private void bindViews() {
		bookText = (TextView) findViewById(R.id.tv_book_text);
		detailsText = (TextView) findViewById(R.id.tv_details);
		earnText = (TextView) findViewById(R.id.tv_earn_text);
		inviteFriendsText = (TextView) findViewById(R.id.tv_invite_friends);
		inviteText = (TextView) findViewById(R.id.tv_invite_text);
		inviteButton = (Button) findViewById(R.id.btn_invite);
		walletPartnerImage = (ImageView) findViewById(R.id.iv_wallet_partner);

		inviteFriendsText.setTypeface(AppTypefaces.getRegularTypeface());
		inviteText.setTypeface(AppTypefaces.getRegularTypeface());
		earnText.setTypeface(AppTypefaces.getRegularTypeface());
		bookText.setTypeface(AppTypefaces.getRegularTypeface());
		detailsText.setTypeface(AppTypefaces.getRegularTypeface());
		inviteButton.setTypeface(AppTypefaces.getRegularTypeface());

		inviteFriendsText.setText(RemoteConstants.getString("invite_screen_text", "Refer the App\nFriend installs, gets Rs.100\nFriend rides, you get Rs.100"));

		// The image URL comes only from remote constants, with null as the fallback passed in.
		Picasso.with(this).load(RemoteConstants.getString("wallet_partner_image", null)).into(walletPartnerImage);
	}

	/**
	 * Builds the rules dialog from a custom layout. The rules text comes from a remote constant,
	 * with the bundled string resource as its fallback, and the got-it button closes the dialog.
	 */
	private void showRulesDialog() {
		View view = LayoutInflater.from(this).inflate(R.layout.invite_and_earn_rules_dialog, null, false);
		TextView rulesText = (TextView) view.findViewById(R.id.tv_rules);
		rulesText.setText(RemoteConstants.getString("inviteAndEarnRules", getResources().getString(R.string.invite_and_earn_rules)));
		rulesText.setTypeface(AppTypefaces.getLightTypeface());
		Button gotItButton = (Button) view.findViewById(R.id.btn_got_it);
		gotItButton.setTypeface(AppTypefaces.getRegularTypeface());
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(view);
		final Dialog dialog = builder.create();
		dialog.show();
		// The listener captures the final dialog created above, so it can dismiss that dialog.
		gotItButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dialog.dismiss();
			}
		});
	}

	private void loadSharingText() {
		// restartLoader discards any earlier loader with id 1, so every tap creates a fresh
		// SharingTextLoader; forceLoad starts its fetch immediately.
		getSupportLoaderManager().restartLoader(1, null, loaderCallbacks).forceLoad();
	}

	private LoaderManager.LoaderCallbacks<SharingTextResponse> loaderCallbacks = new LoaderManager.LoaderCallbacks<SharingTextResponse>() {
		@Override
		public Loader<SharingTextResponse> onCreateLoader(int id, Bundle args) {
			return new SharingTextLoader(InviteFriendsActivity.this);
		}

		@Override
		public void onLoadFinished(Loader<SharingTextResponse> loader, SharingTextResponse data) {
			handleLoadFinished(loader, data);
		}

		// Runs once sharing text has loaded. It builds the referral object and requests a short
		// URL; the response is kept final so the asynchronous link callback can pass it on.
		public void handleLoadFinished(Loader<SharingTextResponse> loader, final SharingTextResponse response) {
			BranchUniversalObject referralObject=InviteHelper.getInstance().buildReferralObject(InviteFriendsActivity.this);
			LinkProperties linkProperties = new LinkProperties()
					.a("invite_and_earn")
					.b("referral program");
			referralObject.generateShortUrl(InviteFriendsActivity.this,linkProperties,new Branch.BranchLinkCreateListener() {
				@Override
				public void onLinkCreate(String url, BranchError error) {
					// The progress dialog is dismissed either way; sharing happens only when the
					// link was created without error.
					dismissProgress();
					if(error == null) {
						// Skips sharing when the user has already left the screen while the link
						// was being created.
						if (!isFinishing()) {
							InviteHelper.getInstance().shareReferral(shareHelper,response, url);
						}

					}
				}
			});


		}

		@Override
		public void onLoaderReset(Loader<SharingTextResponse> loader) {

		}
	};


	/**
	 * Every call creates a new dialog and replaces the field, so dismissProgress only closes the
	 * most recent one.
	 */
	private void showProgressDialog() {

		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage("Please wait...");
		progressDialog.setIndeterminate(true);
		progressDialog.show();

	}

	/**
	 * Clearing the field after dismissing makes repeated calls no-ops, for example a second link
	 * callback.
	 */
	public void dismissProgress() {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}
}
