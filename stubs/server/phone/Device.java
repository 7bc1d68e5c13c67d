/*
 * The phone: plays the device's and the user's part around the app under Robolectric. It starts
 * the launcher entry or a link the way Android does, lets the app's main thread and background
 * work run until they settle, follows the activities the app starts, and draws each screen to a
 * PNG. Used by the start command (Phone) and by the tests.
 */
package phone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

public final class Device {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<ActivityController<? extends Activity>> started = new ArrayList<>();
    private final java.util.Set<Object> answered = java.util.Collections.newSetFromMap(new java.util.IdentityHashMap<>());
    private File screens;
    private int shots;
    private boolean grantPermissions = true;
    private final java.util.Map<Activity, Activity> callers = new java.util.IdentityHashMap<>();
    private String number = System.getProperty("phone.number", "+919000000001");

    public Device() {
        Services.enable();
    }

    /** Whether the user answers the app's permission requests with Allow (default) or Deny. */
    public Device grantPermissions(boolean grant) {
        this.grantPermissions = grant;
        return this;
    }

    /** Writes a PNG of each screen it opens into this folder (null: none). */
    public Device screensTo(File folder) {
        this.screens = folder;
        if (folder != null) {
            folder.mkdirs();
        }
        return this;
    }

    /** Turns the phone's network on or off: the connectivity the app sees and the servers it reaches. */
    public Device setOnline(boolean online) {
        android.net.ConnectivityManager cm = (android.net.ConnectivityManager) app.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(online ? org.robolectric.shadows.ShadowNetworkInfo.newInstance(
                android.net.NetworkInfo.DetailedState.CONNECTED, android.net.ConnectivityManager.TYPE_WIFI, 0, true,
                android.net.NetworkInfo.State.CONNECTED) : null);
        stubserver.StubServer.get().setReachable(online);
        return this;
    }

    /**
     * Puts the phone at a place: GPS on, with a fresh fix there as its last known location; the
     * network's positioning knows the place too, and apps waiting for updates get the new fix.
     */
    public Device setLocation(double latitude, double longitude) {
        android.location.LocationManager manager = (android.location.LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE);
        android.location.Location fix = new android.location.Location(android.location.LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setAccuracy(10);
        fix.setTime(System.currentTimeMillis());
        shadowOf(manager).setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, true);
        shadowOf(manager).setLastKnownLocation(android.location.LocationManager.GPS_PROVIDER, fix);
        android.location.Location network = new android.location.Location(fix);
        network.setProvider(android.location.LocationManager.NETWORK_PROVIDER);
        network.setAccuracy(100);
        shadowOf(manager).setProviderEnabled(android.location.LocationManager.NETWORK_PROVIDER, true);
        shadowOf(manager).simulateLocation(network);
        return this;
    }

