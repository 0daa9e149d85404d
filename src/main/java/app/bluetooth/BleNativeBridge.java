/*
 * Turns web-page requests into device commands and device replies into JavaScript callbacks.
 * startValve, queryDeviceStatus and fetchTransactionFlow store their string parameters and start
 * commands 1002, 1001 and 1004. Once the manager holds a session key it calls buildRequest, which
 * packs the stored fields into a 16-byte block that encryptAndPack encrypts into a 17-byte frame.
 * onResult parses the decrypted 16-byte reply by its first byte or by the command code and calls
 * the page.
 */
package app.bluetooth;

import android.util.Base64;
import android.webkit.WebView;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class BleNativeBridge extends BluetoothBridge {
    private String cardCode;
    private String accNum;
    private String walletNum;
    private String idNo;
    private String payType;
    private String sumCount;
    private int pendingCount = 0;
    /**
     * Four chunks of up to 13 bytes fill 49 bytes: chunks 1 to 3 take 13 each and chunk 4 takes
     * the remaining 10.
     */
    private byte[] transactionFlow = new byte[49];

    private void appendFlowChunk(byte[] data) {
        this.pendingCount++;
        // Byte 1 is the 1-based chunk index: chunk 2 lands at offset 13, and chunk 4 at 39 with
        // length min(13, 10) = 10. The count rises for every chunk, even a repeated index, so any
        // four replies complete the record.
        int offset = ((data[1] & 0xff) - 1) * 13;
        int length = Math.min(13, this.transactionFlow.length - offset);
        System.arraycopy(data, 2, this.transactionFlow, offset, length);
    }

    /**
     * Layout: byte 0 is the command -31, bytes 1-3 the card code, 4-7 the account, 8 the wallet, 9
     * IDNo, 10 the type and 11-13 the count, multi-byte values little-endian; byte 15 gets the
     * checksum in encryptAndPack. A missing or non-numeric field throws NumberFormatException, and
     * wider values are cut to their low bytes.
     */
    private byte[] buildWaterRequest(byte[] sessionKey) {
        int idNoPos;
        int pos;
        byte[] frame = new byte[17];
        frame[0] = (byte) 9;
        byte[] request = new byte[16];
        request[0] = (byte) -31;
        byte[] cardBytes = toLittleEndian(Long.parseLong(this.cardCode), 3);
        System.arraycopy(cardBytes, 0, request, 1, cardBytes.length);
        int accPos = 1 + cardBytes.length;
        byte[] accBytes = toLittleEndian(Long.parseLong(this.accNum), 4);
        System.arraycopy(accBytes, 0, request, accPos, accBytes.length);
        pos = accPos + accBytes.length;
        idNoPos = pos + 1;
        request[pos] = (byte) Integer.parseInt(this.walletNum);
        pos = idNoPos + 1;
        request[idNoPos] = (byte) Integer.parseInt(this.idNo);
        request[pos] = (byte) Integer.parseInt(this.payType);
        byte[] countBytes = toLittleEndian(Integer.parseInt(this.sumCount), 3);
        System.arraycopy(countBytes, 0, request, pos + 1, countBytes.length);
        encryptAndPack(request, frame, sessionKey);
        return frame;
    }

    /**
     * Mirrors the water request layout: card code in bytes 1-3, account 4-7, wallet 8, IDNo 9, and
     * a 4-byte amount in hundredths at 10-13, so 1234 becomes 12.34.
     */
    private JSONObject parseCardInfo(byte[] data) throws JSONException {
        JSONObject result = new JSONObject();
        long cardCode = readLittleEndian(data, 1, 3);
        long accNum = readLittleEndian(data, 4, 4);
        int walletNum = data[8] & 0xff;
        int idNo = data[9] & 0xff;
        float money = readLittleEndian(data, 10, 4);
        result.put("CardCode", cardCode);
        result.put("AccNum", accNum);
        result.put("WalletNum", walletNum);
        result.put("Money", money / 100.0f);
        result.put("IDNo", idNo);
        return result;
    }

    /**
     * Status comes from byte 1 and the amount in hundredths from bytes 2-5, sent as a string.
     */
    private JSONObject parseWaterResult(byte[] data) throws JSONException {
        JSONObject result = new JSONObject();
        result.put("Status", data[1] & 0xff);
        result.put("Money", "" + (readLittleEndian(data, 2, 4) / 100.0f));
        return result;
    }

    private JSONObject parseHistoryStatus(byte[] data) throws JSONException {
        JSONObject result = new JSONObject();
        result.put("Status", "" + (data[1] & 0xff));
        result.put("IsHistory", "" + (data[2] & 0xff));
        return result;
    }

    /**
     * Command -30 with no parameters; buildRequest uses it for command 1004, whose replies are the
     * flow chunks.
     */
    private byte[] buildCloseValveRequest(byte[] sessionKey) {
        byte[] frame = new byte[17];
        frame[0] = (byte) 9;
        byte[] request = new byte[16];
        request[0] = (byte) -30;
        request[15] = (byte) CryptoUtil.checksum(request, 15);
        encryptAndPack(request, frame, sessionKey);
        return frame;
    }

    /**
     * Command -29 followed by the account as 4 little-endian bytes.
     */
    private byte[] buildStatusRequest(byte[] sessionKey) {
        byte[] frame = new byte[17];
        frame[0] = (byte) 9;
        byte[] request = new byte[16];
        request[0] = (byte) -29;
        byte[] accBytes = toLittleEndian(Long.parseLong(this.accNum), 4);
        System.arraycopy(accBytes, 0, request, 1, accBytes.length);
        encryptAndPack(request, frame, sessionKey);
        return frame;
    }

    private JSONObject buildFlowResult() throws JSONException {
        JSONObject result = new JSONObject();
        // Base64 of all 49 bytes; a chunk that never arrived leaves its range as zeros.
        result.put("transcationFlowStr", Base64.encodeToString(this.transactionFlow, Base64.DEFAULT));
        return result;
    }

    public BleNativeBridge(WebView webView) {
        super(webView);
    }

    @Override
    public void startValve(HashMap<String, String> request) {
        this.cardCode = request.get("CardCode");
        this.accNum = request.get("AccNum");
        this.walletNum = request.get("WalletNum");
        this.idNo = request.get("IDNo");
        this.payType = request.get("Type");
        this.sumCount = request.get("sumCountDb");
        startCommand(1002);
    }

    @Override
    public void queryDeviceStatus(HashMap<String, String> request) {
        this.accNum = request.get("AccNum");
        startCommand(1001);
    }

    @Override
    public void fetchTransactionFlow(HashMap<String, String> request) {
        // each read starts a new record: chunks of an earlier, failed read don't count
        this.pendingCount = 0;
        this.transactionFlow = new byte[49];
        startCommand(1004);
    }

    @Override
    byte[] buildRequest(int commandCode, byte[] sessionKey) {
        if (commandCode == 1001) {
            return buildStatusRequest(sessionKey);
        }
        if (commandCode == 1002) {
            return buildWaterRequest(sessionKey);
        }
        if (commandCode != 1004) {
            return null;
        }
        return buildCloseValveRequest(sessionKey);
    }

    @Override
    void onResult(int commandCode, boolean success, byte[] data, String message) {
        JSONObject result = null;
        String callback = "TranscationFlowCallback";
        try {
            if (data != null && (data[0] & 255) == 228) {
                callback = null;
                result = parseCardInfo(data);
                callJs("1", result, "关阀成功", "sendValveClose");
                return;
            }
            switch (commandCode) {
                case 1001:
                    callback = "sendDeviceStatus";
                    if (success) {
                        // a reply that fails to parse is still reported, without data
                        try {
                            result = parseHistoryStatus(data);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                case 1002:
                    callback = "sendWaterResult";
                    if (success) {
                        try {
                            result = parseWaterResult(data);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                case 1004:
                    if (!success) break;
                    appendFlowChunk(data);
                    // Only the fourth chunk produces a callback; the count resets so the next
                    // record starts from zero.
                    if (pendingCount == 4) {
                        result = buildFlowResult();
                        pendingCount = 0;
                    } else {
                        callback = null;
                    }
                    break;
                default:
                    callback = null;
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
            callback = null;
        }
        if (callback != null) {
            callJs(success ? "1" : "2", result, message, callback);
        }
    }
}
