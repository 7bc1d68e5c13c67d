/*
 * Shows the wallet screen: the credit balance, promotional texts read from remote constants with
 * local defaults, and entry points for terms, redemption help and referrals. A refer tap sends
 * signed-out users to onboarding. For signed-in users it shows a progress dialog and restarts a
 * loader for the sharing text. When the loader finishes, a Branch short link is generated, the
 * progress dialog is hidden, and the referral is shared with that text and link. The progress
 * dialog field and the share helper are shared between onCreate, the click handlers and the
 * asynchronous loader and link callbacks.
 */
package com.jalrono.cabs;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalrono.cabs.helper.InviteHelper;
import com.jalrono.cabs.loaders.SharingTextLoader;
import com.jalrono.cabs.login.LoginHelper;
import com.jalrono.cabslib.search.models.SharingTextResponse;
import com.jalrono.lib.components.activity.BaseAppCompatActivity;
import com.jalrono.lib.components.helper.ShareHelper;
import com.jalrono.lib.utils.AppTypefaces;
import com.jalrono.lib.utils.RemoteConstants;

import io.branch.indexing.BranchUniversalObject;
import io.branch.referral.Branch;
import io.branch.referral.BranchError;
import io.branch.referral.util.LinkProperties;

public class WalletActivity extends BaseAppCompatActivity
{
    private static String TAG = "WalletActivity";

    private TextView balanceValueView;
    private TextView balanceLabel;
    private TextView takeRideText;
    private TextView transferText;
    private TextView cashbackText;
    private TextView everyRideText;
    private TextView termsText;
    private TextView howToRedeemText;
    private Button referButton;

    /**
     * Set by showProgress and cleared by hideProgress, so it is non-null only while a dialog is
     * showing.
     */
    private ProgressDialog progressDialog;

    /**
     * Built in onCreate and read later in the link-creation callback, so it exists before any
     * referral can be shared.
     */
    private ShareHelper sharingHelper;

