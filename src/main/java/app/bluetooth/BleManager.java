/*
 * Drives one BLE exchange with a device whose address matches a 12-character id: scan, connect,
 * enable notifications, then for each command an init write, a seed reply that yields a session
 * key, an encrypted request and a decrypted reply. attachActivity starts the permission check and
 * the scan. scanTimer ends the scan after 10 s, and connectTimer reports a timeout after 35 s
 * unless the notification descriptor write cancels it first. The GATT callbacks share keyReady,
 * writeDone and pendingPacket, so the request is written only once the seed has arrived and the
 * earlier write has finished. Every outcome goes through notifyResult and resultHandler to the
 * BluetoothBridge callback.
 */
package app.bluetooth;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;

import app.core.ActivityHelper;

import com.lanmenix.smartandroid.linglongjituan.R;

import java.util.UUID;

/**
 * A single instance (see InstanceHolder) is both the scan callback and the GATT callback for every
 * connection it opens, so all events land on the same fields.
 */
public class BleManager extends BluetoothGattCallback implements BluetoothAdapter.LeScanCallback {
    private static final UUID serviceUuid = UUID.fromString("0000ff12-0000-1000-8000-00805f9b34fb");
    private static final UUID writeUuid = UUID.fromString("0000ff01-0000-1000-8000-00805f9b34fb");
    private static final UUID notifyUuid = UUID.fromString("0000ff04-0000-1000-8000-00805f9b34fb");
    /**
     * Descriptor written with ENABLE_NOTIFICATION_VALUE in onServicesDiscovered; its write
     * completion is what marks the connection as ready.
     */
    private static final UUID descriptorUuid = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private BluetoothAdapter adapter;
    private BluetoothBridge callback;
    private Context context;
    private String deviceId;
    private BluetoothGatt gatt;
    private BluetoothManager bluetoothManager;
    private BluetoothDevice device;
    private boolean deviceFound = false;

    private BluetoothGattCharacteristic writeCharacteristic;
    /**
     * Init frame from sendCommand, kept so onDescriptorWrite can write it again after
     * notifications are enabled while a command is still unanswered.
     */
    private byte[] challenge;
    /**
     * Decrypted from the device's seed with the address-derived key; the bridge encrypts the
     * request with it and handleResponse decrypts the reply with it.
     */
    private byte[] sessionKey;

