/*
 * Shared helper that screens use for UI feedback, device and network checks, and reads of cached
 * server responses. Background work goes through startRequestThread. A CallbackThread runs the
 * listener's runRequest off the calling thread, then posts the outcome to ResultHandler, which
 * calls onSuccess or onFailure on the main looper. Cached XML replies are read from AppSettings
 * and turned into values, rows or tables by a new ResponseParser on each call. Navigation methods
 * start activities from the held context, after login or to report success and failure.
 */
package app.core;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import app.auth.BiometricHelper;
import app.device.AppSettings;
import app.listener.ActionListener;

import com.lanmenix.scp50.FailedActivity;
import com.lanmenix.scp50.ForceSetPassword;
import com.lanmenix.scp50.Main;
import com.lanmenix.scp50.PwdQuestionSet;
import com.lanmenix.scp50.SCP50Application;
import com.lanmenix.scp50.SuccessActivity;
import com.lanmenix.smartandroid.linglongjituan.R;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityHelper {
    /**
     * Starts at -1 and is then set to the id of the most recently started worker thread. The
     * worker posts its result only while this is not -1.
     */
    private long requestId = -1;
    private Context context;
    /**
     * Created only when the helper is constructed on the main thread. CallbackThread posts through
     * it, so callbacks arrive on the main looper.
     */
    private ResultHandler handler;
    /**
     * Built lazily by the first showProgressDialog and then reused, so each helper has at most one
     * progress dialog.
     */
    private AlertDialog progressDialog;
    /**
     * Kept so that repeated messages replace the text of one toast instead of queueing new ones.
     */
    private Toast toast;

    public ActivityHelper(Context context) {
        this.context = context;
        // Handler() with no arguments binds to the current thread's looper, so this check limits
        // handler creation to the main thread.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            handler = new ResultHandler();
        }
    }

    public static int spToPx(Context context, float value) {
        float scale = context.getResources().getDisplayMetrics().scaledDensity;
        // Adding 0.5 before the int cast rounds to the nearest pixel: 14sp at scaledDensity 2.75
        // gives 38.5 + 0.5, which becomes 39.
        return (int) (value * scale + 0.5F);
    }

    public static int dpToPx(Context context, float value) {
        float scale = context.getResources().getDisplayMetrics().density;
        // Same rounding as spToPx but with density: 10dp at 1.5 gives 15 + 0.5, which truncates to
        // 15.
        return (int) (value * scale + 0.5F);
    }

    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    // 版本号逐段按数字比较 (5.1.9 早于 5.1.20); 缺的或非数字的段算 0
    public static boolean isVersionAtLeast(String version, String min) {
        String[] parts = version.split("\\."), minParts = min.split("\\.");
        for (int i = 0; i < Math.max(parts.length, minParts.length); i++) {
            int part = i < parts.length && parts[i].matches("\\d+") ? Integer.parseInt(parts[i]) : 0;
            int minPart = i < minParts.length && minParts[i].matches("\\d+") ? Integer.parseInt(minParts[i]) : 0;
            // The first differing segment decides and later segments are ignored, so 6.0.0 is at
            // least 5.9.99 because 6 > 5.
            if (part != minPart)
                return part > minPart;
        }
        // Equal versions count as at least the minimum, including ones that differ only by
        // trailing zero segments, such as 5.1 against 5.1.0.
        return true;
    }

    public static String getAppString(int id) {
        return SCP50Application.getAppContext().getString(id);
    }

    /**
     * Builds a JSON object with accNum and epid parsed as integers. It encrypts that JSON with DES
     * and the IV, URL-encodes the result as UTF-8, and returns it wrapped as {"zy_data": ...}. Any
     * failure, including a NumberFormatException from non-numeric settings, returns an empty
     * string instead of throwing.
     */
    static String buildEncryptedAccount() {
        JSONObject object = new JSONObject();
        try {
            object.put("accNum", Integer.parseInt(AppSettings.getAccNum()));
            object.put("epid", Integer.parseInt(AppSettings.getDefaultCard()));
            String key = "REPLACE_WITH_24_BYTE_KEY";
            String iv = "00000000";
            String data = Crypto.encryptDesWithIv(object.toString(), key, iv);
            String encoded = URLEncoder.encode(data, "utf-8");
            JSONObject wrapper = new JSONObject();
            wrapper.put("zy_data", encoded);
            return wrapper.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Returns {"IDNo": ...} filled with the stored account number. If put throws, the exception is
     * printed and the object is still returned.
     */
    public static String buildIdNoJson() {
        JSONObject object = new JSONObject();
        try {
            object.put("IDNo", AppSettings.getAccNum());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return object.toString();
    }

    /**
     * Does nothing, so calls such as the address log in sendRequest produce no output.
     */
    public static void logDebug(String msg) {}

    /**
     * Shows the message recorded by the latest ResponseParser parse, parse failure or setMessage
     * call.
     */
    public void showLastMessage() {
        showToast(ResponseParser.getLastMessage());
    }

    /**
     * The first call builds and shows the dialog. Later calls only show it again if it has been
     * dismissed.
     */
    public void showProgressDialog() {
        if (progressDialog == null) {
            progressDialog = new AlertDialog.Builder(context).create();
            // AlertDialog sets up its own layout when first shown, so the custom content view is
            // set after show() to replace it.
            progressDialog.show();
            progressDialog.setCancelable(false);
            Window window = progressDialog.getWindow();
            if (window != null) {
                WindowManager.LayoutParams params = window.getAttributes();
                window.setAttributes(params);
                window.setContentView(R.layout.progress_dialog);
                // Transparent background so only the progress layout is visible.
                window.setBackgroundDrawableResource(android.R.color.transparent);
            }
        } else if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    @SuppressLint("ShowToast")
    public void showToast(CharSequence msg) {
        if (toast == null) {
            toast = Toast.makeText(context, msg, Toast.LENGTH_SHORT);
        } else {
            toast.setText(msg);
        }
        toast.show();
    }

    /**
     * Uses request type 0.
     */
    public void startRequest(ActionListener request) {
        startRequestThread(request, 0);
    }

    /**
     * The type is passed to runRequest and returned to onSuccess or onFailure, so one listener can
     * handle several kinds of request.
     */
    public void startRequestThread(ActionListener request, int type) {
        CallbackThread thread = new CallbackThread(request, type);
        requestId = thread.getId();
        thread.start();
    }

    /**
     * True when either the GPS or the network provider is enabled. A missing location service
     * counts as disabled.
     */
    public boolean isLocationEnabled() {
        boolean gpsEnabled;
        boolean networkEnabled;
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null) {
            return false;
        }
        gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        return gpsEnabled || networkEnabled;
    }

    public void dismissProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Sends a broadcast with this action string. Its effect depends on the receivers registered
     * for that action.
     */
    public void sendExitBroadcast() {
        context.sendBroadcast(new Intent("easytongExit"));
    }

    /**
     * Returns getAuthType from a BiometricHelper built with a null second argument.
     */
    public int getLinkStatus() {
        BiometricHelper helper = new BiometricHelper(context, null);
        return helper.getAuthType();
    }

    /**
     * For AccountLogin this reads the saved login result; any other action reads that action's
     * cached result. It returns null when nothing is cached and "" when parsing left no values.
     * Otherwise it returns the field, or null if the field is absent.
     */
    public String queryField(String action, String id) {
        String xml;
        ResponseParser parser = new ResponseParser(action);
        if (action.equals("AccountLogin")) {
            xml = AppSettings.getLoginResult();
        } else {
            xml = AppSettings.loadRequestResult(action);
        }
        if (xml == null || xml.equals("")) {
            return null;
        }
        parser.parseXml(xml);
        return parser.getValue(id);
    }

    /**
     * Reads CardAccNum from the saved login result without the empty check that queryField
     * applies.
     */
    public String getCardAccNum() {
        ResponseParser parser = new ResponseParser("AccountLogin");
        String xml = AppSettings.getLoginResult();
        parser.parseXml(xml);
        return parser.getValue("CardAccNum");
    }

    public String getAndroidId() {
        return Settings.System.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public String getDeviceModel() {
        return Build.MODEL;
    }

    public String getLastMessage() {
        return ResponseParser.getLastMessage();
    }

    /**
     * Appends the Table records of the action's cached response to tableRows. Existing entries in
     * the list are kept.
     */
    public void queryTable(String action, ArrayList<HashMap<String, String>> tableRows) {
        ResponseParser parser = new ResponseParser(action);
        String xml = AppSettings.loadRequestResult(action);
        parser.parseXml(xml);
        parser.fillTableRows(tableRows);
    }

    // "0" none, "5" wifi, "2"/"3"/"4" mobile generation
    public String getNetworkType() {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return "0";
        }
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        // Starts as "0" for no network, and every early return below keeps that value.
        String network = "0";
        if (info == null) return network;
        if (!info.isAvailable()) return network;
        // Wi-Fi sets "5" but does not return. If the mobile radio is also connected or connecting,
        // the mobile generation below overwrites it.
        NetworkInfo wifi = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo.State state = wifi != null ? wifi.getState() : null;
        if (state == NetworkInfo.State.CONNECTED || state == NetworkInfo.State.CONNECTING) {
            network = "5";
        }
        NetworkInfo mobile = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        if (mobile == null) return network;
        state = mobile.getState();
        if (state == null) return network;
        if (state == NetworkInfo.State.CONNECTED || state == NetworkInfo.State.CONNECTING) {
            // The subtype comes from the active network, not from the mobile NetworkInfo. For
            // example, an active LTE link gives "4".
            switch (info.getSubtype()) {
                case TelephonyManager.NETWORK_TYPE_EDGE:
                case TelephonyManager.NETWORK_TYPE_GPRS:
                case TelephonyManager.NETWORK_TYPE_CDMA:
                case TelephonyManager.NETWORK_TYPE_1xRTT:
                case TelephonyManager.NETWORK_TYPE_IDEN:
                    network = "2";
                    break;
                case TelephonyManager.NETWORK_TYPE_EHRPD:
                case TelephonyManager.NETWORK_TYPE_EVDO_0:
                case TelephonyManager.NETWORK_TYPE_EVDO_A:
                case TelephonyManager.NETWORK_TYPE_EVDO_B:
                case TelephonyManager.NETWORK_TYPE_HSDPA:
                case TelephonyManager.NETWORK_TYPE_HSPA:
                case TelephonyManager.NETWORK_TYPE_HSPAP:
                case TelephonyManager.NETWORK_TYPE_HSUPA:
                case TelephonyManager.NETWORK_TYPE_UMTS:
                    network = "3";
                    break;
                case TelephonyManager.NETWORK_TYPE_LTE:
                    network = "4";
                    break;
                // Unknown subtypes fall back to the subtype name. Any other name leaves network at
                // its earlier value, "5" or "0".
                default:
                    String type = mobile.getSubtypeName();
                    if (type.equalsIgnoreCase("TD-SCDMA") ||
                            type.equalsIgnoreCase("WCDMA") ||
                            type.equalsIgnoreCase("CDMA2000")) {
                        network = "3";
                    }
            }
        }
        return network;
    }

    /**
     * Returns the Random field of the cached GetRandomNumber response, or null if that response is
     * not cached.
     */
    public String fetchRandomNumber() {
        return queryField("GetRandomNumber", "Random");
    }

    /**
     * Appends one inner list per Row, which is empty for rows without tables. Index i therefore
     * lines up with row i from queryRows on the same action.
     */
    public void queryNestedTables(String action, ArrayList<ArrayList<HashMap<String, String>>> nestedTables) {
        ResponseParser parser = new ResponseParser(action);
        String xml = AppSettings.loadRequestResult(action);
        parser.parseXml(xml);
        parser.fillNestedTables(nestedTables);
    }

    public void queryRows(String action, ArrayList<HashMap<String, String>> rows) {
        ResponseParser parser = new ResponseParser(action);
        String xml = AppSettings.loadRequestResult(action);
        parser.parseXml(xml);
        parser.fillRows(rows);
    }

    /**
     * Reads IsDefaultPWD and QuestionSetted from the saved login result. "1" for the default
     * password opens ForceSetPassword and returns false. Otherwise QuestionSetted "2" opens
     * PwdQuestionSet and any other value opens Main, and the method returns true.
     */
    public boolean routeAfterLogin() {
        String defaultPwd = queryField("AccountLogin", "IsDefaultPWD");
        String questionSetted = queryField("AccountLogin", "QuestionSetted");
        Intent intent;
        if (defaultPwd.equals("1")) {
            intent = new Intent(context, ForceSetPassword.class);
            context.startActivity(intent);
            return false;
        } else {
            if (questionSetted.equals("2")) {
                intent = new Intent(context, PwdQuestionSet.class);
            } else {
                intent = new Intent(context, Main.class);
            }
            context.startActivity(intent);
            return true;
        }
    }

    /**
     * Passes the title and message as the "Title" and "Msg" extras. SuccessActivity below uses the
     * same keys.
     */
    public void startFailedActivity(String title, String msg) {
        Intent intent = new Intent(context, FailedActivity.class);
        intent.putExtra("Title", title);
        intent.putExtra("Msg", msg);
        context.startActivity(intent);
    }

    public void startSuccessActivity(String title, String msg) {
        Intent intent = new Intent(context, SuccessActivity.class);
        intent.putExtra("Title", title);
        intent.putExtra("Msg", msg);
        context.startActivity(intent);
    }

    /**
     * Passes the body unchanged to an HttpRequest for apiName and returns its result.
     */
    public boolean sendRequest(String apiName, String body) {
        logDebug("address = " + apiName);
        HttpRequest request = new HttpRequest(context, apiName);
        return request.request(body);
    }

    /**
     * Runs on the main looper. what holds 1 or -1, arg1 the request type, and obj the listener.
     */
    private static class ResultHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            ActionListener request = (ActionListener) msg.obj;
            int result = msg.what;
            int type = msg.arg1;
            if (result == -1) {
                request.onFailure(type);
            } else {
                request.onSuccess(type);
            }
        }
    }

    /**
     * An inner class, so it reads the enclosing helper's requestId and handler when the request
     * finishes.
     */
    private class CallbackThread extends Thread {
        private ActionListener request;
        private int type;

        CallbackThread(ActionListener request, int type) {
            this.type = type;
            this.request = request;
        }

        @Override
        public void run() {
            super.run();
            // runRequest runs on this worker thread and may block. The listener callbacks happen
            // later on the main thread.
            boolean result = request.runRequest(type);
            if (requestId != -1) {
                Message message = handler.obtainMessage();
                message.obj = request;
                message.arg1 = type;
                // A true result maps to 1, which gives onSuccess; false maps to -1, which gives
                // onFailure.
                message.what = result ? 1 : -1;
                message.sendToTarget();
            }
        }
    }
}
