/*
 * Shows the signed-in user's profile from the IxiAuth singleton and the saved home and work
 * places, with links to edit the profile, change the password, verify the phone and sign out.
 * onCreate binds the views and wires the place cards. populateProfile runs from both bindViews and
 * onResume, so the fields are refilled whenever the user comes back from the edit or verify
 * screens. Two loaders report to their own callback objects: id 1 signs out and id 2 sends an OTP.
 * The place picker fragment calls back through onPlaceSelected, which reloads both address cards
 * from SavedPlacesManager.
 */
package com.jalrono.cabs;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.github.johnpersano.supertoasts.SuperToast;
import com.github.johnpersano.supertoasts.util.Style;
import com.jalrono.cabs.fragments.PlacesAutoCompleterFragment;
import com.jalrono.cabs.helper.DialogHelper;
import com.jalrono.cabs.login.ChangePasswordActivity;
import com.jalrono.cabs.login.LoginHelper;
import com.jalrono.cabs.login.UpdateProfileActivity;
import com.jalrono.cabs.login.VerifyActivity;
import com.jalrono.cabslib.common.helpers.SavedPlacesManager;
import com.jalrono.cabslib.search.models.PlacesEntity;
import com.jalrono.lib.auth.IxiAuth;
import com.jalrono.lib.auth.common.AuthError;
import com.jalrono.lib.auth.common.AuthResult;
import com.jalrono.lib.auth.loader.LogoutLoader;
import com.jalrono.lib.auth.signup.model.Country;
import com.jalrono.lib.auth.signup.model.CountryList;
import com.jalrono.lib.auth.signup.model.UserPhone;
import com.jalrono.lib.auth.verify.loaders.SendOtpLoader;
import com.jalrono.lib.auth.verify.model.VerificationFlag;
import com.jalrono.lib.auth.verify.model.VerifyCode;
import com.jalrono.lib.auth.verify.model.VerifyRequest;
import com.jalrono.lib.components.activity.BaseAppCompatActivity;
import com.jalrono.lib.utils.AppTypefaces;
import com.jalrono.lib.utils.CircleTransform;
import com.jalrono.lib.utils.NetworkUtils;
import com.jalrono.lib.utils.StringUtils;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

public class MyProfileActivity extends BaseAppCompatActivity implements PlacesAutoCompleterFragment.PlaceSelectionListener {

