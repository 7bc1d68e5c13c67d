/*
 * Groups static helpers used across the app. Two device checks cache their answer in static fields
 * for the life of the process. There is a rating dialog and a count of calendar days between two
 * dates. Feature flags are read from remote config, and a few fixed lookups are keyed by provider
 * id. Tokens built from account details are stored, and a check reports whether a given service
 * class is running.
 */
package com.jalrono.cabs.helper;

import android.app.ActivityManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;

import com.crashlytics.android.Crashlytics;
import com.jalrono.analytics.JalronoTracker;
import com.jalrono.cabs.R;
import com.jalrono.cabslib.booking.models.Booking;
import com.jalrono.cabslib.common.helpers.SavedPlacesManager;
import com.jalrono.cabslib.login.AuthManager;
import com.jalrono.cabslib.login.provider.AccessToken;
import com.jalrono.cabslib.search.models.CabProvider;
import com.jalrono.lib.auth.common.AccountDetails;
import com.jalrono.lib.utils.AppInfo;
import com.jalrono.lib.utils.AppUtils;
import com.jalrono.lib.utils.RemoteConstants;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public final class CabUtils {

	/**
	 * Null until the first call of isDriver in this process. After that, the method does not check
	 * again.
	 */
	private static Boolean cachedDriverCheck;

	/**
	 * Null until the first call of isDriverRegistered in this process. After that, the method does not check
	 * again.
	 */
	private static Boolean cachedDriverRegisteredCheck;

	public static String getAndroidId(Context ctx) {
		return Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	public static boolean isDriver(Context context) {
		try {
			// Answers from the cache after the first call, even if the accounts change later in
			// the process.
			if (cachedDriverCheck != null) {
				return cachedDriverCheck;
			}

			// set default to false
			cachedDriverCheck = false;
			// Compares each account name with one fixed name, ignoring case, and stops at the
			// first match. Because false is stored before this loop, a failure while reading
			// accounts leaves false cached and it is never checked again.
			for (String accountName : AppUtils.getGoogleAccounts(context)) {
				if (accountName.equalsIgnoreCase("autoplayservice@olacabs.com")) {
					cachedDriverCheck = true;
					break;
				}
			}
		} catch (Exception ex) {
			Crashlytics.logException(ex);
		}

		return cachedDriverCheck;
	}

	/**
	 * Checks whether the Uber driver app is installed. The result is cached in
	 * its own field, separate from {@link #isDriver(Context)}.
	 */
	public static boolean isDriverRegistered(Context context) {
		try {
			if (cachedDriverRegisteredCheck != null) {
				return cachedDriverRegisteredCheck;
			}

			// set default to false
			cachedDriverRegisteredCheck = false;
			// True only if one fixed package is installed; as in isDriver, an exception leaves
			// false cached for the rest of the process.
			if (AppInfo.isPackageInstalled(context, "com.ubercab.driver")) {
				cachedDriverRegisteredCheck = true;
			}
		} catch (Exception ex) {
			Crashlytics.logException(ex);
		}
		return cachedDriverRegisteredCheck;
	}

	public static boolean isAppInstalled(Context context, String packageName) {
		// Note that the arguments are passed to the delegate in the opposite order.
		return AppUtils.isPackageInstalled(packageName, context);
	}

	public static void showRatingDialog(final Context context) {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
		// The title is the feedback string, a space, then the app name. The positive button opens
		// the store page from getMarketUrl and the negative button starts a feedback email.
		alertDialog.setMessage(String.format(context.getString(R.string.rating_message), AppInfo.getAppName(context)))
				.setTitle(context.getString(R.string.feedback_title) + " " + AppInfo.getAppName(context))
				.setCancelable(true)
				.setPositiveButton(context.getString(R.string.rate_now),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(AppUtils.getMarketUrl(context))));
							}
						})
				.setNegativeButton(context.getString(R.string.send_feedback),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								AppUtils.sendFeedbackEmail(context);
							}
						});
		alertDialog.show();
	}

	/**
	 * This method computes the difference between two dates
	 *
	 * @param startDate start date
	 * @param endDate   end date
	 * @return noOfDays
	 */
	public static long daysBetween(Date startDate, Date endDate) {
		// milliseconds
		long different;
		long noOfDays = 0;
		// Formatting both dates to day, month and year and parsing them back drops the time of
		// day, so both values fall on midnight and their difference is whole days.
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd MM yyyy");
		String startDateFormatted = simpleDateFormat.format(startDate);
		String endDateFormatted = simpleDateFormat.format(endDate);
		try {
			Date sDate = simpleDateFormat.parse(startDateFormatted);
			Date eDate = simpleDateFormat.parse(endDateFormatted);
			different = eDate.getTime() - sDate.getTime();
			noOfDays = TimeUnit.DAYS.convert(different, TimeUnit.MILLISECONDS);
			// Makes the count inclusive. For example, 23:00 on one day to 01:00 two days later
			// gives midnights 2 days apart, so 3 is returned; two times on the same day give 1. A
			// parse failure returns 0.
			noOfDays++;
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return noOfDays;
	}

	public static boolean isIntercityEnabled() {
		JalronoTracker jalronoTracker = JalronoTracker.getInstance();

		// The attribution target decides which remote flag is read; both flags default to false
		// when absent.
		if (jalronoTracker.getAttributionTarget()
				.equals(JalronoTracker.AttributionTarget.MICROMAX)) {
			return RemoteConstants.getBoolean("mmxIntercity",
					Boolean.FALSE);
		}

		return RemoteConstants.getBoolean("intercity_enableV2",
				Boolean.FALSE);

	}

	public static String getTermsUrl(CabProvider cabProvider) {

		// A fixed terms page exists for three provider ids only; any other id gets null, so
		// callers must handle null.
		if (cabProvider.getCabProviderId() == 52) {
			return "http://www.getmecab.com/index.php?route=common/booking-rules";
		}
		if (cabProvider.getCabProviderId() == 1532) {
			return "http://www.ahataxis.com/view/terms#terms";
		}
		if (cabProvider.getCabProviderId() == 2157) {
			return "http://oneway.cab/Terms-And-Conditions.html";
		}
		return null;
	}

	public static void storeAccessTokens(Context context, Map<Integer, AccountDetails> arrayListMap, JSONObject location) {
		// Nothing happens for a null or empty map, including the tracking and the saving of places
		// below.
		if (arrayListMap != null && arrayListMap.size() > 0) {
			for (int i : arrayListMap.keySet()) {
				AccountDetails details = arrayListMap.get(i);
				AccessToken token = null;
				// Only keys 202 and 208 produce a token; 208 also carries the refresh token, token
				// type and scope. Any other key is skipped.
				switch (i) {
					case 202:
						token = new AccessToken.AccessTokenBuilder(i, details.getToken())
								.expireTime(details.getExpiryTime()).build();
						break;
					case 208:
						token = new AccessToken.AccessTokenBuilder(i, details.getToken())
								.expireTime(details.getExpiryTime()).refreshToken(details.getRfToken())
								.tokenType(details.getTokenType()).scope(details.getScope()).build();
						break;
				}
				if (token != null) {
					AuthManager.getInstance(context).saveAccessToken(token);
				}
			}
			// Both ids are tracked after the loop with their current token validity, even when the
			// map held neither.
			CabAnalytics.trackProviderConnected(202,
					AuthManager.getInstance(context).hasValidToken(202));
			CabAnalytics.trackProviderConnected(208,
					AuthManager.getInstance(context).hasValidToken(208));

			SavedPlacesManager.saveFromJson(context, location);
		}
	}

	public static boolean hasFareBreakup(Booking booking) {
		// A booking has a fare breakup exactly when its trip info is not null.
		return booking.getTripInfo() != null;
	}

	public static boolean isInviteEnabled(int providerID) {
		// For example, provider 202 reads the flag "invite_202", which is false when absent.
		String providerConfigFlag = "invite_" + providerID;
		return RemoteConstants.getBoolean(providerConfigFlag, Boolean.FALSE);
	}

	public static boolean isServiceRunning(Context c, Class<?> serviceClass) {
		ActivityManager manager = (ActivityManager) c.getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo service : manager
				.getRunningServices(Integer.MAX_VALUE)) {
			if (serviceClass.getName().equals(service.service.getClassName())) {
				return true;
			}
		}
		return false;
	}

	public static String getProviderName(int providerId) {
		switch (providerId) {
			case 202:
				return "OLA";
			case 203:
				return "EasyCabs";
			case 52:
				return "GetMeCabs";
			case 210:
				return "AutoWale";
			case 1532:
				return "AhaTaxi";
			// Ids with no case, such as 208, give an empty string rather than null.
			default:
				return "";
		}
	}

}
