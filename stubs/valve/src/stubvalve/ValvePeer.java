/*
 * 热水控制器的替身: a stand-in for the hot-water valve device that the app opens over Bluetooth LE, for tests here
 * (no radio is available: the device talks to the app through Robolectric's Bluetooth shadows).
 *
 * The device advertises (the app's LE scan sees it), accepts the app's GATT connection, offers service ff12 with
 * the write characteristic ff01 and the notify characteristic ff04 (descriptor 2902), and answers the app's
 * 17-byte frames [frame id][16-byte block]:
 *   app 01 00..      -> device 81 E(S, K)    S: a new session key for this command, K: the key of the device's address
 *   app 09 E(P, S)   -> device 89 E(R, S)    P: the command, P[15] its checksum; R: the reply (several for E2)
 * E and its inverse are app.bluetooth.CryptoUtil.encrypt / decrypt, the checksum is CryptoUtil.checksum.
 * Two device types, as the app's WalletPresenter names them:
 *   NATIVE (100001, the app's BleNativeBridge): E3 status, E1 start the water, E2 stop it and read the 49-byte record.
 *   VALVE  (100002, the app's ValveHandler):    F0 status, F1 open (Type 1) or close the valve.
 * The page names the device by its address without ':' (BleID). The water costs centsPerSecond while it runs (by
 * the main looper's clock), never more than the credit the open command gave. The NATIVE record (49 bytes, little-
 * endian): card code 3, account 4, wallet 1, IDNo 1, type 1, credit 3, cents spent 4, seconds 4, zeros.
 * A device with answering = false stays connected but answers no frame; garbledChunk = n (1-4): the NATIVE record's
 * chunk n reaches the phone garbled (its frame id lost on the way).
 *
 * Use: ValvePeer v = new ValvePeer("11:22:33:44:55:66", ValvePeer.NATIVE); v.switchOn(activity);
 * then let the main looper run (the device's advertising and answers travel through it).
 */
package stubvalve;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import app.bluetooth.CryptoUtil;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * Plays the peripheral inside Robolectric's Bluetooth shadows. It intercepts the phone's GATT
 * connection to its address, puts its own callback in front of the app's, and posts every
 * connection, acknowledgement and notification to the main looper. Frames written by the app reach
 * receive, which answers key requests and checksum-verified commands through send. open and close
 * keep one transaction's state between commands, and a NATIVE stop always returns four record
 * chunks, all zeros if nothing was recorded. Unlike a radio link, every connection succeeds and
 * this side never disconnects.
 */
public class ValvePeer {
    public static final int NATIVE = 100001;
    public static final int VALVE = 100002;

    static final UUID SERVICE = UUID.fromString("0000ff12-0000-1000-8000-00805f9b34fb");
    static final UUID WRITE = UUID.fromString("0000ff01-0000-1000-8000-00805f9b34fb");
    static final UUID NOTIFY = UUID.fromString("0000ff04-0000-1000-8000-00805f9b34fb");
    static final UUID CCC = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    static final long ADVERTISING_MS = 100;

    /** false: connected, but no frame is answered. */
    public boolean answering = true;
    /** What the water costs while it runs. */
    public int centsPerSecond = 1;
    /** NATIVE: the record chunk (1-4) that reaches the phone garbled; 0: none. */
    public int garbledChunk = 0;

    // 当前(或上一次)用水: 打开命令带来的数据
    private long cardCode;
    private long accNum;
    private int walletNum;
    private int idNo;
    private long credit;        // 可用的金额 (分)
    private int status;         // 0 关, 1 出水

    private final int type;
    private final String address;
    private final BluetoothDevice device;
    private final BluetoothGattService service;
    private final BluetoothGattCharacteristic notify;
    private final Handler air = new Handler(Looper.getMainLooper());   // 空中的报文都经主线程送达
    private final SecureRandom random = new SecureRandom();
    private BluetoothManager phone;
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private boolean advertising;
    private byte[] session;
    private long openedAt;
    private int usageType;
    private byte[] record;      // NATIVE: 上一次用水的交易记录