    private EditText firstNameInput;
    private EditText lastNameInput;
    private EditText emailInput;
    private EditText phoneInput;
    private EditText prefixInput;
    private TextView verifyMobileText;
    private TextView changePasswordText;
    private CardView homeCard;
    private CardView workCard;
    private TextView homeAddressText;
    private ImageView homeEditIcon;
    private ImageView homeArrowIcon;
    private TextView workAddressText;
    private ImageView workEditIcon;
    private ImageView workArrowIcon;
    /**
     * Set when the send-OTP loader is created. It is dismissed and cleared when that loader
     * finishes while the dialog is still showing.
     */
    private ProgressDialog progressDialog;
    private ImageView profilePic;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before content is set, so this comes ahead of
        // super.onCreate and setContentView.
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_my_profile);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Profile");

        // Must run before the listeners below, because it assigns homeCard and workCard.
        bindViews();

        homeCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPlacesFragment(PlacesAutoCompleterFragment.Mode.UPDATE_HOME);
            }
        });

        workCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPlacesFragment(PlacesAutoCompleterFragment.Mode.UPDATE_WORK);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refills the fields each time the screen becomes visible, so edits made in
        // UpdateProfileActivity or a finished phone verification appear on return.
        populateProfile();
    }

    private void populateProfile() {
        // Each field is written only when the stored value is non-empty, so an empty value leaves
        // the field's current text in place.
        if (StringUtils.isNotEmpty(IxiAuth.getInstance().getFirstName())) {
            firstNameInput.setText(IxiAuth.getInstance().getFirstName());
        }
        if (StringUtils.isNotEmpty(IxiAuth.getInstance().getLastName())) {
            lastNameInput.setText(IxiAuth.getInstance().getLastName());
        }
        if (StringUtils.isNotEmpty(IxiAuth.getInstance().getPhoneNumber())) {
            phoneInput.setText(IxiAuth.getInstance().getPhoneNumber());
        }
        // The email is also skipped when it is the literal text "null" in any letter case, so that
        // word never appears in the field.
        if (StringUtils.isNotEmpty(IxiAuth.getInstance().getEmail()) && !"null".equalsIgnoreCase(IxiAuth.getInstance().getEmail())) {
            emailInput.setText(IxiAuth.getInstance().getEmail());
        }
        // The verify link shows only for an unverified phone, and its listener is set again on
        // each refresh.
        if (!IxiAuth.getInstance().isPhoneVerified()) {
            verifyMobileText.setVisibility(View.VISIBLE);
            verifyMobileText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // restartLoader drops any earlier loader with id 2 and calls onCreateLoader
                    // again, so each tap sends a fresh OTP request; forceLoad starts it at once.
                    getSupportLoaderManager().restartLoader(2, null, verifyMobileLoaderCallbacks).forceLoad();
                }
            });
        } else {
            verifyMobileText.setVisibility(View.GONE);
        }

        if (StringUtils.isNotEmpty(IxiAuth.getInstance().getPrefix())) {
            // Matches the stored prefix against country dial codes to show the flag and ISD code
            // beside the phone field.
            selectCountryByCode(IxiAuth.getInstance().getPrefix());
        }

        profilePic = (ImageView) findViewById(R.id.iv_profile_pic);
        // Waits for a pre-draw pass so the view has its measured height and width, which
        // getUserImageUrl uses to ask for an image of the shown size.
        profilePic.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                // Removes itself first, so the URL is built and loaded once per populateProfile
                // call instead of on every frame.
                profilePic.getViewTreeObserver().removeOnPreDrawListener(this);
                String url = IxiAuth.getInstance().getUserImageUrl(profilePic.getHeight(), profilePic.getWidth());

                // The login icon serves as both placeholder and error image, so a slow or failed
                // load still shows an icon; CircleTransform crops the result to a circle.
                Picasso.with(MyProfileActivity.this)
                        .load(url)
                        .placeholder(R.drawable.ic_action_login)
                        .error(R.drawable.ic_action_login)
                        .transform(new CircleTransform())
                        .into(profilePic);
                // Returning true lets the current draw go ahead.
                return true;
            }
        });
    }

    private void bindViews() {
        firstNameInput = (EditText) findViewById(R.id.user_first_name);
        lastNameInput = (EditText) findViewById(R.id.user_last_name);
        emailInput = (EditText) findViewById(R.id.tv_email);
        phoneInput = (EditText) findViewById(R.id.tv_user_phone_number);
        prefixInput = (EditText) findViewById(R.id.prefixText);
        verifyMobileText = (TextView) findViewById(R.id.tv_verify_mobile);
        homeCard = (CardView) findViewById(R.id.card_view_home);
        workCard = (CardView) findViewById(R.id.card_view_work);
        homeAddressText = (TextView) findViewById(R.id.tv_home);
        homeEditIcon = (ImageView) findViewById(R.id.iv_home_edit_icon);
        homeArrowIcon = (ImageView) findViewById(R.id.iv_home_arrow_icon);
        workAddressText = (TextView) findViewById(R.id.tv_work);
        workEditIcon = (ImageView) findViewById(R.id.iv_work_edit_icon);
        workArrowIcon = (ImageView) findViewById(R.id.iv_work_arrow_icon);
        homeAddressText.setTypeface(AppTypefaces.getRegularTypeface());
        workAddressText.setTypeface(AppTypefaces.getRegularTypeface());

        changePasswordText = (TextView) findViewById(R.id.tv_change_password);
        changePasswordText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MyProfileActivity.this, ChangePasswordActivity.class));
            }
        });

        // Fills the screen as soon as the views exist; onResume refills the profile part
        // afterwards.
        populateProfile();
        refreshAddresses();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_profile_activity, menu);
        return true;
    }

    /**
     * Callbacks for loader id 1. onCreateLoader builds a LogoutLoader, and any result, error or
     * not, clears the local session.
     */
    private LoaderManager.LoaderCallbacks<AuthResult> signOutLoaderCallbacks = new LoaderManager.LoaderCallbacks() {
        @Override
        public void onLoadFinished(Loader loader, Object data) {
            handleLoadFinished(loader, (AuthResult) data);
        }

        @Override
        public Loader<AuthResult> onCreateLoader(int id, Bundle args) {
            return new LogoutLoader(MyProfileActivity.this);
        }

        public void handleLoadFinished(Loader<AuthResult> loader, AuthResult data) {
            LoginHelper.logout(MyProfileActivity.this);
            // When the helper reports the SSO option available, this screen only closes. Otherwise
            // onboarding starts in a fresh task.
            if (LoginHelper.isMicromaxSsoAvailable(MyProfileActivity.this)) {
                finish();
            } else {
                Intent intent = new Intent(MyProfileActivity.this, OnBoardingActivity.class);
                // CLEAR_TASK together with NEW_TASK removes every activity in the current task, so
                // back can't return to the signed-out user's screens.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            }
        }

        @Override
        public void onLoaderReset(Loader loader) {

        }

    };

    /**
     * Callbacks for loader id 2, which sends an OTP to the UserPhone stored in IxiAuth.
     */
    private LoaderManager.LoaderCallbacks<AuthResult> verifyMobileLoaderCallbacks = new LoaderManager.LoaderCallbacks() {
        @Override
        public void onLoadFinished(Loader loader, Object data) {
            handleLoadFinished(loader, (AuthResult) data);
        }

        @Override
        public Loader<AuthResult> onCreateLoader(int id, Bundle args) {
            // Shown here because onCreateLoader runs once per restartLoader. The dialog is
            // cancelable, so the user can close it while the request runs.
            progressDialog = ProgressDialog.show(MyProfileActivity.this, null, "Sending OTP", false, true);
            UserPhone userPhone = IxiAuth.getInstance().getUserPhone();
            return new SendOtpLoader(MyProfileActivity.this, userPhone);
        }

        public void handleLoadFinished(Loader<AuthResult> loader, AuthResult data) {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
                progressDialog = null;
            }

            // An AuthError shows its message in a toast for 3500 ms and leaves the screen
            // unchanged.
            if (data instanceof AuthError) {
                AuthError error = (AuthError) data;

                SuperToast.create(MyProfileActivity.this,
                        error.getMessage(), 3500, Style.getStyle(2, SuperToast.Animations.FLYIN))
                        .show();
            }

            // A VerificationFlag means the OTP went out. VerifyActivity then opens in update mode
            // with a VerifyCode built from the current phone, email and UserPhone.
            if (data instanceof VerificationFlag) {
                Intent intent = new Intent(MyProfileActivity.this, VerifyActivity.class);
                intent.setAction("ACTION_UPDATE");
                intent.putExtra("KEY_VERIFY_CODE",
                        VerifyCode.create(
                                IxiAuth.getInstance().getPhoneNumber(),
                                IxiAuth.getInstance().getEmail(),
                                VerifyRequest.Mode.UPDATE_MOBILE,
                                IxiAuth.getInstance().getUserPhone()
                        ));
                startActivity(intent);
            }
        }

        @Override
        public void onLoaderReset(Loader loader) {

        }

    };

    private void signOut() {
        DialogHelper.showLogoutDialog(this, new DialogHelper.ConfirmCallback() {
            @Override
            public void onConfirm() {
                // The sign-out loader starts only after the user confirms in the logout dialog.
                getSupportLoaderManager().restartLoader(1, null, signOutLoaderCallbacks).forceLoad();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Sign-out and edit-account are handled here. Any other item, such as the up arrow, goes
        // to the base class.
        if (item.getItemId() == R.id.action_sign_out) {
            signOut();
            return true;
        } else if (item.getItemId() == R.id.action_edit_account) {
            Intent intent = new Intent(this, UpdateProfileActivity.class);
            intent.setAction("ACTION_UPDATE_PROFILE");
            startActivity(intent);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void showPlacesFragment(PlacesAutoCompleterFragment.Mode mode) {
        // A picker already attached under PICKER_TAG blocks a second one, so repeated taps on a
        // card add only one fragment.
        PlacesAutoCompleterFragment placesAutoCompleterFragment = (PlacesAutoCompleterFragment) getSupportFragmentManager().findFragmentByTag(PlacesAutoCompleterFragment.PICKER_TAG);
        if (placesAutoCompleterFragment == null) {
            placesAutoCompleterFragment = PlacesAutoCompleterFragment.newInstance(mode);
            placesAutoCompleterFragment.setListener(this);

            // The picker covers the whole content area and sits on the back stack, so back removes
            // it with the slide-out animation. commitAllowingStateLoss avoids the exception a
            // plain commit throws after state is saved.
            getSupportFragmentManager().beginTransaction()
                    .setCustomAnimations(R.anim.slide_in_bottom, 0, 0, R.anim.slide_out_bottom)
                    .add(android.R.id.content, placesAutoCompleterFragment, PlacesAutoCompleterFragment.PICKER_TAG)
                    .addToBackStack(PlacesAutoCompleterFragment.PICKER_TAG).commitAllowingStateLoss();
        }
    }

    @Override
    public void onPlaceSelected() {
        refreshAddresses();
    }

    private void refreshAddresses() {
        // Home and work are handled alike. A saved place shows its address with the edit icon; no
        // saved place shows the "Add ..." prompt with the arrow icon.
        PlacesEntity placesEntity = SavedPlacesManager.getHomePlace(this);
        if (placesEntity != null) {
            homeAddressText.setText(placesEntity.getAddress());
            homeEditIcon.setVisibility(View.VISIBLE);
            homeArrowIcon.setVisibility(View.GONE);
        } else {
            homeEditIcon.setVisibility(View.GONE);
            homeArrowIcon.setVisibility(View.VISIBLE);
            homeAddressText.setText("Add Home");
        }

        placesEntity = SavedPlacesManager.getWorkPlace(this);
        if (placesEntity != null) {
            workAddressText.setText(placesEntity.getAddress());
            workEditIcon.setVisibility(View.VISIBLE);
            workArrowIcon.setVisibility(View.GONE);
        } else {
            workEditIcon.setVisibility(View.GONE);
            workArrowIcon.setVisibility(View.VISIBLE);
            workAddressText.setText("Add Work");
        }
    }

    private void selectCountryByCode(String code) {
        if (StringUtils.isNotEmpty(code)) {
            // Walks CountryList in order, ignoring letter case. The first country whose dial code
            // matches is used; with no match nothing changes.
            for (Country country : CountryList.getAllCountries()) {
                if (country.getDialCode().equalsIgnoreCase(code)) {
                    showCountryFlag(country);
                    break;
                }
            }
        }
    }

    private void showCountryFlag(Country selectedCountry) {
        // The flag URL comes from the country code: a code of "in" gives the base URL followed by
        // "/img/flags/country_in.png".
        final String imageUrl = NetworkUtils.getBaseUrl() + "/img/flags/country_" + selectedCountry.getCountryCode() + ".png";
        final Target target = new Target() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                BitmapDrawable drawable = new BitmapDrawable(getResources(), bitmap);
                prefixInput.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
            }

            @Override
            public void onBitmapFailed(Drawable drawable) {
            }
            @Override public void onPrepareLoad(Drawable placeHolderDrawable) {}
        };
        // Picasso holds targets only weakly, so this tag keeps the target alive until the bitmap
        // arrives. A later call replaces it.
        prefixInput.setTag(target);
        Picasso.with(this).load(imageUrl).into(target);

        // Set right away without waiting for the flag; an ISD code of 91 gives "+91".
        prefixInput.setText("+" + selectedCountry.getIsdCode());
    }
}
