/*
 * Runs the invite-and-earn referral flow on top of the Branch SDK: it shares referral links,
 * records ride completion, checks and redeems credits for a ride, and triggers a one-off
 * incentive. A process-wide singleton keeps the Branch handle and a context in static fields, so
 * init must run before getInstance, shareReferral or any Branch call. Redemption is a chain of
 * Branch callbacks: redeemForRide checks the ride amount, checkCreditThenRedeem compares
 * getCredits with the amount, and redeemWallet passes the amount to Branch and, on a reported
 * change, records it through transferCredit. The caller hears the outcome through
 * RedemptionCallback, and most steps also report to CabAnalytics.trackInviteAndEarn.
 */
package com.jalrono.cabs.helper;

import android.content.Context;
import android.preference.PreferenceManager;
import android.text.Html;

import com.github.johnpersano.supertoasts.SuperToast;
import com.jalrono.cabs.CabApplication;
import com.jalrono.cabs.R;
import com.jalrono.cabslib.login.AuthManager;
import com.jalrono.cabslib.search.models.SharingTextResponse;
import com.jalrono.lib.auth.IxiAuth;
import com.jalrono.lib.components.helper.ShareHelper;
import com.jalrono.lib.utils.AppInfo;
import com.jalrono.lib.utils.JsonUtils;
import com.jalrono.lib.utils.RemoteConstants;
import com.jalrono.lib.utils.StringUtils;
import com.jalrono.lib.utils.http.HttpClient;