    private BluetoothGattCharacteristic notifyCharacteristic;
    private String macAddress;
    /**
     * Request built from the seed, held until the earlier write completes, because the next
     * characteristic write is issued only from the write-completion path.
     */
    private byte[] pendingPacket;
    private boolean keyReady = false;
    private boolean writeDone = false;
    /**
     * Set by resultHandler once any result is delivered; stops onDescriptorWrite from replaying
     * the init frame for a command that was already answered.
     */
    private boolean responded = false;
    private StateReceiver stateReceiver;
    /**
     * Reconnect attempts left after failed connection-state changes; reset to 5 on a good connect,
     * when the platform reports connecting, or when the attempts run out.
     */
    private int retryCount = 5;
    /**
     * Command being served; 1003 marks connection-level results, which
     * BluetoothBridge.dispatchResult reports as connected or disconnected instead of passing them
     * to onResult.
     */
    private int reqCode;
    @SuppressLint({"HandlerLeak"})
    private Handler resultHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            BleManager.this.resultHandler.removeMessages(1012);
            BleManager.this.responded = true;
            Bundle data = msg.getData();
            byte[] bytes = data.getByteArray("keyData");
            String message = data.getString("keyMsg");
            // Success is only what == 1, so a timeout (1012) reports failure, and the time-out
            // text replaces any message.
            if (msg.what == 1012) {
                message = ActivityHelper.getAppString(R.string.time_out);
            }
            if (BleManager.this.callback != null)
                BleManager.this.callback.dispatchResult(BleManager.this.reqCode, msg.what == 1, bytes, message);
        }
    };
    /**
     * Duration and interval are equal, so only onFinish does work; both timers are created once
     * and restarted on each scan.
     */
    private ScanTimer scanTimer = new ScanTimer(10000, 10000);
    private ConnectTimer connectTimer = new ConnectTimer(35000, 35000);

    /**
     * connectTimer starts here, so its 35 s covers the scan, the connection, service discovery and
     * the descriptor write together.
     */
    private void startScan() {
        ActivityHelper.logDebug("开始扫描");
        this.deviceFound = false;
        adapter.startLeScan(this);
        scanTimer.start();
        connectTimer.start();
    }

    private void stopScan() {
        ActivityHelper.logDebug("stopScan---------------------------");
        scanTimer.cancel();
        if (adapter != null) {
            adapter.stopLeScan(this);
        }
    }

    /**
     * Reuses writeCharacteristic, so onServicesDiscovered must have run on this connection first.
     */
    private void writeData(BluetoothGatt gatt, byte[] payload) {
        writeCharacteristic.setValue(payload);
        gatt.writeCharacteristic(writeCharacteristic);
    }

    /**
     * Below API 23, or with the permission already held, scanning starts at once; otherwise it
     * resumes in onPermissionResult after the request with code 1006.
     */
    private void checkLocationPermission(Activity activity) {
        if (Build.VERSION.SDK_INT >= 23 &&
                activity.checkSelfPermission("android.permission.ACCESS_COARSE_LOCATION") != PackageManager.PERMISSION_GRANTED) {
            activity.requestPermissions(new String[]{"android.permission.ACCESS_COARSE_LOCATION"}, 1006);
        } else {
            scanForDevice();
        }
    }

    /**
     * A connected event for any gatt other than the current one is closed instead of used; every
     * other state leads to connect() on the same gatt object.
     */
    private void handleGattState(BluetoothGatt gatt, int state) {
        if (state == BluetoothProfile.STATE_CONNECTED) {
            if (this.gatt == gatt) {
                gatt.discoverServices();
                retryCount = 5;
            } else {
                gatt.close();
            }
            return;
        }
        ActivityHelper.logDebug("重连中");
        gatt.connect();
    }

    /**
     * Holder idiom: the instance is created on the first getInstance call, and class loading keeps
     * it to one.
     */
    private static final class InstanceHolder {
        @SuppressLint("StaticFieldLeak")
        private static BleManager instance = new BleManager();
    }

    public static BleManager getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * Needs at least 17 bytes: byte 0 must be 137 and bytes 1 to 16 are ciphertext under
     * sessionKey; a null decryption is reported as a data error.
     */
    private void handleResponse(byte[] data) {
        int frameId = data[0] & 0xff;
        if (frameId != 137) {
            notifyResult(false, null, ActivityHelper.getAppString(R.string.data_error));
            return;
        }
        byte[] payload = new byte[16];
        System.arraycopy(data, 1, payload, 0, 16);
        byte[] decrypted = CryptoUtil.decrypt(payload, sessionKey);
        if (decrypted == null) {
            notifyResult(false, null, ActivityHelper.getAppString(R.string.data_error));
        } else {
            BluetoothBridge.logHex("收到数据", decrypted);
            notifyResult(true, decrypted, null);
        }
    }

    private BleManager() {
        this.adapter = BluetoothAdapter.getDefaultAdapter();
    }

    /**
     * Closes the current gatt, then opens a new connection while attempts remain. Starting from 5,
     * five failures in a row open five new connections, and the sixth reports disconnection under
     * reqCode 1003. If the platform still reports connecting, nothing new is opened.
     */
    private void reconnect() {
        close();
        if (this.retryCount > 0) {
            if (getConnectionState() == BluetoothProfile.STATE_CONNECTING) {
                this.retryCount = 5;
                return;
            } else {
                gatt = this.device.connectGatt(context, false, this);
                retryCount--;
                return;
            }
        }
        this.retryCount = 5;
        this.reqCode = 1003;
        notifyResult(false, null, ActivityHelper.getAppString(R.string.bluetooth_disconnected));
    }

    /**
     * Called from both the seed arrival and the write completion, so whichever comes second does
     * the write; clearing the flags afterwards sends each request at most once.
     */
    private void sendPendingIfReady() {
        if (keyReady && writeDone && pendingPacket != null) {
            writeData(gatt, pendingPacket);
            writeDone = false;
            keyReady = false;
            pendingPacket = null;
        }
    }

    private class ConnectTimer extends CountDownTimer {
        private ConnectTimer(long millis, long interval) {
            super(millis, interval);
        }

        @Override
        public void onTick(long l) {
        }

        @Override
        public void onFinish() {
            // Timeout for the whole connect sequence; cancelled in onDescriptorWrite and close, so
            // it fires only if notifications never got enabled.
            BleManager.this.notifyResult(false, null, ActivityHelper.getAppString(R.string.time_out));
            BleManager.this.close();
        }
    }

    /**
     * Results are posted instead of delivered directly, so GATT callbacks on binder threads reach
     * the bridge on resultHandler's thread.
     */
    private void notifyResult(boolean success, byte[] data, String message) {
        Message msg = this.resultHandler.obtainMessage();
        msg.what = success ? 1 : 2;
        Bundle bundle = new Bundle();
        bundle.putByteArray("keyData", data);
        bundle.putString("keyMsg", message);
        msg.setData(bundle);
        msg.sendToTarget();
    }

    private class ScanTimer extends CountDownTimer {
        private ScanTimer(long millis, long interval) {
            super(millis, interval);
        }

        @Override
        public void onTick(long l) {
        }

        @Override
        public void onFinish() {
            BleManager.this.stopScan();
            if (!BleManager.this.deviceFound) {
                BleManager.this.notifyResult(false, null, ActivityHelper.getAppString(R.string.no_device_scanned));
                BleManager.this.close();
            }
        }
    }

    private void scanForDevice() {

        // Only a 12-character id is accepted, the length of an address without colons that
        // onLeScan compares against.
        if (this.deviceId != null && this.deviceId.length() == 12) {
            startScan();
        } else {
            this.reqCode = 1003;
            notifyResult(false, null, ActivityHelper.getAppString(R.string.bluetooth_id_error));
        }
    }

    private class StateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null) return;
            if (action.equals("android.bluetooth.adapter.action.STATE_CHANGED")) {
                int state = intent.getIntExtra("android.bluetooth.adapter.extra.STATE", BluetoothAdapter.STATE_OFF);
                if (state == BluetoothAdapter.STATE_ON
                        && BleManager.this.callback != null && this == BleManager.this.stateReceiver) {
                    BleManager.this.callback.onBluetoothEnabled();
                }
                if (state != BluetoothAdapter.STATE_TURNING_ON) {  // 正在打开时等到打开完成
                    context.unregisterReceiver(this);
                }
            }
        }
    }

    /**
     * Clearing the flags keeps a half-finished seed exchange from being sent on a later
     * connection. The gatt field keeps its reference after closing, so getConnectionState still
     * asks the platform about the device.
     */
    void close() {
        ActivityHelper.logDebug("close mGatt------------------");
        writeDone = false;
        keyReady = false;
        stopScan();
        connectTimer.cancel();
        if (gatt != null) {
            if (notifyCharacteristic != null) {
                gatt.setCharacteristicNotification(notifyCharacteristic, false);
            }
            gatt.close();
        }
    }

    /**
     * The application context is kept for connectGatt, so the singleton holds no activity. Setting
     * reqCode to 1003 makes the descriptor-write completion report a connection result.
     */
    void attachActivity(Activity activity) {
        if (this.bluetoothManager == null) {
            this.bluetoothManager = (BluetoothManager) activity.getSystemService(
                    Context.BLUETOOTH_SERVICE);
        }
        this.responded = false;
        this.reqCode = 1003;
        this.context = activity.getApplicationContext();
        checkLocationPermission(activity);
    }

    public String getDeviceId() {
        return deviceId;
    }

    /**
     * Asks the system BluetoothManager instead of tracking state; before a device is found and a
     * connection opened, it reports disconnected. Relies on attachActivity having set
     * bluetoothManager.
     */
    int getConnectionState() {
        if (this.gatt != null && this.device != null) {
            return this.bluetoothManager.getConnectionState(this.device, BluetoothProfile.GATT);
        }
        return BluetoothProfile.STATE_DISCONNECTED;
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        super.onCharacteristicChanged(gatt, characteristic);
        byte[] data = characteristic.getValue();

        if ((data[0] & 0xff) == 129) { // 0x81
            // Seed frame: bytes 1 to 16 are decrypted with the key derived from the matched
            // address, and the result becomes the session key the bridge uses to build the pending
            // request.
            ActivityHelper.logDebug("收到随机数");
            byte[] seedPayload = new byte[16];
            System.arraycopy(data, 1, seedPayload, 0, 16);
            byte[] derivedKey = BluetoothBridge.deriveKey(this.macAddress);
            this.sessionKey = CryptoUtil.decrypt(seedPayload, derivedKey);
            pendingPacket = callback.buildRequest(reqCode, sessionKey);
            keyReady = true;
            sendPendingIfReady();
        } else {
            handleResponse(data);
        }
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        super.onCharacteristicWrite(gatt, characteristic, status);
        ActivityHelper.logDebug("数据发送成功");
        this.writeDone = true;
        sendPendingIfReady();
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        super.onConnectionStateChange(gatt, status, newState);
        ActivityHelper.logDebug("onConnectionStateChange = " + status);
        // Any status other than GATT_SUCCESS goes to reconnect, whatever newState is.
        if (status == BluetoothGatt.GATT_SUCCESS) {
            handleGattState(gatt, newState);
        } else {
            reconnect();
        }
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        super.onDescriptorWrite(gatt, descriptor, status);
        ActivityHelper.logDebug("写特征成功, reqCode = " + reqCode);
        connectTimer.cancel();
        if (reqCode == 1003) {
            notifyResult(true, null, null);
        } else if (!responded) {
            writeData(gatt, this.challenge);
        }
    }

    @Override
    public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
        String addr = device.getAddress();
        if (deviceId == null) {
            stopScan();
            return;
        }
        addr = addr.replace(":", "");
        String id = addr.substring(1, 12);
        ActivityHelper.logDebug("id = " + id);

        if (id.equalsIgnoreCase(deviceId.substring(1, 12))) {
            stopScan();
            // Keeps the colon-free form, which deriveKey parses as 6 hex bytes.
            macAddress = addr;
            this.device = device;
            this.deviceFound = true;
            ActivityHelper.logDebug("开始连接");
            gatt = device.connectGatt(context, false, this);
        }
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        super.onServicesDiscovered(gatt, status);
        BluetoothGattService service = gatt.getService(serviceUuid);
        writeCharacteristic = service.getCharacteristic(writeUuid);
        notifyCharacteristic = service.getCharacteristic(notifyUuid);
        BluetoothGattDescriptor descriptor = this.notifyCharacteristic.getDescriptor(descriptorUuid);
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        gatt.setCharacteristicNotification(this.notifyCharacteristic, true);
        gatt.writeDescriptor(descriptor);
    }

    boolean isBluetoothEnabled() {
        return this.adapter != null && this.adapter.isEnabled();
    }

    void onPermissionResult(int[] grantResults) {
        // Only the first grant is checked, matching the single permission requested in
        // checkLocationPermission.
        if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            scanForDevice();
        } else {
            notifyResult(false, null, context.getString(R.string.ble_permission_prompt));
        }
    }

    /**
     * The receiver is registered before the enable dialog opens so the STATE_ON broadcast isn't
     * missed; keeping it in stateReceiver lets an older receiver see that it is stale.
     */
    void requestEnable(Activity activity) {
        this.stateReceiver = new StateReceiver();
        IntentFilter filter = new IntentFilter("android.bluetooth.adapter.action.STATE_CHANGED");
        activity.registerReceiver(this.stateReceiver, filter);
        this.responded = false;
        activity.startActivityForResult(new Intent("android.bluetooth.adapter.action.REQUEST_ENABLE"), 2);
    }

    /**
     * Resets the exchange flags and, when connected, arms the 15 s timeout and writes a fresh init
     * frame; the seed reply drives the rest. When neither connected nor connecting, failure is
     * reported as a connection result (1003). While connecting, nothing is reported.
     */
    void sendCommand(int commandCode) {
        this.responded = false;
        this.writeDone = false;
        this.keyReady = false;
        this.reqCode = commandCode;
        if (gatt == null || device == null || getConnectionState() != BluetoothProfile.STATE_CONNECTED) {
            if (getConnectionState() != BluetoothProfile.STATE_CONNECTING) {
                this.reqCode = 1003;
                notifyResult(false, null, null);
            }
            return;
        }
        resultHandler.sendEmptyMessageDelayed(1012, 15000L);
        this.challenge = BluetoothBridge.newInitFrame();
        writeData(gatt, this.challenge);
    }

    void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    void setCallback(BluetoothBridge callback) {
        this.callback = callback;
    }
}
