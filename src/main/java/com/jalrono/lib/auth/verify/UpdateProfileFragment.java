/*
 * A profile editing screen built on the sign-up layout with its password field hidden: first and
 * last name, an optional email field, and a PhoneView for country and number. bindViews pre-fills
 * the fields from the IxiAuth singleton and picks the starting country from the stored dial
 * prefix, else from the SIM country, else from the India default. The continue button validates
 * the fields, checks connectivity, and sends an UpdateProfileRequest through loader 1. On a
 * LoginSuccess the profile is cached in IxiAuth, and the listener is told either that the phone
 * needs verification or that the update is done. Null and error results only show toasts.
 */
package com.jalrono.lib.auth.verify;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.telephony.TelephonyManager;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.github.johnpersano.supertoasts.SuperToast;
import com.jalrono.lib.auth.IxiAuth;
import com.jalrono.lib.auth.R;
import com.jalrono.lib.auth.common.AuthError;
import com.jalrono.lib.auth.common.AuthResult;
import com.jalrono.lib.auth.common.LoginSuccess;
import com.jalrono.lib.auth.common.UserInfo;
import com.jalrono.lib.auth.common.views.PasswordEditText;
import com.jalrono.lib.auth.signup.CountryPickerDialog;
import com.jalrono.lib.auth.signup.model.Country;
import com.jalrono.lib.auth.signup.model.UserPhone;
import com.jalrono.lib.auth.signup.views.PhoneView;
import com.jalrono.lib.auth.verify.loaders.UpdateProfileLoader;
import com.jalrono.lib.auth.verify.model.UpdateProfileRequest;
import com.jalrono.lib.utils.AppUtils;
import com.jalrono.lib.utils.NetworkUtils;
import com.jalrono.lib.utils.StringUtils;

public class UpdateProfileFragment extends Fragment
{


    public static final String TAG = "b";

    public static final String CLASS_NAME = UpdateProfileFragment.class.getCanonicalName();

    private EditText firstNameEditText;
    private EditText lastNameEditText;

    private EditText emailEditText;


    private Button continueButton;


    private PhoneView phoneView;
    private PasswordEditText passwordView;

    private OnProfileUpdateListener listener;
    private ProgressDialog progressDialog;

    /**
     * Used when there is neither a stored prefix nor a telephony service. submitProfile reads its
     * dial and country codes on every submit.
     */
    private Country selectedCountry = new Country("in", "India", 91);


    private TextInputLayout firstNameLayout;
    private TextInputLayout lastNameLayout;
    private TextInputLayout nameLayout;

    /**
     * The arguments Bundle is empty; everything shown is read from IxiAuth.
     */
    public static UpdateProfileFragment newInstance()
    {
        UpdateProfileFragment fragment = new UpdateProfileFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;

    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Only the target fragment and then the activity are tried. If neither implements the
        // interface, results still show toasts but trigger no callbacks.
        if (listener == null)
        {
            if (getTargetFragment() instanceof OnProfileUpdateListener)
            {

                listener = (OnProfileUpdateListener) getTargetFragment();

            }
            else if (getActivity() instanceof OnProfileUpdateListener)
            {

                listener = (OnProfileUpdateListener) getActivity();

            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.auth_fragment_sign_up, container, false);
        bindViews(view);
        return view;
    }

    private void bindViews(View view)
    {
        firstNameEditText = (EditText) view.findViewById(R.id.user_first_name);
        lastNameEditText = (EditText) view.findViewById(R.id.user_last_name);
        continueButton = (Button) view.findViewById(R.id.btn_login_continue);

        phoneView = (PhoneView) view.findViewById(R.id.phone_view);
        passwordView = (PasswordEditText) view.findViewById(R.id.password_view);
        // The shared sign-up layout carries a password field that this screen does not use.
        passwordView.setVisibility(View.GONE);

        emailEditText = (EditText) view.findViewById(R.id.tv_email);

        firstNameLayout = (TextInputLayout) view.findViewById(R.id.text_input_first_name);
        lastNameLayout = (TextInputLayout) view.findViewById(R.id.text_input_last_name);
        nameLayout = (TextInputLayout) view.findViewById(R.id.text_input_first_name);

        // The email field is shown only when the stored email is non-empty and contains
        // "@facebook.co". It is never pre-filled, so a hidden field stays empty and submitProfile
        // sends no email.
        if (StringUtils.isNotEmpty(IxiAuth.getInstance().getEmail()) && IxiAuth.getInstance().getEmail().contains("@facebook.co"))
        {
            emailEditText.setVisibility(View.VISIBLE);
        }
        else
        {
            emailEditText.setVisibility(View.GONE);
        }

        populateFields();
    }

    /**
     * Stored values overwrite the fields only when non-empty, so blank stored names leave the
     * layout's text in place.
     */
    private void populateFields()
    {
        if (StringUtils.isNotEmpty(IxiAuth.getInstance().getFirstName()))
        {
            firstNameEditText.setText(IxiAuth.getInstance().getFirstName());
        }

        if (StringUtils.isNotEmpty(IxiAuth.getInstance().getLastName()))
        {
            lastNameEditText.setText(IxiAuth.getInstance().getLastName());
        }

        continueButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {

                if (validateInputs())
                {
                    submitProfile();

                }
            }

        });