    /** Taps the app's launcher icon: the enabled MAIN/LAUNCHER entry of the app's own package. */
    public Activity launch() {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        List<ResolveInfo> entries = app.getPackageManager().queryIntentActivities(main, 0);
        for (ResolveInfo entry : entries) {
            ComponentName component = new ComponentName(entry.activityInfo.packageName, entry.activityInfo.name);
            int state = app.getPackageManager().getComponentEnabledSetting(component);
            boolean enabled = state == PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                    || (state == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT && entry.activityInfo.enabled);
            if (enabled) {
                return start(new Intent(main).setComponent(component).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }
        }
        throw new IllegalStateException("no enabled launcher entry among " + entries);
    }

    /** Opens a link (ACTION_VIEW) as another app or the browser would. */
    public Activity open(String uri) {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(uri)).addCategory(Intent.CATEGORY_BROWSABLE)
                .setPackage(app.getPackageName());
        return start(view.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /** Starts the activity an intent resolves to (an alias starts its target), then lets it settle. */
    public Activity start(Intent intent) {
        Class<? extends Activity> type = activityClass(intent);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
        started.add(controller);
        controller.setup();
        settle();
        answerPermissionRequests();
        Activity activity = controller.get();
        report(activity);
        return activity;
    }

    /**
     * Answers each permission request the app's activities made and that is still open, as the
     * user would in the system's dialog, then lets the app settle.
     */
    public void answerPermissionRequests() {
        boolean any = true;
        while (any) {
            any = false;
            for (ActivityController<? extends Activity> controller : started) {
                Activity activity = controller.get();
                org.robolectric.shadows.ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
                if (request == null || !answered.add(request)) {
                    continue;
                }
                int[] results = new int[request.requestedPermissions.length];
                for (int i = 0; i < results.length; i++) {
                    if (grantPermissions) {
                        shadowOf(app).grantPermissions(request.requestedPermissions[i]);
                    } else {
                        shadowOf(app).denyPermissions(request.requestedPermissions[i]);
                    }
                    results[i] = grantPermissions ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
                }
                System.out.println("[phone] permissions " + (grantPermissions ? "allowed: " : "denied: ")
                        + java.util.Arrays.toString(request.requestedPermissions));
                activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
                settle();
                any = true;
            }
        }
    }

    /** The activity the app asked to start most recently and not yet opened, or null. */
    public Intent nextStartedIntent() {
        return shadowOf(app).getNextStartedActivity();
    }

    /**
     * Opens each activity the app starts, one after another, until it starts none or a limit of
     * screens is reached; returns the last one shown.
     */
    public Activity follow(Activity from, int limit) {
        Activity current = from;
        for (int i = 0; i < limit; i++) {
            Intent next = nextStartedIntent();
            if (next == null) {
                break;
            }
            if (!isAppActivity(next)) {
                System.out.println("[phone] handed to another app: " + next);
                continue;
            }
            Activity opener = current;
            current = start(next);
            callers.put(current, opener);
            if (current.isFinishing() && returnResult(opener, next, current)) {
                current = opener;
            }
        }
        return current;
    }

    /**
     * Hands the result of an activity that has finished to the activity that started it for that
     * result (opened through follow), as the system does, then lets the app settle.
     */
    public void returnResult(Activity finished) {
        Activity caller = callers.get(finished);
        if (caller == null || !finished.isFinishing()) {
            throw new IllegalStateException(finished + " has not finished, or was not opened by follow");
        }
        shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(),
                shadowOf(finished).getResultIntent());
        settle();
    }

    /**
     * As Android does when an activity started for a result finishes: its result goes back to the
     * activity that asked for it. False when the opener did not ask for a result.
     */
    private boolean returnResult(Activity opener, Intent request, Activity finished) {
        if (opener == null || opener == finished) {
            return false;
        }
        try {
            shadowOf(opener).receiveResult(request, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        } catch (RuntimeException notForResult) {
            return false;
        }
        settle();
        return true;
    }

    /**
     * Plays the web engine for the activity's WebView (see Browser): loads its page, lets the app
     * settle, and returns the activity's result to its caller when the page made it finish.
     */
    public String browse(Activity activity, int webViewId) {
        String url = Browser.load((android.webkit.WebView) activity.findViewById(webViewId));
        settle();
        if (activity.isFinishing() && callers.containsKey(activity)) {
            returnResult(activity);
        }
        return url;
    }

    /** Whether an intent starts one of this app's own activities. */
    public boolean isAppActivity(Intent intent) {
        if (intent.getComponent() != null) {
            return intent.getComponent().getPackageName().equals(app.getPackageName());
        }
        ResolveInfo resolved = app.getPackageManager().resolveActivity(intent, 0);
        return resolved != null && resolved.activityInfo.packageName.equals(app.getPackageName());
    }

    /**
     * Lets the app's main thread run, its clock advance and its background work (network calls to
     * the stand-in backend, loaders, tasks) finish, until nothing moves for a while or maxMillis
     * of real time have passed.
     */
    public static void settle(long maxMillis) {
        long end = System.currentTimeMillis() + maxMillis;
        int quiet = 0;
        while (System.currentTimeMillis() < end && quiet < 8) {
            boolean idle = shadowOf(Looper.getMainLooper()).isIdle() && !backgroundBusy();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            idle = !Services.deliverStarted() && !Services.busy() && idle;
            quiet = idle ? quiet + 1 : 0;
            try {
                Thread.sleep(40);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /** Whether an AsyncTask or a support-library loader is still working in the background. */
    private static boolean backgroundBusy() {
        java.util.List<Object> executors = new ArrayList<>();
        executors.add(android.os.AsyncTask.THREAD_POOL_EXECUTOR);
        try {
            executors.add(Class.forName("android.support.v4.content.ModernAsyncTask").getField("THREAD_POOL_EXECUTOR").get(null));
        } catch (ReflectiveOperationException | LinkageError e) {
            // no support-library loaders
        }
        for (Object executor : executors) {
            if (executor instanceof java.util.concurrent.ThreadPoolExecutor
                    && ((java.util.concurrent.ThreadPoolExecutor) executor).getActiveCount() > 0) {
                return true;
            }
        }
        return false;
    }

    public static void settle() {
        settle(Long.getLong("phone.settleMillis", 15000));
    }

    /** The class an intent starts, resolving activity aliases to their target. */
    @SuppressWarnings("unchecked")
    public Class<? extends Activity> activityClass(Intent intent) {
        ActivityInfo info;
        if (intent.getComponent() != null) {
            try {
                info = app.getPackageManager().getActivityInfo(intent.getComponent(), PackageManager.MATCH_DISABLED_COMPONENTS);
            } catch (PackageManager.NameNotFoundException e) {
                info = null;
            }
        } else {
            ResolveInfo resolved = app.getPackageManager().resolveActivity(intent, 0);
            info = resolved == null ? null : resolved.activityInfo;
        }
        String name = info == null ? intent.getComponent().getClassName()
                : info.targetActivity != null ? info.targetActivity : info.name;
        try {
            return (Class<? extends Activity>) Class.forName(name, true, app.getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("cannot start " + intent + ": " + name, e);
        }
    }

    private void report(Activity activity) {
        System.out.println("[phone] screen: " + activity.getClass().getName()
                + (activity.isFinishing() ? " (finished)" : ""));
        if (screens != null) {
            File png = new File(screens, String.format("%02d-%s.png", ++shots, activity.getClass().getSimpleName()));
            if (screenshot(activity, png)) {
                System.out.println("[phone] picture: " + png.getPath());
            }
        }
    }

    /** Draws the activity's window into a PNG; false when it has no size (nothing shown). */
    public static boolean screenshot(Activity activity, File png) {
        View root = activity.getWindow().getDecorView().getRootView();
        if (root.getWidth() <= 0 || root.getHeight() <= 0) {
            return false;
        }
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return true;
    }

    /** This phone's own number, as the network knows it (default +919000000001). */
    public String number() {
        return number;
    }

    public Device number(String number) {
        this.number = number;
        return this;
    }

    /**
     * The SMS the network holds for this phone (from the stand-in backend), delivered to the app
     * as Android does: an ordered SMS_RECEIVED broadcast carrying each message's PDU. Returns the
     * texts, as the user reads them.
     */
    public List<String> receiveSms() {
        List<String> texts = new ArrayList<>();
        for (stubserver.AuthEndpoints.Sms sms : stubserver.StubServer.get().module(stubserver.AuthEndpoints.class).takeSms(number)) {
            Intent received = new Intent("android.provider.Telephony.SMS_RECEIVED");
            received.putExtra("pdus", deliverPdus(sms.from, sms.text));
            received.putExtra("format", "3gpp");
            app.sendOrderedBroadcast(received, "android.permission.RECEIVE_SMS");
            System.out.println("[phone] SMS from " + sms.from + ": " + sms.text);
            texts.add(sms.text);
            settle();
        }
        return texts;
    }

    /**
     * The GSM SMS-DELIVER PDUs of one message (no SMSC, UCS-2 text), as the radio hands them to
     * Android: one, or the parts of a concatenated message when the text is longer than 70
     * characters. A sender with letters (a service's sender id) is an alphanumeric address.
     */
    static Object[] deliverPdus(String from, String text) {
        int parts = text.length() <= 70 ? 1 : (text.length() + 66) / 67;
        Object[] pdus = new Object[parts];
        for (int part = 0; part < parts; part++) {
            String piece = parts == 1 ? text : text.substring(part * 67, Math.min(text.length(), part * 67 + 67));
            java.io.ByteArrayOutputStream pdu = new java.io.ByteArrayOutputStream();
            pdu.write(0x00);                       // no service centre address
            pdu.write(parts == 1 ? 0x04 : 0x44);   // SMS-DELIVER, no more messages (with a user data header)
            writeAddress(pdu, from);
            pdu.write(0x00);                       // protocol id
            pdu.write(0x08);                       // UCS-2
            byte[] stamp = {0x62, 0x21, 0x61, 0x01, 0x00, 0x00, 0x00};
            pdu.write(stamp, 0, stamp.length);
            byte[] body = piece.getBytes(java.nio.charset.StandardCharsets.UTF_16BE);
            if (parts == 1) {
                pdu.write(body.length);
            } else {
                pdu.write(6 + body.length);
                byte[] header = {0x05, 0x00, 0x03, 0x2A, (byte) parts, (byte) (part + 1)};  // concatenated, 8-bit reference
                pdu.write(header, 0, header.length);
            }
            pdu.write(body, 0, body.length);
            pdus[part] = pdu.toByteArray();
        }
        return pdus;
    }

    private static void writeAddress(java.io.ByteArrayOutputStream pdu, String from) {
        String digits = from.startsWith("+") ? from.substring(1) : from;
        if (!digits.matches("[0-9]+")) {
            // GSM 7-bit packed; the letters, digits and '-' of a sender id are the same in ASCII.
            byte[] packed = new byte[(from.length() * 7 + 7) / 8];
            for (int i = 0; i < from.length(); i++) {
                int septet = from.charAt(i) & 0x7F;
                int bit = i * 7;
                packed[bit / 8] |= (byte) (septet << (bit % 8));
                if (bit % 8 > 1) {
                    packed[bit / 8 + 1] |= (byte) (septet >> (8 - bit % 8));
                }
            }
            pdu.write((from.length() * 7 + 3) / 4);
            pdu.write(0xD0);
            pdu.write(packed, 0, packed.length);
            return;
        }
        pdu.write(digits.length());
        pdu.write(from.startsWith("+") ? 0x91 : 0x81);
        for (int i = 0; i < digits.length(); i += 2) {
            int low = digits.charAt(i) - '0';
            int high = i + 1 < digits.length() ? digits.charAt(i + 1) - '0' : 0x0F;
            pdu.write((high << 4) | low);
        }
    }

    /**
     * The radio sends the text message the app handed to SmsManager last: the app's sent-status
     * intent reports it sent, and the network carries it to its number (the stand-in backend's
     * SMS gateway, OneTapEndpoints). Returns the text, or null when the app sent none.
     */
    public String sendSms() {
        android.telephony.SmsManager manager = android.telephony.SmsManager.getDefault();
        org.robolectric.shadows.ShadowSmsManager.TextSmsParams sent = shadowOf(manager).getLastSentTextMessageParams();
        if (sent == null) {
            return null;
        }
        shadowOf(manager).clearLastSentTextMessageParams();
        if (sent.getSentIntent() != null) {
            app.sendOrderedBroadcast(shadowOf(sent.getSentIntent()).getSavedIntent(), null, null, null,
                    Activity.RESULT_OK, null, null);
        }
        System.out.println("[phone] SMS to " + sent.getDestinationAddress() + ": " + sent.getText());
        stubserver.StubServer.get().module(stubserver.OneTapEndpoints.class).smsReceived(number, sent.getDestinationAddress(), sent.getText());
        return sent.getText();
    }

    /**
     * The user places the call an ACTION_DIAL intent prepared: the network connects this phone to
     * the number, the call ends, and the app sees the call state go off-hook and back to idle.
     */
    public void placeCall(Intent dial) {
        String to = dial.getData().getSchemeSpecificPart();
        stubserver.StubServer.get().module(stubserver.AuthEndpoints.class).callReceived(number, to);
        android.telephony.TelephonyManager telephony = (android.telephony.TelephonyManager) app.getSystemService(android.content.Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setCallState(android.telephony.TelephonyManager.CALL_STATE_OFFHOOK, to);
        settle();
        shadowOf(telephony).setCallState(android.telephony.TelephonyManager.CALL_STATE_IDLE, to);
        System.out.println("[phone] called " + to);
        settle();
    }

    /** Every text the user sees now, in all the app's windows (screens, dialogs, toasts). */
    public static List<String> visibleTexts() {
        List<String> texts = new ArrayList<>();
        android.view.WindowManagerGlobal windows = android.view.WindowManagerGlobal.getInstance();
        for (String name : windows.getViewRootNames()) {
            collectTexts(windows.getRootView(name), texts);
        }
        return texts;
    }

    /**
     * Whether the user sees the text within the next 15 s of the phone's time (a message can
     * wait behind others, as toasts do).
     */
    public static boolean sees(String text) {
        for (int i = 0; i < 150; i++) {
            if (visibleTexts().contains(text)) {
                return true;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        return false;
    }

    private static void collectTexts(View view, List<String> texts) {
        if (view == null || !view.isShown()) {
            return;
        }
        if (view instanceof android.widget.TextView) {
            CharSequence text = ((android.widget.TextView) view).getText();
            if (text != null && text.length() > 0) {
                texts.add(text.toString());
            }
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                collectTexts(((android.view.ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
