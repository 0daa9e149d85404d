/*
 * Base for the page-facing bridge: it forwards page calls to the shared BleManager and turns its
 * results into JavaScript calls on the WebView. Connection results (code 1003) are handled here,
 * and command results go to the subclass's onResult. It also holds the byte helpers used to build
 * frames: little-endian packing, a checksum with encryption into a 17-byte frame, and the
 * address-based key the manager applies to the device's seed.
 */
package app.bluetooth;

import android.app.Activity;
import android.bluetooth.BluetoothProfile;
import android.webkit.WebView;

import app.bridge.BridgeApi;
import app.core.ActivityHelper;

import com.lanmenix.smartandroid.linglongjituan.R;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BluetoothBridge implements BridgeApi {
    private WebView webView;
    /**
     * Every bridge shares the one BleManager; constructing a bridge makes it the manager's
     * callback and replaces any earlier one.
     */
    private BleManager manager = BleManager.getInstance();

    private String buildResponse(String code, Object data, String message) {
        try {
            JSONObject response = new JSONObject();
            response.put("code", code);
            response.put("msg", message);
            response.put("data", data);
            return response.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Seventeen bytes with byte 0 set to 1; sendCommand writes it to start each exchange.
     */
    static byte[] newInitFrame() {
        byte[] frame = new byte[17];
        frame[0] = (byte) 1;
        return frame;
    }

    // Expands the 6 address bytes into a 16-byte key with pairwise sums and differences
    static byte[] deriveKey(String mac) {
        // Needs exactly 12 hex digits: fewer than 6 bytes makes the sums below index past the
        // array.
        byte[] macBytes = hexToBytes(mac);
        byte[] key = new byte[16];
        System.arraycopy(macBytes, 0, key, 0, macBytes.length);
        // Sums and differences wrap to a byte: with reversed address bytes 0x10 then 0x20, key[6]
        // = 0x30 and key[11] = (byte)(0x10 - 0x20) = 0xF0.
        key[6] = (byte) (macBytes[0] + macBytes[1]);
        key[7] = (byte) (macBytes[1] + macBytes[2]);
        key[8] = (byte) (macBytes[2] + macBytes[3]);
        key[9] = (byte) (macBytes[3] + macBytes[4]);
        key[10] = (byte) (macBytes[4] + macBytes[5]);
        key[11] = (byte) (macBytes[0] - macBytes[1]);
        key[12] = (byte) (macBytes[1] - macBytes[2]);
        key[13] = (byte) (macBytes[2] - macBytes[3]);
        key[14] = (byte) (macBytes[3] - macBytes[4]);
        key[15] = (byte) (macBytes[4] - macBytes[5]);
        return key;
    }

    // Reads hex pairs from the end of the string, so the bytes come out reversed
    private static byte[] hexToBytes(String hex) {
        byte[] bytes = new byte[(hex.length() / 2)];
        int i = hex.length();
        while (i > 0) {
            // For "A1B2C3" the loop reads C3, B2, A1 in turn, giving {0xC3, 0xB2, 0xA1}; an
            // odd-length string makes substring throw.
            bytes[(hex.length() - i) / 2] = (byte) Integer.parseInt(hex.substring(i - 2, i), 16);
            i -= 2;
        }
        return bytes;
    }

    static void logHex(String message, byte[] payload) {
        StringBuilder builder = new StringBuilder();
        builder.append(message);
        builder.append(" = [");
        for (byte b : payload) {
            // Hex digits carry no leading zero, so 0x05 prints as 5.
            builder.append(Integer.toHexString(b & 0xff));
            builder.append(",");
        }
        builder.deleteCharAt(builder.length() - 1);
        builder.append("]");
        ActivityHelper.logDebug(builder.toString());
    }

    long readLittleEndian(byte[] data, int offset, int length) {
        long value = 0L;
        for (int i = 0; i < length; i++) {
            // Byte i is unsigned and shifted by 8*i, so {0x34, 0x12} with length 2 gives 0x1234.
            value += ((long) (data[i + offset] & 0xff)) << (i * 8);
        }
        return value;
    }

    BluetoothBridge(WebView webView) {
        this.manager.setCallback(this);
        this.webView = webView;
    }

    abstract byte[] buildRequest(int commandCode, byte[] sessionKey);

    public void close() {
        this.manager.close();
    }

    void encryptAndPack(byte[] request, byte[] frame, byte[] sessionKey) {
        // Overwrites byte 15 of the 16-byte request with a checksum of bytes 0-14, encrypts it and
        // copies the ciphertext after the frame's byte 0; if encryption returns null, the frame
        // stays unchanged past its first byte.
        request[15] = (byte) CryptoUtil.checksum(request, request.length - 1);
        logHex("未加密数据", request);
        byte[] encrypted = CryptoUtil.encrypt(request, sessionKey);
        if (encrypted != null) {
            System.arraycopy(encrypted, 0, frame, 1, encrypted.length);
        }
    }

    public String getDeviceId() {
        return this.manager.getDeviceId();
    }

    public void init(Activity activity, String deviceId) {
        // The id must be set first, because attachActivity goes straight into the permission check
        // and the scan.
        this.manager.setDeviceId(deviceId);
        this.manager.attachActivity(activity);
    }

    public boolean isBluetoothEnabled() {
        return this.manager.isBluetoothEnabled();
    }

    public boolean isConnected() {
        return this.manager.getConnectionState() == BluetoothProfile.STATE_CONNECTED;
    }

    void onBluetoothEnabled() {
        callJs("1", "", ActivityHelper.getAppString(R.string.ble_enabled_success), "hintBluetoothCB");
    }

    public void onPermissionResult(int[] results) {
        this.manager.onPermissionResult(results);
    }

    abstract void onResult(int commandCode, boolean success, byte[] data, String message);

    public void requestEnable(Activity activity) {
        this.manager.requestEnable(activity);
    }

    public void callJs(String status, Object data, String message, String method) {
        // The JSON is passed as a literal argument, e.g.
        // javascript:native.sendBleResult({"code":"1",...}); org.json leaves out a null msg or
        // data, and nothing is sent if building failed.
        String response = buildResponse(status, data, message);
        if (response != null) {
            this.webView.loadUrl("javascript:native." + method + "(" + response + ")");
        }
    }

    byte[] toLittleEndian(long value, int length) {
        byte[] result = new byte[length];
        for (int i = 0; i < length; i++) {
            // Keeps only the low length bytes: 0x123456 with length 2 gives {0x56, 0x34}.
            result[i] = (byte) (255 & (value >> (i * 8)));
        }
        return result;
    }

    void startCommand(int commandCode) {
        this.manager.sendCommand(commandCode);
    }

    void dispatchResult(int commandCode, boolean success, byte[] data, String message) {
        // Connection results ignore data and message and report fixed connected or disconnected
        // text through sendBleResult; every other code goes to onResult.
        if (commandCode == 1003) {
            String code;
            String text;
            if (success) {
                code = "1";
                text = ActivityHelper.getAppString(R.string.bluetooth_connected);
            } else {
                code = "2";
                text = ActivityHelper.getAppString(R.string.bluetooth_disconnected);
            }
            callJs(code, "", text, "sendBleResult");
            return;
        }
        onResult(commandCode, success, data, message);
    }
}