        phoneView.getPreEditText().setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                showCountryPicker();
            }
        });


        if (StringUtils.isNotEmpty(IxiAuth.getInstance().getPhoneNumber()))
        {
            phoneView.getPhoneEditText().setText(IxiAuth.getInstance().getPhoneNumber());
        }

        // A stored prefix wins over the SIM. The flag and "+code" are redrawn only in these
        // branches, so with neither source the prefix field keeps the layout's text while
        // selectedCountry stays India.
        if (StringUtils.isNotEmpty(IxiAuth.getInstance().getPrefix()))
        {
            selectedCountry = Country.findByDialCode(IxiAuth.getInstance().getPrefix());
            phoneView.setCountryView(selectedCountry);
        }

        else
        {
            TelephonyManager telcomMgr = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);
            if (telcomMgr != null)
            {
                // getSimCountryIso returns a lowercase two-letter code, the same form as the "in"
                // of the default Country.
                selectedCountry = Country.findByCountryCode(telcomMgr.getSimCountryIso());
                phoneView.setCountryView(selectedCountry);
            }
        }

        // The filter works on each inserted chunk, and returning "" drops the whole chunk. Pasting
        // "Jean-Luc" or "De la-Cruz" inserts nothing.
        InputFilter filter = new InputFilter()
        {
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend)
            {
                for (int i = start; i < end; i++)
                {
                    // Spaces are allowed; anything else but letters and digits is rejected.
                    if (Character.isSpaceChar(source.charAt(i)))
                    {
                        continue;
                    }
                    else if (!Character.isLetterOrDigit(source.charAt(i)))
                    {
                        return "";
                    }
                }
                // Returning source keeps the chunk as typed. Digits pass too, so "Ann 2" is
                // accepted.
                return source;
            }
        };

        // setFilters replaces any filters the fields already had, such as a length limit from the
        // layout.
        firstNameEditText.setFilters(new InputFilter[]{filter});
        lastNameEditText.setFilters(new InputFilter[]{filter});
    }

    /**
     * The picker runs on the activity's fragment manager. A chosen country updates both
     * selectedCountry, used at submit, and the flag and prefix shown in PhoneView.
     */
    private void showCountryPicker()
    {
        CountryPickerDialog countryPickerDialog = CountryPickerDialog.newInstance();
        countryPickerDialog.setSelectionListener(new CountryPickerDialog.CountrySelectionListener()
        {
            @Override
            public void onCountrySelected(Country country)
            {
                selectedCountry = country;
                phoneView.setCountryView(selectedCountry);
            }
        });
        countryPickerDialog.show(getActivity().getSupportFragmentManager(), CountryPickerDialog.classTag);
    }


    private void submitProfile()
    {
        // Without a connection nothing is sent and no dialog appears; the user sees only the
        // no-internet toast.
        if (!NetworkUtils.isConnected(getActivity()))
        {
            AppUtils.showNoInternetToast(getActivity());
            return;
        }

        // Names and number are trimmed. With India selected and "98765 " typed, the phone is built
        // from "+91", "in" and "98765".
        UpdateProfileRequest request =
                UpdateProfileRequest.create(firstNameEditText.getText().toString().trim(),
                        lastNameEditText.getText().toString().trim(),
                        new UserPhone("+" + selectedCountry.getIsdCode(),
                                selectedCountry.getCountryCode(),
                                phoneView.getPhoneEditText().getText().toString().trim()));

        if (StringUtils.isNotEmpty(emailEditText.getText().toString().trim()))
        {
            request.setEmail(emailEditText.getText().toString().trim());
        }
        Bundle bundle = new Bundle();
        bundle.putSerializable("KEY_UPDATE_REQUEST", request);
        // The request reaches onCreateLoader through the bundle, and restarting id 1 replaces any
        // earlier update run.
        getLoaderManager().restartLoader(1, bundle, updateProfileCallbacks).forceLoad();

    }

    /**
     * The checks run first name, last name, then phone, and stop at the first empty one, so only
     * that field's layout gets an error. Email and country are not checked.
     */
    private boolean validateInputs()
    {
        if (StringUtils.isEmpty(firstNameEditText.getText().toString().trim()))
        {
            firstNameLayout.setError("Please enter your first name");
            return false;
        }

        if (StringUtils.isEmpty(lastNameEditText.getText().toString().trim()))
        {
            lastNameLayout.setError("Please enter your last name");
            return false;
        }

        if (StringUtils.isEmpty(phoneView.getPhoneEditText().getText().toString().trim()))
        {
            phoneView.getTextInputPhoneNumber().setError("Please enter a valid mobile number");
            return false;
        }

        return true;
    }

    private LoaderManager.LoaderCallbacks<AuthResult> updateProfileCallbacks = new LoaderManager.LoaderCallbacks<AuthResult>()
    {
        @Override
        public Loader<AuthResult> onCreateLoader(int id, Bundle args)
        {
            // This dialog can be cancelled by the user, which only hides it; the loader keeps
            // running and onLoadFinished still runs.
            progressDialog = ProgressDialog.show(getActivity(), null, "Loading", false, true);
            request = (UpdateProfileRequest) args.get("KEY_UPDATE_REQUEST");
            return new UpdateProfileLoader(getActivity(), request);
        }

        // Set on each onCreateLoader so that onLoadFinished can pass the submitted phone to the
        // listener.
        UpdateProfileRequest request;

        @Override
        public void onLoadFinished(Loader<AuthResult> loader, AuthResult result)
        {
            if (progressDialog != null && progressDialog.isShowing())
            {
                progressDialog.dismiss();
                progressDialog = null;
            }

            if (getActivity() == null || !isAdded() || isDetached() || isRemoving())
            {
                return;
            }

            if (result == null)
            {
                SuperToast.create(getActivity(), "Profile can not be updated", 3500, com.github.johnpersano.supertoasts.util.Style.getStyle(2, SuperToast.Animations.FLYIN)).show();
                return;
            }

            if (result instanceof AuthError)
            {
                // Error results show the server's message as it is, with no generic fallback.
                SuperToast.create(getActivity(), ((AuthError) result).getMessage(), 3500, com.github.johnpersano.supertoasts.util.Style.getStyle(2, SuperToast.Animations.FLYIN)).show();
                if (listener != null)
                {
                    OnProfileUpdateListener currentListener = listener;
                }
                return;
            }

            if (result instanceof LoginSuccess)
            {
                // The profile is cached before any listener call, even when there is no listener.
                IxiAuth.getInstance().cacheUserProfile((LoginSuccess) result);
                LoginSuccess success = (LoginSuccess) result;
                UserInfo userInfo = success.getInfo();
                if (listener != null)
                {
                    // When isOtp is set, the host is sent to phone verification with the phone
                    // from the submitted request rather than from the cache.
                    if (success.isOtp())
                    {
                        listener.onProfileUpdatedWithPhone(userInfo, request.getUserPhone());
                    }

                    else
                    {
                        // Without OTP, success is reported only when a token is stored and the
                        // phone is verified. Otherwise the update is cached but nothing is
                        // reported.
                        if (StringUtils.isNotEmpty(IxiAuth.getInstance().getToken()) && IxiAuth.getInstance().isPhoneVerified())
                        {
                            listener.onProfileUpdated(userInfo);
                            SuperToast.create(getActivity(), "Profile updated successfully", 2750).show();
                        }
                    }
                }
            }
        }

        @Override
        public void onLoaderReset(Loader<AuthResult> loader)
        {
        }
    };

    /**
     * onProfileUpdatedWithPhone fires when the server asks for OTP. onProfileUpdated fires when
     * the update is complete and the phone is already verified.
     */
    public interface OnProfileUpdateListener
    {
        public void onProfileUpdated(UserInfo userInfo);

        public void onProfileUpdatedWithPhone(UserInfo userInfo, UserPhone userPhone);
    }
}