import io.branch.indexing.BranchUniversalObject;
import io.branch.referral.Branch;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class InviteHelper {
    public static final String TAG = "d";

    /**
     * Set by init together with instance and null until then; every getBranch call depends on it.
     */
    private static Branch branch;
    private static InviteHelper instance;
    /**
     * Set only in the constructor and read by getInstance, the toast in redeemForRide and
     * shareReferral. It keeps whatever context init received for the life of the process.
     */
    private static Context appContext;

    /**
     * Read once when the class loads, with 50 as the default; later remote config changes do not
     * reach it while the process lives.
     */
    private static final int inviteAmount = RemoteConstants.getInteger("inviteAndEarnAmount", 50);

    public interface IncentiveCallback{
        void create(Context context);
    }

    /**
     * Packs booking, provider and points into JSON, hands it to Branch under "transfer_credit" and
     * then reports the transfer. A JSONException is only printed, and the partly filled object is
     * still sent. citrusPoints must be a decimal integer string, or parseInt throws after the
     * Branch call has already been made.
     */
    public void transferCredit(String bookingId, String providerId, String citrusPoints) {
        JSONObject params = new JSONObject();
        try {
            params.put("bookingId",bookingId);
            params.put("providerId", providerId);
            params.put("points",citrusPoints);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        getBranch().a("transfer_credit",params);
        CabAnalytics.trackInviteAndEarn("credit transfer to citrus", Integer.parseInt(citrusPoints),
                IxiAuth.getInstance().getEmail() + " - " + IxiAuth.getInstance().getUserId(), null);
    }

    /**
     * Returns whatever the Branch handle's f() returns; callers compare it with the amount to
     * redeem.
     */
    public int getCredits() {
       return getBranch().f();
    }

    /**
     * For each redemption attempt that has a callback, exactly one of these two is called.
     */
    public interface RedemptionCallback{
        void onSuccess();
        void onFailure();
    }

    public interface ReferralListener{
        void onLink(JSONObject link);
        void onError();
    }

    /**
     * When the callback arrives with no error, the listener gets getBranch().h() rather than the
     * linkObject argument. Any error maps to onError, with no details.
     */
    public void generateReferralLink(final ReferralListener listener) {
        Branch.e referralCodeCreateListener = new Branch.e() {

            @Override
            public void a(JSONObject linkObject, io.branch.referral.e error) {
                if (error == null) {
                    listener.onLink(getBranch().h());
                } else {
                    listener.onError();
                }
            }
        };
        getBranch().a(referralCodeCreateListener);
    }

    /**
     * Creates a fresh instance and Branch handle on each call, replacing any earlier ones.
     */
    public static void init(Context context) {
        instance = new InviteHelper(context);
        branch = Branch.a(context);
    }

    private InviteHelper(Context context) {
        InviteHelper.appContext = context;
    }

    /**
     * Throws if init has never run, because there is then no context to build from; otherwise it
     * lazily reruns init with the stored context.
     */
    public static InviteHelper getInstance() {
        if (instance == null) {
            if (appContext == null) {
                throw new RuntimeException("Initialize invite and earn helper");
            } else {
                init(appContext);
            }
        }
        return instance;
    }

    /**
     * After the Branch callback, it redeems only when there was no error and getCredits is at
     * least res. With 120 credits and res 50 it continues to redeemWallet; with 40 credits, or on
     * any error, it reports failure if a callback was given.
     */
    private void checkCreditThenRedeem(final String bookingId, final String providerId, final int res,
                                       final RedemptionCallback callback) {
        getBranch().a(new Branch.f() {
            @Override
            public void a(boolean changed, io.branch.referral.e error) {
                if(error == null) {
                    if(getCredits() >= res) {
                        new StringBuilder("Branch credit: ").append(getCredits());
                        redeemWallet(bookingId, providerId, res, callback);
                        return;
                    }
                }
                if (callback != null) {
                    callback.onFailure();
                }
            }
        });
    }

    /**
     * When the Branch callback reports changed, it records the transfer, tracks the redemption and
     * reports success. changed false reports failure, whatever the error value.
     */
    private void redeemWallet(final String bookingId, final String providerId, final int res,
                              final RedemptionCallback callback) {
        getBranch().a(res, new Branch.f() {
            @Override
            public void a(boolean changed, io.branch.referral.e error) {
                if (changed) {
                    transferCredit(bookingId, providerId, Integer.toString(res));
                    CabAnalytics.trackInviteAndEarn("wallet redeemed", res,
                            IxiAuth.getInstance().getEmail() + " - " + IxiAuth.getInstance().getUserId(), null);
                    if (callback != null) {
                        callback.onSuccess();
                    }
                } else {
                    if (callback != null) {
                        callback.onFailure();
                    }
                }
            }
        });
    }

    /**
     * Runs only when the remote flag is on (default true), the AuthManager connection check passes
     * and the stored KEY_VALID_USER flag is still true (default true). It then stores false, so
     * later calls skip the incentive until preferences are cleared.
     */
    public void triggerIncentivization(Context context, IncentiveCallback callback) {
        if(RemoteConstants.getBoolean("incentivizationEnabled", Boolean.TRUE)
                && AuthManager.getInstance(context).isOlaConnected()
                && PreferenceManager.getDefaultSharedPreferences(context).getBoolean("KEY_VALID_USER",true)) {
            try {
                // A failure here is printed and ignored, so the incentive still goes ahead.
                linkUserAccounts();
            } catch (Exception e) {
                e.printStackTrace();
            }
            CabAnalytics.trackInviteAndEarn("Incentivization", RemoteConstants.getInteger("incentivizationAmount", 100),
                    IxiAuth.getInstance().getEmail() + " - " + IxiAuth.getInstance().getUserId(), null);
            // commit writes synchronously, so the flag is stored before callback.create runs.
            PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("KEY_VALID_USER",false).commit();
            callback.create(context);
        }
    }
    /**
     * Redeems res credits for a finished ride. At or above the minimum ride amount (remote,
     * default 125), it records the ride, starts the credit check and sends the referral mail
     * request, none of which waits for the others. Below it, for example a ride of 100 with the
     * default minimum, the callback fails at once, and a toast naming the minimum appears only if
     * the user did have enough credits.
     */
    public void redeemForRide(final String bookingId, final String providerId, final int res,
                              double rideAmount, final RedemptionCallback callback) {

        final int minRideAmount = RemoteConstants.getInteger("minRideAmount", 125);

        if(rideAmount >= minRideAmount) {
            onRideCompleted(rideAmount);
            checkCreditThenRedeem(bookingId, providerId, res, callback);
            triggerReferralMail(bookingId, providerId);
        } else {
            getBranch().a(new Branch.f() {
                @Override
                public void a(boolean changed, io.branch.referral.e error) {
                    if(error == null && getCredits() >= res) {
                        if(appContext != null) {
                            String msg = String.format(appContext.getResources().getString(R.string.error_redemption_min_ride_amount_not_reached),
                                    minRideAmount);
                            // 4500 is the toast duration in milliseconds.
                            SuperToast
                                    .create(
                                            appContext,
                                            msg,
                                            4500,
                                            com.github.johnpersano.supertoasts.util.Style.getStyle(
                                                    2,
                                                    SuperToast.Animations.FLYIN))
                                    .show();
                        }
                    }
                }
            });

            // Runs without waiting for the Branch callback above.
            if (callback != null) {
                callback.onFailure();
            }
        }
    }


    /**
     * Passes "ride_completion" to Branch and reports the ride amount with no credit value.
     */
    public void onRideCompleted(double amount) {
        getBranch().b("ride_completion");

        new StringBuilder("referring params = ").append(getBranch().g().toString());
        CabAnalytics.trackInviteAndEarn("ride completion", null,
                IxiAuth.getInstance().getEmail() + " - " + IxiAuth.getInstance().getUserId(), amount);
    }

    /**
     * Reads the link parameters stored by saveBranchParams. If they are missing or the JSON cannot
     * be parsed, props stays null and nothing is sent. Without an "id" key the request is still
     * sent, but with an empty parameter object.
     */
    private void triggerReferralMail(String bookingId, String providerId) {
        JSONObject props = null;
        String params = getBranchParams(CabApplication.getAppContext());
        if(StringUtils.isNotEmpty(params)) {
            try {
                props = new JSONObject(params);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if(props != null) {
            JSONObject parameter = new JSONObject();
            if (JsonUtils.hasValue(props,"id")) {
                try {
                    parameter.put("refereeId",IxiAuth.getInstance().getUserId());
                    if(JsonUtils.hasValue(props,"id"))
                        parameter.put("referrerId", JsonUtils.getString(props,"id"));
                    if(JsonUtils.hasValue(props,"~referring_link"))
                        parameter.put("referrerLink", JsonUtils.getString(props,"~referring_link"));
                    parameter.put("bookingId", bookingId);
                    parameter.put("providerId", providerId);
                    // Points is the configured invite amount, independent of the res redeemed for
                    // the ride.
                    parameter.put("points", String.valueOf(inviteAmount));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            getBranch().a("trigger_mail", parameter);
        }
    }

    /**
     * Builds the shareable referral object from the signed-in user's id, name, email and picture,
     * the HTTP client's source, the app version code and a fixed link type. Both referral texts
     * are formatted with inviteAmount.
     */
    public BranchUniversalObject buildReferralObject(Context context) {

        return new BranchUniversalObject()
                .a(IxiAuth.getInstance().getUserId())
                .c(String.format(context.getString(R.string.refer_text), inviteAmount))
                .b(String.format(context.getString(R.string.referral_sub_default), inviteAmount))
                .a(BranchUniversalObject.CONTENT_INDEX_MODE.PUBLIC)
                .a("name", IxiAuth.getInstance().getUserName())
                .a("email", IxiAuth.getInstance().getEmail())
                .a("id", IxiAuth.getInstance().getUserId())
                .a("profile_picture", IxiAuth.getInstance().getDefaultUserImageUrl())
                .a("ixiSrc", HttpClient.getInstance().getSource())
                .a("app_version_code", Integer.toString(AppInfo.getVersionCode(context.getApplicationContext())))
                .a("link_type", "link_inviteAndEarn");
    }

    private void linkUserAccounts() {
        getBranch().b("user_accounts_linked");
    }

    /**
     * Returns the static handle that init set, or null if init has not run.
     */
    private Branch getBranch() {
        return branch;
    }

    /**
     * Each text starts from a string resource and is replaced, key by key, from the server map
     * when present. The whatsapp, fb and msg texts share one default resource. Every text is a
     * format string taking referralUrl, and the email text is also parsed as HTML. Uses
     * appContext, so init must have run.
     */
    public void shareReferral(ShareHelper shareHelper, SharingTextResponse sharingTextResponse, String referralUrl) {
        String referralTextEmail = appContext.getResources().getString(R.string.referral_text_email);
        String referralSubject = appContext.getResources().getString(R.string.referral_subject);
        String referralTextWhatsapp = appContext.getResources().getString(R.string.referral_text);
        String referralTextFb = appContext.getResources().getString(R.string.referral_text);
        String referralTextTwitter = appContext.getResources().getString(R.string.referral_text_twitter);
        String referralTextMsg = appContext.getResources().getString(R.string.referral_text);

        if (sharingTextResponse != null && sharingTextResponse.getSharingTextMap() != null) {
            HashMap<String, String> sharingTextMap = sharingTextResponse.getSharingTextMap();
            if (sharingTextMap.containsKey("referral_text_email"))
                referralTextEmail = sharingTextMap.get("referral_text_email");
            if (sharingTextMap.containsKey("referral_subject"))
                referralSubject = sharingTextMap.get("referral_subject");
            if (sharingTextMap.containsKey("referral_text_whatsapp"))
                referralTextWhatsapp = sharingTextMap.get("referral_text_whatsapp");
            if (sharingTextMap.containsKey("referral_text_fb"))
                referralTextFb = sharingTextMap.get("referral_text_fb");
            if (sharingTextMap.containsKey("referral_text_twitter"))
                referralTextTwitter = sharingTextMap.get("referral_text_twitter");
            if (sharingTextMap.containsKey("referral_text_msg"))
                referralTextMsg = sharingTextMap.get("referral_text_msg");
        }

        shareHelper.share(Html.fromHtml(String.format(referralTextEmail, referralUrl)), referralSubject,
                String.format(referralTextWhatsapp, referralUrl),
                String.format(referralTextFb, referralUrl),
                String.format(referralTextTwitter, referralUrl),
                String.format(referralTextMsg, referralUrl));
    }

    public static void saveBranchParams(Context context, String params) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("com.jalrono.KEY_BRANCH_PARAMS", params).commit();
    }

    /**
     * Returns null when nothing has been saved.
     */
    public static String getBranchParams(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("com.jalrono.KEY_BRANCH_PARAMS", null);
    }

}
