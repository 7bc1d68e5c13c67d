/*
 * Collects first name, last name, email, phone and password for a new account. Fields are
 * prefilled from a Truecaller profile, a social-login response, or the current session and SIM
 * country. On continue, the inputs are checked in order, then a SignUpRequest is built and run by
 * a SignUpLoader while a progress dialog shows. The result leads to a saved login and
 * onSignUpSuccess, a prompt to log in instead for already-registered errors, or a toast. The
 * selected country is shared state: the picker and prefill paths update it, and the request's
 * phone is built from it.
 */
package com.jalrono.lib.auth.signup;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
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
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.github.johnpersano.supertoasts.SuperToast;
import com.github.johnpersano.supertoasts.util.Style;
import com.jalrono.lib.auth.IxiAuth;
import com.jalrono.lib.auth.R;
import com.jalrono.lib.auth.common.AuthError;
import com.jalrono.lib.auth.common.AuthResult;
import com.jalrono.lib.auth.common.LoginSuccess;
import com.jalrono.lib.auth.common.LoginTracker;
import com.jalrono.lib.auth.common.UserInfo;
import com.jalrono.lib.auth.common.views.PasswordEditText;
import com.jalrono.lib.auth.login.mmx.MmxResponse;
import com.jalrono.lib.auth.signup.loader.SignUpLoader;
import com.jalrono.lib.auth.signup.model.Country;
import com.jalrono.lib.auth.signup.model.SignUpRequest;
import com.jalrono.lib.auth.signup.model.UserPhone;
import com.jalrono.lib.auth.signup.views.PhoneView;
import com.jalrono.lib.components.view.AutoValidatingTextInputLayout;
import com.jalrono.lib.utils.AppUtils;
import com.jalrono.lib.utils.NetworkUtils;
import com.jalrono.lib.utils.StringUtils;
import com.truecaller.android.sdk.TrueButton;
import com.truecaller.android.sdk.TrueProfile;

public class SignUpFragment extends Fragment
{
	public static final String tagValue = "b";
	public static final String classTag = SignUpFragment.class.getCanonicalName();

	private EditText firstNameField;
	private EditText lastNameField;
	private EditText emailField;
	private PhoneView phoneView;
	private PasswordEditText passwordView;
	private Button continueButton;

	private SignUpListener listener;

	/**
	 * Stays the default until prefill or the picker replaces it. Its ISD code and country code
	 * become the phone part of the request.
	 */
	private Country country = new Country("in", "India", 91);

	private ProgressDialog progressDialog;

	private UserPhone userPhone;

	/**
	 * Read from the arguments and only checked in session prefill, where a non-empty value skips
	 * filling the names from the session.
	 */
	private String name;

	private MmxResponse mmxResponse;
	
	private TrueProfile trueProfile;
	
	private FrameLayout trueCallerContainer;
	
	private RelativeLayout separatorLayout;
		
	private AutoValidatingTextInputLayout firstNameLayout;
	private AutoValidatingTextInputLayout lastNameLayout;
	private AutoValidatingTextInputLayout emailLayout;


