/*
 * Static helpers that show a no-connection toast, show and hide the soft keyboard, and convert dp
 * and dpi values. Others build store links and feedback emails, read Google account names and the
 * Android ID, and close OkHttp responses. The methods share no state beyond the two directory
 * paths, which are computed from external storage when the class loads.
 */
package com.jalrono.lib.utils;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.squareup.okhttp.Response;
import com.squareup.okhttp.internal.Util;

import java.util.ArrayList;
import java.util.List;

public class AppUtils {
	private static String TAG = "m";

	private static String tempDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/jalrono/temp";
	public static String quotesDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/jalrono/quotes";


	/**
	 * if no internet connectivity.
	 */
	public static void showNoInternetToast(Activity activity) {
		Toast.makeText(activity, activity.getResources().getString(R.string.no_internet_connectivity), Toast.LENGTH_LONG).show();
	}


	// if user wants to show keyboard
	public static void showKeyboard(Activity activity, View view) {
		// Focus comes first, because the input method shows the keyboard for the focused view.
		view.requestFocus();
		InputMethodManager mgr = (InputMethodManager) activity
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		mgr.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
	}

	/**
	 * if user wants.... to hideKeyboard.
	 */
	public static void hideKeyboard(Activity activity) {
		// Nothing happens when no view has focus, because the window token comes from the focused
		// view.
		if (activity.getCurrentFocus() != null) {
			InputMethodManager mgr = (InputMethodManager) activity
					.getSystemService(Activity.INPUT_METHOD_SERVICE);
			mgr.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(),
					InputMethodManager.RESULT_UNCHANGED_SHOWN);
		}
	}

	public static int dpToPx(Context context, int dp) {
		float density = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 rounds to the nearest pixel: 3 dp at density 1.5 gives 4.5 + 0.5, which casts
		// to 5.
		return (int) (dp * density + 0.5f);
	}

	public static String getMarketUrl(Context context) {
		String appPackageId = context.getApplicationContext().getPackageName();
		if ("com.jalrono.train.ixitrain".equals(appPackageId)) {
			return "market://details?id=com.jalrono.train.ixitrain";
		} else if ("com.jalrono.mypnr".equals(appPackageId)) {
			return "market://details?id=com.jalrono.mypnr";
		} else if ("com.jalrono".equals(appPackageId)) {
			return "market://details?id=com.jalrono";
		} else if ("com.jalrono.cabs".equals(appPackageId)) {
			return "market://details?id=com.jalrono.cabs";
		} else {
			// Any package not listed gets null, so callers must handle a missing store link.
			return null;
		}
	}

	/**
	 * generate feedback subject.
	 */
	public static String buildFeedbackSubject(Context context) {

		String appName = AppInfo.getAppName(context);
		String version = AppInfo.getVersionName(context);

		// For example, "Your Feedback for MyApp v4.2 (Android)".
		return "Your Feedback for " + appName + " v" + version + " (Android)";
	}

	public static void sendFeedbackEmail(Context context) {

		String to = "feedback@travelapp.example";
		String subject = buildFeedbackSubject(context);

		sendEmail(context, to, subject, null);
	}

	/**
	 * open an email composer with the given recipient, subject and optional body.
	 */
	public static void sendEmail(Context context, String to, String subject, String body) {
		Intent intent = new Intent(Intent.ACTION_SENDTO);
		// Only the subject is URI-encoded, so its spaces and parentheses survive. ACTION_SENDTO
		// with a mailto URI limits the handlers to email apps.
		intent.setData(Uri.parse("mailto:" + to + "?subject=" + Uri.encode(subject)));
		if (body != null)
			intent.putExtra(Intent.EXTRA_TEXT, body);

		// With no email app installed, startActivity throws and the failure is only printed.
		try {
			context.startActivity(intent);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * get account information.
	 */
	@Deprecated
	public static List<String> getGoogleAccounts(Context context) {
		// Collects the names of accounts of type "com.google" in AccountManager order. If an
		// exception occurs, the names gathered so far are returned.
		List<String> accList = new ArrayList<String>();
		try {
			AccountManager accMgr = AccountManager.get(context);
			for (Account account : accMgr.getAccounts()) {
				if (account.type.equals("com.google")) {
					accList.add(account.name);
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return accList;
	}

	@Deprecated
	public static String getPrimaryGoogleAccount(Context context) {
		List<String> accountList = getGoogleAccounts(context);
		if (accountList.isEmpty()) {
			return null;
		} else {
			// Returns the first account in that order, or null when there is none.
			return accountList.get(0);
		}
	}

	public static float scaleByDensityDpi(float dpi, Context context) {
		// densityDpi / 160 is the scale relative to mdpi, so 10 on a 480 dpi screen gives 30.
		return dpi * (context.getResources().getDisplayMetrics().densityDpi / 160f);
	}

	public static String getAndroidId(Context context) {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	/**
	 * is package installed.
	 */
	@Deprecated
	public static boolean isPackageInstalled(String packageName, Context context) {
		return AppInfo.isPackageInstalled(context, packageName);
	}

	/**
	 * close okhttp response quietly
	 */
	public static void closeResponse(Response response) {
		// A null response or body is ignored, and closeQuietly swallows any error from closing.
		if (response != null && response.body() != null) {
			Util.closeQuietly(response.body());
		}
	}
}