    private LinearLayout inviteContainer;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wallet);

        // initViews must run first, because every line below uses the views it looks up.
        initViews();

        // The refer button is made visible only when the remote flag is true; the default false
        // applies when no remote value is available.
        if (RemoteConstants.getBoolean("inviteAndEarnEnableV3", false)) {
            referButton.setVisibility(View.VISIBLE);
        }

        sharingHelper = new ShareHelper(getResources(), getPackageManager(), this);

        // The balance is the rupee symbol followed by the integer credit count, so 120 credits
        // displays as the symbol then "120".
        balanceValueView.setText(getResources().getString(R.string.rupee_symbol) + Integer.toString(InviteHelper.getInstance().getCredits()));

        referButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Only signed-in users can load referral text; the others go to onboarding and
                // nothing is loaded.
                if (LoginHelper.isAuthenticated(WalletActivity.this)) {
                    showProgress();
                    loadReferralText();
                }
                else {
                    startActivity(new Intent(WalletActivity.this, OnBoardingActivity.class));
                }
            }
        });

        termsText.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent i = new Intent(WalletActivity.this, TermsAndConditionsActivity.class);
                startActivity(i);
            }
        });
        howToRedeemText.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Inflated without a parent because the AlertDialog supplies the container through
                // setView.
                View dialogView = LayoutInflater.from(WalletActivity.this).inflate(R.layout.how_to_redeem_dialog, null, false);
                TextView body = (TextView) dialogView.findViewById(R.id.tv_msg);
                TextView title = (TextView) dialogView.findViewById(R.id.tv_title);
                body.setTypeface(AppTypefaces.getRegularTypeface());
                title.setTypeface(AppTypefaces.getRegularTypeface());
                // Without LinkMovementMethod the anchor appended below would render as link text
                // but not respond to taps.
                body.setMovementMethod(LinkMovementMethod.getInstance());
                // The remote text falls back to the bundled string resource; the result is parsed
                // as HTML, so markup in the remote value is rendered too, and a link anchor is
                // appended after it.
                body.setText(Html.fromHtml(RemoteConstants.getString("how_to_redeem_text", getString(R.string.how_to_redeem_text)) + " <a href='https://www.travel.example/cashback#faqs'>here </a>"));
                AlertDialog.Builder builder = new AlertDialog.Builder(WalletActivity.this);
                builder.setView(dialogView);

                AlertDialog alertDialog = builder.create();
                alertDialog.show();
            }
        });

    }


    /**
     * Callbacks for loader id 1: the loader supplies the sharing text, and its completion starts
     * link generation.
     */
    private LoaderManager.LoaderCallbacks<SharingTextResponse> loaderCallbacks = new LoaderManager.LoaderCallbacks<SharingTextResponse>()
    {
        @Override
        public Loader<SharingTextResponse> onCreateLoader(int id, Bundle args)
        {
            return new SharingTextLoader(WalletActivity.this);
        }

        @Override
        public void onLoadFinished(Loader<SharingTextResponse> loader, final SharingTextResponse response)
        {
            // The sharing response is kept final so the nested link callback can pass it on once
            // the URL is ready.
            BranchUniversalObject obj = InviteHelper.getInstance().buildReferralObject(WalletActivity.this);

            LinkProperties linkProperties = new LinkProperties()
                    .a("invite_and_earn")
                    .b("referral program");

            obj.generateShortUrl(WalletActivity.this, linkProperties, new Branch.BranchLinkCreateListener()
            {
                @Override
                public void onLinkCreate(String url, BranchError error)
                {
                    // The progress dialog is hidden either way; the share is started only when
                    // link creation succeeds.
                    hideProgress();
                    if (error == null)
                    {
                        // A share is not started if the activity is already closing when the link
                        // arrives.
                        if (!isFinishing())
                        {
                            InviteHelper.getInstance().shareReferral(sharingHelper, response, url);
                        }
                    }
                }
            });
        }

        // Nothing from the loaded response is held here, so there is nothing to release on reset.
        @Override
        public void onLoaderReset(Loader<SharingTextResponse> loader)
        {

        }
    };


    private void loadReferralText()
    {
        // restartLoader discards any earlier loader with id 1, and forceLoad asks for a fresh
        // load, so every refer tap fetches the sharing text again.
        getSupportLoaderManager().restartLoader(1, null, loaderCallbacks).forceLoad();
    }

    private void showProgress()
    {
        // A new dialog is created on each call; hideProgress dismisses whichever one the field
        // currently holds.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Please wait...");
        progressDialog.setIndeterminate(true);
        progressDialog.show();
    }

    public void hideProgress()
    {
        // Does nothing when no dialog exists or it is already hidden, so it can run
        // unconditionally from the link callback.
        if (progressDialog != null && progressDialog.isShowing())
        {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }


    private void initViews()
    {
        balanceValueView = (TextView) findViewById(R.id.tv_current_balance_val);
        balanceLabel = (TextView) findViewById(R.id.tv_current_balance_text);
        cashbackText = (TextView) findViewById(R.id.tv_cashback);
        transferText = (TextView) findViewById(R.id.tv_get);
        everyRideText = (TextView) findViewById(R.id.tv_every_ride);
        referButton = (Button) findViewById(R.id.btn_refer_now);
        takeRideText = (TextView) findViewById(R.id.tv_take_ride);
        termsText = (TextView) findViewById(R.id.tv_terms_and_condition);
        howToRedeemText = (TextView) findViewById(R.id.tv_how_to_redeem);

        balanceValueView.setTypeface(AppTypefaces.getDefaultTypeface());

        balanceLabel.setTypeface(AppTypefaces.getLightTypeface());

        everyRideText.setTypeface(AppTypefaces.getLightTypeface());

        transferText.setTypeface(AppTypefaces.getLightTypeface());

        cashbackText.setTypeface(AppTypefaces.getDefaultTypeface());

        takeRideText.setTypeface(AppTypefaces.getLightTypeface());

        termsText.setTypeface(AppTypefaces.getRegularTypeface());

        referButton.setTypeface(AppTypefaces.getRegularTypeface());

        howToRedeemText.setTypeface(AppTypefaces.getRegularTypeface());

        inviteContainer = (LinearLayout) findViewById(R.id.ll_invite_container);


        String rupeeSymbol = getResources().getString(R.string.rupee_symbol) + Integer.toString(RemoteConstants.getInteger("inviteAndEarnAmount", 50));
        // This local shadows the transferText field; the next line uses this.transferText to reach
        // the view.
        String transferText = RemoteConstants.getString("transferText", "Take a ride (with Ola or Easycabs) and transfer your credits to MobiKwik wallet");
        this.transferText.setText(transferText);
        // The amount comes from a remote integer with a default of 50, which gives a space, the
        // rupee symbol, "50 cashback" and a trailing space.
        cashbackText.setText(" " + getResources().getString(R.string.rupee_symbol) + Integer.toString(RemoteConstants.getInteger("inviteAndEarnAmount", 50)) + " cashback ");
    }


}