	/**
	 * With empty arguments, onCreate leaves every argument-derived field null, and the session and
	 * SIM prefill is used.
	 */
	public static SignUpFragment newInstance()
	{
		SignUpFragment fragment = new SignUpFragment();
		Bundle args = new Bundle();
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * The response prefills the form, and its token is sent as the social token on submit.
	 */
	public static SignUpFragment newInstance(MmxResponse mmxResponse)
	{
		SignUpFragment fragment = new SignUpFragment();
		Bundle args = new Bundle();
		args.putSerializable("KEY_MMX_RESPONSE", mmxResponse);
		fragment.setArguments(args);
		return fragment;
	}
	
	/**
	 * The profile takes priority over every other prefill source in bindViews.
	 */
	public static SignUpFragment newInstance(TrueProfile trueprofile)
	{
		SignUpFragment fragment = new SignUpFragment();
		Bundle args = new Bundle();
		args.putParcelable("KEY_TRUE_CALLER_PROFILE", trueprofile);
		fragment.setArguments(args);
		return fragment;
	}

	public SignUpFragment()
	{
		// Required empty public constructor
	}

	public void setListener(SignUpListener listener)
	{
		this.listener = listener;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		if (getArguments() != null)
		{
			// userPhone and name stay null unless the arguments carry KEY_PHONE and KEY_NAME,
			// which none of the factories here put.
			userPhone = (UserPhone) getArguments().getSerializable("KEY_PHONE");
			name = getArguments().getString("KEY_NAME");
			mmxResponse = (MmxResponse) getArguments().getSerializable("KEY_MMX_RESPONSE");
			trueProfile = (TrueProfile) getArguments().getParcelable("KEY_TRUE_CALLER_PROFILE");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.auth_fragment_sign_up, container, false);
		// bindViews also wires listeners and prefills fields. It therefore relies on the arguments
		// already read in onCreate.
		bindViews(view);
		return view;
	}

	private void bindViews(View view)
	{
		firstNameField = (EditText) view.findViewById(R.id.user_first_name);
		lastNameField = (EditText) view.findViewById(R.id.user_last_name);
		emailField = (EditText) view.findViewById(R.id.tv_email);
		continueButton = (Button) view.findViewById(R.id.btn_login_continue);
		phoneView = (PhoneView) view.findViewById(R.id.phone_view);
		passwordView = (PasswordEditText) view.findViewById(R.id.password_view);
		firstNameLayout = (AutoValidatingTextInputLayout) view.findViewById(R.id.text_input_first_name);
		lastNameLayout  = (AutoValidatingTextInputLayout) view.findViewById(R.id.text_input_last_name);
		emailLayout = (AutoValidatingTextInputLayout) view.findViewById(R.id.text_input_email);
		separatorLayout = (RelativeLayout) view.findViewById(R.id.rl_separator);
		trueCallerContainer = (FrameLayout) view.findViewById(R.id.fl_true_caller_container);

		continueButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (validateInputs())
				{
					submitSignUp();
				}
			}
		});

		phoneView.getPreEditText().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showCountryPicker();
			}
		});

		// The package name decides phone visibility for two packages. Any other package keeps the
		// layout's own visibility.
		String appName = getActivity().getApplicationContext().getPackageName();
		if("com.jalrono".equals(appName)){
			phoneView.setVisibility(View.GONE);
		}
		else if("com.jalrono.cabs".equals(appName)){
			phoneView.setVisibility(View.VISIBLE);
		}
		
		TrueButton trueButton = new TrueButton(getActivity());
		// With a Truecaller profile, only its fields are filled and the method returns early.
		// Session prefill, including the name input filters, is not applied.
		if(trueProfile!=null)
		{
			fillFromTrueProfile(trueProfile);
			return;
		}
		
		trueButton.isUsable();
		prefillFromSession();
	}
	
	/**
	 * Sets the country from the profile's country code, then fills the names, the phone without
	 * its ISD prefix, and the email when it isn't empty.
	 */
	public void fillFromTrueProfile(TrueProfile trueProfile)
	{
		if (trueProfile != null) {
			country = Country.findByCountryCode(trueProfile.countryCode);
			phoneView.setCountryView(country);
			String countryCode = "+" + country.getIsdCode();
			firstNameField.setText(trueProfile.firstName);
			lastNameField.setText(trueProfile.lastName);
			String phone = trueProfile.phoneNumber;
			// For example, ISD 91 and number +911234567890 give the prefix "+91", leaving
			// 1234567890 in the phone field.
			if (phone.startsWith(countryCode)) {
				phone = phone.replace(countryCode, "");
			}

			phoneView.getPhoneEditText().setText(phone);
			if (StringUtils.isNotEmpty(trueProfile.email)) {
				emailField.setText(trueProfile.email);
			}
		}
	}

	private void prefillFromSession()
	{
		// A social-login response fills the names, the phone number and its country, and wins over
		// the session data.
		if (mmxResponse != null)
		{
			firstNameField.setText(mmxResponse.getFirstName());
			lastNameField.setText(mmxResponse.getLastName());
			phoneView.getPhoneEditText().setText(mmxResponse.getUserPhone().getPhoneNumber());
			country = Country.findByCountryCode(mmxResponse.getUserPhone().getCountryCode());
			phoneView.setCountryView(country);
		}
		else
		{
			// Session names are used only for a logged-in user with a name, and only when no name
			// came in the arguments.
			if (StringUtils.isNotEmpty(IxiAuth.getInstance().getUserName()) && StringUtils.isEmpty(name))
			{
				firstNameField.setText(IxiAuth.getInstance().getFirstName());
				lastNameField.setText(IxiAuth.getInstance().getLastName());
			}

			if (StringUtils.isNotEmpty(IxiAuth.getInstance().getEmail()))
			{
				emailField.setText(IxiAuth.getInstance().getEmail());
			}

			// The SIM country replaces the current country when its ISO code is non-empty. The
			// phone view is refreshed either way, so it shows at least the default.
			TelephonyManager tm = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);
			if (tm != null)
			{
				String countryIso = tm.getSimCountryIso();
				if (StringUtils.isNotEmpty(countryIso))
				{
					country = Country.findByCountryCode(countryIso);
				}
				phoneView.setCountryView(country);
			}
		}
		
		InputFilter alphaNumericFilter = new InputFilter()
		{
			@Override
			public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend)
			{
				// Space characters are allowed; any other character that is not a letter or digit
				// rejects the whole chunk.
				for (int i = start; i < end; i++)
				{
					if (Character.isSpaceChar(source.charAt(i)))
					{

						continue;
					}

					if (!Character.isLetterOrDigit(source.charAt(i)))
					{
						// Only letters and digits are allowed
						return "";
					}

				}

				// Returning the source unchanged accepts the typed or pasted text as is.
				return source;
			}
		};

		// setFilters replaces any filters already on these fields, such as ones from the layout.
		firstNameField.setFilters(new InputFilter[] { alphaNumericFilter });
		lastNameField.setFilters(new InputFilter[] { alphaNumericFilter });
	}

	private void showCountryPicker()
	{
		// A new picker is made on each tap. The selection callback updates the shared country and
		// the phone view's country display.
		CountryPickerDialog pickerDialog = CountryPickerDialog.newInstance();
		pickerDialog.setSelectionListener(new CountryPickerDialog.CountrySelectionListener()
		{
			@Override
			public void onCountrySelected(Country country)
			{
				SignUpFragment.this.country = country;
				phoneView.setCountryView(SignUpFragment.this.country);
			}
		});
		pickerDialog.show(getActivity().getSupportFragmentManager(), CountryPickerDialog.classTag);
	}

	private void submitSignUp()
	{
		// When offline, only a toast is shown and no request or loader is started.
		if (!NetworkUtils.isConnected(getActivity()))
		{
			AppUtils.showNoInternetToast(getActivity());
		}
		else
		{
			// The social token comes only from a social-login response; otherwise null is sent.
			String socialToken = null;
			if (mmxResponse != null)
			{
				socialToken = mmxResponse.getToken();
			}
			
			// All text is trimmed. For India the phone is built as "+91" with code "in" and the
			// typed number.
			SignUpRequest signUpRequest = new SignUpRequest.Builder().setFirstName(firstNameField.getText().toString().trim())
				.setLastName(lastNameField.getText().toString().trim()).setEmail(emailField.getText().toString().trim()).setUserPhone(new UserPhone("+" + country.getIsdCode(),
						country.getCountryCode(), phoneView.getPhoneEditText().getText().toString().trim())).setPassword(passwordView.getEditText().getText().toString().trim())
				.setSocialToken(socialToken).build();

			
			Bundle args = new Bundle();
			args.putSerializable("KEY_SIGN_UP_REQUEST", signUpRequest);
			// restartLoader with id 1 replaces any earlier loader of that id with one for the new
			// request. forceLoad then starts it at once.
			getLoaderManager().restartLoader(1, args, loaderCallbacks).forceLoad();
		}
	}

	private LoaderManager.LoaderCallbacks<AuthResult> loaderCallbacks = new LoaderManager.LoaderCallbacks<AuthResult>()
	{
		@Override
		public Loader<AuthResult> onCreateLoader(int id, Bundle bundle)
		{
			// The progress dialog is opened here and closed in onLoadFinished or onDestroyView.
			progressDialog = ProgressDialog.show(getActivity(), null, "Processing...", true);
			return new SignUpLoader(getActivity(), (SignUpRequest) bundle.get("KEY_SIGN_UP_REQUEST"));
		}

		@Override
		public void onLoadFinished(Loader<AuthResult> loader, AuthResult result)
		{
			// Dismisses first, so the spinner is closed even when the fragment is gone and the
			// result is dropped.
			dismissProgress();
			if (getActivity() == null || !isAdded() || isDetached() || isRemoving())
			{
				return;
			}

			// Every result is tracked before handling, including a null one.
			LoginTracker.trackSignUpResult(getActivity(), result, IxiAuth.GrantType.EMAILPSSWD);
			if (result == null)
			{
				// ui error
				SuperToast.create(getActivity(), getActivity().getResources().getString(R.string.generic_error_message), 3500, Style.getStyle(2,
						SuperToast.Animations.FLYIN)).show();
			}
			else if (result instanceof AuthError)
			{
				// Error 1011 offers login with the typed email passed on. Error 1012 offers login
				// with no username, and any other code shows the server message.
				if (((AuthError) result).getErrorCode() == 1011)
				{
					showLoginPrompt("You seem to have already registered with us. Please login instead.", emailField.getText().toString().trim());
				}
				else if (((AuthError) result).getErrorCode() == 1012)
				{
					showLoginPrompt("You seem to have already registered with us. Please login instead.", null);
				}
				else
				{
					SuperToast.create(getActivity(), (((AuthError) result).getMessage()), 3500, Style.getStyle(2, SuperToast.Animations.FLYIN))
							.show();
				}
			}
			else if (result instanceof LoginSuccess)
			{
				// The login is saved in IxiAuth before tracking and before the listener hears of
				// success.
				IxiAuth.getInstance().saveLoginResult((LoginSuccess) result);
				LoginTracker.trackUserLogin((LoginSuccess) result);
				if (listener != null)
				{
					listener.onSignUpSuccess(((LoginSuccess) result).getInfo());
				}
			}
		}

		@Override
		public void onLoaderReset(Loader<AuthResult> loader)
		{

		}
	};

	/**
	 * LOGIN dismisses the prompt and passes email, possibly null, to onLoginRequested. CANCEL only
	 * dismisses it.
	 */
	private void showLoginPrompt(String message, final String email)
	{
		final AlertDialog dialog = new AlertDialog.Builder(getActivity()).create();
		dialog.setMessage(message);
		dialog.setButton(DialogInterface.BUTTON_POSITIVE, "LOGIN", new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog1, int which)
			{
				dialog.dismiss();
				if (listener != null)
				{
					listener.onLoginRequested(email);
				}
			}
		});
		dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "CANCEL", new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog1, int which)
			{
				dialog.dismiss();
			}
		});

		dialog.show();
	}

	/**
	 * Checks fields top to bottom and stops at the first failure, so at most one new error is
	 * shown per tap. Earlier errors are not cleared here.
	 */
	private boolean validateInputs()
	{
		
		if (StringUtils.isEmpty(firstNameField.getText().toString().trim()))
		{
			firstNameLayout.setError(getResources().getString(R.string.error_empty_first__name));
			return false;
		}

		if (StringUtils.isEmpty(lastNameField.getText().toString().trim()))
		{	
			lastNameLayout.setError(getResources().getString(R.string.error_empty_last_name));
			return false;
		}

		if (StringUtils.isEmpty(emailField.getText().toString().trim()))
		{
			emailLayout.setError(getResources().getString(R.string.error_empty_email));
			return false;
		}

		if (StringUtils.isEmpty(phoneView.getPhoneEditText().getText().toString().trim()))
		{
			
			phoneView.getTextInputPhoneNumber().setError(getResources().getString(R.string.error_empty_mobile_number));
			return false;
		}
		
		if (StringUtils.isEmpty(passwordView.getText().toString().trim()))
		{
			passwordView.getInputLayout().setError("Please enter a valid password");
			return false;
		}

		// The trimmed length is counted. For example, "  abc1234  " trims to 7 characters and
		// fails.
		if (StringUtils.isNotEmpty(passwordView.getText().toString().trim()) &&  passwordView.getText().toString().trim().length() < 8)
		{
			passwordView.getInputLayout().setError("Password length should be minimum 8 characters");
			return false;
		}

		return true;
	}

	@Override
	public void onDestroyView()
	{
		// Closes the progress dialog before the view goes away, so it doesn't outlive the
		// fragment's view.
		dismissProgress();
		super.onDestroyView();
	}

	/**
	 * Dismisses the progress dialog if it is currently showing.
	 */
	private void dismissProgress()
	{
		if (progressDialog != null && progressDialog.isShowing())
		{
			progressDialog.dismiss();
		}
	}

	/**
	 * Implemented by the host to learn of a finished sign-up or a request to switch to login.
	 */
	public interface SignUpListener
	{
		public void onSignUpSuccess(UserInfo userInfo);

		public void onLoginRequested(String username);
	}
}
