/*
 * Builds encrypted commands for a water valve, sends them through the inherited Bluetooth bridge,
 * and reports the device's replies to the page in the WebView. startValve and queryDeviceStatus
 * copy their parameters into fields, then call startCommand with a command code: 1002 opens or
 * closes the valve, and 1001 queries status. buildRequest reads those fields to build the 17-byte
 * command for a given code. onResult routes each reply to a handler, which packs a JSONObject and
 * passes it to callJs under sendWaterResult, sendDeviceStatus or sendValveClose. The fields are
 * shared, so each new start overwrites the values the next command is built from.
 */
package app.bluetooth;

import android.webkit.WebView;

import app.core.ActivityHelper;

import com.lanmenix.smartandroid.linglongjituan.R;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ValveHandler extends BluetoothBridge {
    /**
     * Request parameters are kept as text between the start methods and buildRequest. Each is
     * parsed only when the command is built, so a null or non-numeric value throws
     * NumberFormatException at that point.
     */
    private String cardCode;
    private String accNum;
    private String walletNum;
    private String money;
    private String idNo;
    /**
     * The value "1" selects the open path in handleValveResponse and the open-failure message in
     * onResult; any other value is treated as a close. The value is also sent as byte 13 of the
     * command.
     */
    private String type;
    private String closeTime;

    public ValveHandler(WebView webView) {
        super(webView);
    }

    /**
     * Reads the status from byte 1. For a close, it also reads the settled amount in cents from
     * the 3-byte field at bytes 2–4 and passes both to reportCloseResult.
     */
    private void handleValveResponse(byte[] data) {
        int status = data[1] & 0xFF;
        JSONObject jsonParam = new JSONObject();
        try {
            jsonParam.put("Status", status);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (type.equals("1")) {
            callJs("1", jsonParam, ActivityHelper.getAppString(R.string.open_valve_success), "sendWaterResult");
        } else {
            reportCloseResult(readLittleEndian(data, 2, 3), status);
        }
    }

    /**
     * Fills a 16-byte plaintext: byte 0 is opcode 0xF1, bytes 1–3 the card code, 4–7 the account,
     * 8 the wallet, 9–11 the amount, 12 the ID number, 13 the type and 14 the close time; byte 15
     * stays zero. Single-byte fields keep only the low 8 bits, so 300 becomes 44. The plaintext
     * goes to encryptAndPack together with the 17-byte result, whose first byte is preset to 9.
     */
    private byte[] buildOpenCommand(byte[] deviceKey, String cardCode, String accNum, String walletNum, String money, String idNo, String type, String closeTime) {
        byte[] command = new byte[17];
        command[0] = 9;
        byte[] commandContent = new byte[16];
        commandContent[0] = -15; // 0xF1
        byte[] cardPart = toLittleEndian(Long.parseLong(cardCode), 3);
        System.arraycopy(cardPart, 0, commandContent, 1, cardPart.length);
        int offset = 1 + cardPart.length;

        byte[] accPart = toLittleEndian(Long.parseLong(accNum), 4);
        System.arraycopy(accPart, 0, commandContent, offset, accPart.length);
        offset += accPart.length;

        commandContent[offset] = (byte) Integer.parseInt(walletNum);
        offset++;

        // amount is sent in cents
        byte[] moneyPart = toLittleEndian(Integer.parseInt(money) * 100, 3);
        // For example, Money "12" becomes 1200, written as three bytes starting at offset 9.
        System.arraycopy(moneyPart, 0, commandContent, offset, moneyPart.length);
        offset += moneyPart.length;

        commandContent[offset] = (byte) Integer.parseInt(idNo);
        commandContent[offset + 1] = (byte) Integer.parseInt(type);
        commandContent[offset + 2] = (byte) Integer.parseInt(closeTime);
        encryptAndPack(commandContent, command, deviceKey);
        return command;
    }

    /**
     * Converts cents to a float, so 1250 becomes 12.5, and sends it as the text "12.5" next to the
     * status.
     */
    private void reportCloseResult(long cents, int status) {
        float amount = cents / 100.0F;
        JSONObject jsonParam = new JSONObject();
        try {
            jsonParam.put("Money", amount + "");
            jsonParam.put("Status", status);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        callJs("1", jsonParam, ActivityHelper.getAppString(R.string.close_valve_success), "sendWaterResult");
    }

    /**
     * Only the 0xF2 opcode is set; the other 15 plaintext bytes stay zero.
     */
    private byte[] buildCancelCommand(byte[] deviceKey) {
        byte[] command = new byte[17];
        command[0] = 9;
        byte[] commandContent = new byte[16];
        commandContent[0] = -14; // 0xF2
        encryptAndPack(commandContent, command, deviceKey);
        return command;
    }

    /**
     * Reads the amount in cents from bytes 7–9 and the status from byte 10, so the reply must be
     * at least 11 bytes long. The result goes to sendValveClose rather than sendWaterResult.
     */
    private void handleValveClosed(byte[] data) {
        int status = data[10] & 0xFF;
        long cents = readLittleEndian(data, 7, 3);
        JSONObject jsonParam = new JSONObject();
        float amount = cents / 100.0F;
        try {
            jsonParam.put("Money", amount + "");
            jsonParam.put("Status", status);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        callJs("1", jsonParam, ActivityHelper.getAppString(R.string.valve_closed), "sendValveClose");
    }

    /**
     * Opcode 0xF0 is followed by the account number in bytes 1–4; bytes 5–15 stay zero.
     */
    private byte[] buildBalanceCommand(byte[] deviceKey, String accNum) {
        byte[] command = new byte[17];
        command[0] = 9;
        byte[] commandContent = new byte[16];
        commandContent[0] = -16; // 0xF0
        byte[] accPart = toLittleEndian(Long.parseLong(accNum), 4);
        System.arraycopy(accPart, 0, commandContent, 1, accPart.length);
        encryptAndPack(commandContent, command, deviceKey);
        return command;
    }

    /**
     * Reads the wallet number from byte 2 and the status from byte 5; the 0xFF mask keeps both in
     * the range 0–255.
     */
    private void handleDeviceStatus(byte[] data) {
        int walletNum = data[2] & 0xFF;
        int status = data[5] & 0xFF;
        JSONObject jsonParam = new JSONObject();
        try {
            jsonParam.put("Status", status);
            jsonParam.put("WalletNum", walletNum);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        callJs("1", jsonParam, ActivityHelper.getAppString(R.string.check_status_success), "sendDeviceStatus");
    }

    @Override
    public void startValve(HashMap<String, String> params) {
        cardCode = params.get("CardCode");
        accNum = params.get("AccNum");
        walletNum = params.get("WalletNum");
        money = params.get("Money");
        idNo = params.get("IDNo");
        type = params.get("Type");
        closeTime = params.get("CloseTime");
        startCommand(1002);
    }

    @Override
    public void fetchTransactionFlow(HashMap<String, String> params) {
    }

    /**
     * Only AccNum is needed for the status request; the other fields keep whatever an earlier
     * startValve stored.
     */
    @Override
    public void queryDeviceStatus(HashMap<String, String> params) {
        accNum = params.get("AccNum");
        startCommand(1001);
    }

    /**
     * Returns null for any code other than 1001, 1002 and 1004.
     */
    @Override
    byte[] buildRequest(int commandType, byte[] deviceKey) {
        switch (commandType) {
            case 1001:
                return buildBalanceCommand(deviceKey, accNum);
            case 1002:
                return buildOpenCommand(deviceKey, cardCode, accNum, walletNum, money, idNo, type, closeTime);
            case 1004:
                return buildCancelCommand(deviceKey);
            default:
                return null;
        }
    }

    /**
     * A successful reply whose first byte is 0xF2 is handled as a valve-closed report before the
     * request code is checked, whatever request produced it.
     */
    @Override
    void onResult(int responseType, boolean isSuccess, byte[] data, String errorMsg) {
        if (isSuccess) {
            // 0xF2: the device reports that the valve has closed
            if ((data[0] & 0xFF) == 242) {
                handleValveClosed(data);
                return;
            }
            // Otherwise the reply is routed by the code of the request; any other code is ignored.
            switch (responseType) {
                case 1001:
                    handleDeviceStatus(data);
                    return;
                case 1002:
                    handleValveResponse(data);
                    return;
                default:
                    return;
            }
        }
        // On failure, a status query reports through sendDeviceStatus. Every other code reports
        // through sendWaterResult, with an open or close message chosen by type and errorMsg
        // appended after a colon.
        if (responseType == 1001) {
            callJs("2", "", ActivityHelper.getAppString(R.string.check_status_failed) + ": " + errorMsg, "sendDeviceStatus");
            return;
        }
        callJs("2", "", ActivityHelper.getAppString(type.equals("1") ? R.string.open_valve_failed : R.string.close_valve_failed) + ": " + errorMsg, "sendWaterResult");
    }
}