    public ValvePeer(String address, int type) {
        this.address = address;
        this.type = type;
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(WRITE, BluetoothGattCharacteristic.PROPERTY_WRITE,
                BluetoothGattCharacteristic.PERMISSION_WRITE));
        notify = new BluetoothGattCharacteristic(NOTIFY, BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_READ);
        notify.addDescriptor(new BluetoothGattDescriptor(CCC,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(notify);
        shadowOf(device).setGattConnectionInterceptor(this::accept);
    }

    /** Switches the device on near the phone (the context the app runs in): it advertises until connected. */
    public void switchOn(Context phoneContext) {
        phone = (BluetoothManager) phoneContext.getSystemService(Context.BLUETOOTH_SERVICE);
        advertising = true;
        air.post(advertise);
    }

    private final Runnable advertise = new Runnable() {
        @Override
        public void run() {
            if (!advertising) {
                return;
            }
            for (BluetoothAdapter.LeScanCallback scan : new ArrayList<>(shadowOf(phone.getAdapter()).getLeScanCallbacks())) {
                // Every advertisement reports a fixed RSSI of -60 and a 31-byte scan record of
                // zeros with no advertising data, whereas a real advertisement carries its
                // measured signal strength and its own data.
                scan.onLeScan(device, -60, new byte[31]);
            }
            air.postDelayed(this, ADVERTISING_MS);
        }
    };

    // 手机发起 GATT 连接
    private void accept(BluetoothGatt connection) {
        gatt = connection;
        app = shadowOf(gatt).getGattCallback();
        shadowOf(gatt).setGattCallback(link);
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(gatt).allowCharacteristicNotification(notify);
        air.post(() -> {
            advertising = false;
            shadowOf(phone).addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, device);
            shadowOf(gatt).notifyConnection(address);
        });
    }

    // 手机一侧的回调经这里送达: 写入的帧由设备收下
    private final BluetoothGattCallback link = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            app.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            air.post(() -> app.onDescriptorWrite(g, descriptor, status));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            // The frame is taken from whichever characteristic the app wrote, with no check that
            // it is the write characteristic ff01. It is copied now because the posted task runs
            // later, after the characteristic's value may have changed.
            byte[] frame = characteristic.getValue().clone();
            air.post(() -> {
                app.onCharacteristicWrite(g, characteristic, status);
                receive(frame);
            });
        }
    };

    private void receive(byte[] frame) {
        if (!answering || frame.length != 17) {
            return;
        }
        byte[] block = Arrays.copyOfRange(frame, 1, 17);
        if (frame[0] == 0x01) {
            session = new byte[16];
            random.nextBytes(session);
            send(0x81, CryptoUtil.encrypt(session, addressKey()));
        } else if (frame[0] == 0x09 && session != null) {
            byte[] command = CryptoUtil.decrypt(block, session);
            if (command == null || (command[15] & 0xff) != CryptoUtil.checksum(command, 15)) {
                return;
            }
            for (byte[] reply : type == NATIVE ? nativeCommand(command) : valveCommand(command)) {
                boolean garbled = (reply[0] & 0xff) == 0xE2 && reply[1] == garbledChunk;
                send(garbled ? 0x00 : 0x89, CryptoUtil.encrypt(reply, session));
            }
        }
    }

    private void send(int frameId, byte[] block) {
        byte[] frame = new byte[17];
        frame[0] = (byte) frameId;
        System.arraycopy(block, 0, frame, 1, 16);
        air.post(() -> {
            notify.setValue(frame);
            app.onCharacteristicChanged(gatt, notify, frame);
        });
    }

    private List<byte[]> nativeCommand(byte[] p) {
        List<byte[]> replies = new ArrayList<>();
        byte[] r = new byte[16];
        r[0] = p[0];
        switch (p[0] & 0xff) {
            case 0xE3:      // 状态, 是否存有交易记录
                r[1] = (byte) status;
                r[2] = (byte) (record == null ? 0 : 1);
                replies.add(r);
                break;
            case 0xE1:      // 开始用水: 卡号3 账号4 钱包 身份 类型 金额3
                open(p, 1, 4, 8, 9, 10, get(p, 11, 3));
                r[1] = (byte) status;
                put(r, 2, 4, credit);
                replies.add(r);
                break;
            case 0xE2:      // 停止用水, 读回交易记录 (4 段, 每段 13 字节)
                if (status == 1) {
                    close();
                }
                byte[] flow = record == null ? new byte[49] : record;
                for (int i = 0; i < 4; i++) {
                    byte[] chunk = new byte[16];
                    chunk[0] = p[0];
                    chunk[1] = (byte) (i + 1);
                    System.arraycopy(flow, i * 13, chunk, 2, Math.min(13, 49 - i * 13));
                    replies.add(chunk);
                }
                break;
            default:
                break;
        }
        return replies;
    }

    private List<byte[]> valveCommand(byte[] p) {
        byte[] r = new byte[16];
        r[0] = p[0];
        switch (p[0] & 0xff) {
            case 0xF0:      // 状态与钱包
                r[2] = (byte) walletNum;
                r[5] = (byte) status;
                break;
            case 0xF1:      // 卡号3 账号4 钱包 金额3 身份 类型(1 开阀) 关阀时间
                if (p[13] == 1) {
                    open(p, 1, 4, 8, 12, 13, get(p, 9, 3));
                    r[1] = (byte) status;
                } else {
                    long spent = status == 1 ? close() : 0;
                    r[1] = (byte) status;
                    put(r, 2, 3, spent);
                }
                break;
            default:
                break;
        }
        return List.of(r);
    }

    private void open(byte[] p, int card, int acc, int wallet, int id, int kind, long money) {
        cardCode = get(p, card, 3);
        accNum = get(p, acc, 4);
        walletNum = p[wallet] & 0xff;
        idNo = p[id] & 0xff;
        usageType = p[kind] & 0xff;
        credit = money;
        status = 1;
        openedAt = SystemClock.uptimeMillis();
    }

    // 关水, 返回花费 (分); NATIVE 记下交易记录: 卡号3 账号4 钱包 身份 类型 可用金额3 花费4 用水秒数4
    private long close() {
        long seconds = (SystemClock.uptimeMillis() - openedAt) / 1000;
        long spent = Math.min(seconds * centsPerSecond, credit);
        status = 0;
        record = new byte[49];
        put(record, 0, 3, cardCode);
        put(record, 3, 4, accNum);
        record[7] = (byte) walletNum;
        record[8] = (byte) idNo;
        record[9] = (byte) usageType;
        put(record, 10, 3, credit);
        put(record, 13, 4, spent);
        put(record, 17, 4, seconds);
        return spent;
    }

    /** The key of this device's address: its 6 bytes last to first, their pairwise sums and differences. */
    private byte[] addressKey() {
        String[] parts = address.split(":");
        byte[] m = new byte[6];
        for (int i = 0; i < 6; i++) {
            m[i] = (byte) Integer.parseInt(parts[5 - i], 16);
        }
        byte[] key = Arrays.copyOf(m, 16);
        for (int i = 0; i < 5; i++) {
            key[6 + i] = (byte) (m[i] + m[i + 1]);
            key[11 + i] = (byte) (m[i] - m[i + 1]);
        }
        return key;
    }

    /** Little-endian numbers, as the app writes them. */
    static long get(byte[] data, int offset, int length) {
        long value = 0;
        for (int i = 0; i < length; i++) {
            value |= (long) (data[offset + i] & 0xff) << (8 * i);
        }
        return value;
    }

    static void put(byte[] data, int offset, int length, long value) {
        for (int i = 0; i < length; i++) {
            data[offset + i] = (byte) (value >> (8 * i));
        }
    }
}
