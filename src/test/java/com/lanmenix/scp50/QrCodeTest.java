/*
 * Tests the pay code, scanning, scan pay and scan transfer. Before each test the setup registers a
 * back camera, grants the camera permission, logs in and stays on Main; the tests then open
 * VirtualCard or Scan from Main's buttons. A scan is simulated by drawing a QR bitmap into an NV21
 * frame and giving it to the shadow camera's preview callback. Terminals and other accounts talk
 * to the stub server directly through post. Results are checked on result screens and in wallet
 * balances read from server state with money.
 */
package com.lanmenix.scp50;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.view.SurfaceView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import app.core.ActivityHelper;
import app.core.CodeUtil;
import app.device.AppSettings;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.lanmenix.popwindow.BigQrCode;
import com.lanmenix.qr.QRCodeEncoder;
import com.lanmenix.smartandroid.linglongjituan.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** 付款码、扫码、扫码付款与扫码转账 (zhangsan 扫码, 各账户的 ClientID 相同: 1193046 = 区 0x1234, 子号 0x56) */
public class QrCodeTest extends ScreenTestBase {
    /**
     * The main screen reached in setup; every helper that opens a screen clicks one of its
     * buttons.
     */
    private Activity main;

    @Before
    public void logInToMain() {
        // ShadowCamera needs camera info registered under id 0 so that the app opening the camera
        // finds a back-facing one.
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        main = follow(logIn("zhangsan", "123456"));
        waitForRequests();
    }

    /** A merchant's code as the app reads it: the fields encoded with the ClientID's key, then the checksum. */
    private static String merchantCode(String fields) {
        // Prefixes "10," to the fields and encodes them with the ClientID's two parts. The
        // checksum of the encoded text is then appended after a comma, giving "encoded,checksum".
        String code = CodeUtil.encode(0x1234, 0x56, "10," + fields);
        return code + "," + CodeUtil.checksum(code.getBytes(), code.length());
    }

    /** The terminal side or another account: a request straight to the stand-in server, its reply. */
    private String post(String api, String form) throws Exception {
        // Each call opens a new connection with no cookie; the form values are sent exactly as
        // given.
        HttpURLConnection http = (HttpURLConnection) new URL(server.address() + "/" + api).openConnection();
        http.setDoOutput(true);
        try (OutputStream out = http.getOutputStream()) {
            out.write(form.getBytes(UTF_8));
        }
        return new String(http.getInputStream().readAllBytes(), UTF_8);
    }

    private static String xmlField(String xml, String name) {
        // Returns the text of the first element with that name, or null when there is none.
        Matcher m = Pattern.compile("<" + name + ">([^<]*)</" + name + ">").matcher(xml);
        return m.find() ? m.group(1) : null;
    }

    private static String decode(ImageView view) throws Exception {
        // Works only when the ImageView shows a BitmapDrawable; any other drawable throws
        // ClassCastException.
        Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        // ZXing binarizes the luminance and reads the code; if no code is found, decode throws
        // NotFoundException.
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels)))).getText();
    }

    /**
     * getDeclaredField sees only fields declared on the object's own class, not inherited ones.
     */
    private static Object get(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /** Opens Scan from the home tab's scan button, with its camera running. */
    private Scan openScan() throws Exception {
        click(main, R.id.main_page_scan);
        Scan scan = (Scan) follow(main);
        // Scan's camera field wraps a second field, camera, that holds the Camera. If the preview
        // surface never opened it, surfaceCreated is called by hand with the preview's holder.
        if (get(get(scan, "camera"), "camera") == null) {
            scan.surfaceCreated(((SurfaceView) scan.findViewById(R.id.preview_view)).getHolder());
        }
        return scan;
    }

    /** Holds a QR code of this text before the camera (an NV21 frame, the code's luminance on white). */
    private static void showToCamera(Scan scan, String text) throws Exception {
        Camera camera = (Camera) get(get(scan, "camera"), "camera");
        Camera.Size size = camera.getParameters().getPreviewSize();
        Bitmap qr = new QRCodeEncoder(scan, text).encodeAsBitmap();
        // An NV21 frame is the luma plane of width times height plus half that again for the
        // chroma; for example, 640 by 480 gives 307200 + 153600 = 460800 bytes.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        // 0xFF everywhere makes the whole frame white.
        Arrays.fill(frame, (byte) 0xFF);
        for (int y = 0; y < qr.getHeight(); y++) {
            for (int x = 0; x < qr.getWidth(); x++) {
                // Copies the code into the luma plane, shifted 10 pixels right and down. Opaque
                // black becomes 0 and everything else 0xFF; the code must fit inside the preview
                // width with that offset.
                frame[(y + 10) * size.width + x + 10] = (byte) (qr.getPixel(x, y) == 0xFF000000 ? 0 : 0xFF);
            }
        }
        // Delivers the frame as if the camera had produced it.
        shadowOf(camera).invokePreviewCallback(frame);
    }

    /** Scans the code on a new Scan screen and returns the screen it opened. */
    private Activity scanTo(String text) throws Exception {
        Scan scan = openScan();
        showToCamera(scan, text);
        waitUntil(() -> startedScreen(scan) != null);
        return follow(scan);
    }

    private String money(String cardAccNum, String walletNum) {
        synchronized (server.state()) {
            // Picks the card account's wallet with EPID 1 and the given wallet number. Reading
            // under the state lock keeps it consistent with server threads, and get throws if no
            // wallet matches.
            return server.state().where("wallet", "CardAccNum", cardAccNum).stream()
                    .filter(w -> w.is("EPID", "1") && w.is("WalletNum", walletNum)).findFirst().get().s("WalletMoney");
        }
    }

    private static void enterPassword(String password) {
        Dialog popup = ShadowDialog.getLatestDialog();
        // The password popup must be the most recent dialog and must be showing before it is
        // filled and confirmed.
        assertTrue(popup.isShowing());
        ((TextView) popup.findViewById(R.id.password_popup_input)).setText(password);
        popup.findViewById(R.id.password_popup_confirm).performClick();
        waitForRequests();
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private VirtualCard openPayCode() {
        click(main, R.id.main_page_card_package);
        waitForRequests();
        return (VirtualCard) follow(main);
    }

    // 首页付款码按钮: 显示服务器的付款码, 可刷新、点击放大; 终端用刷新前的码收款, 界面也看到并显示支付结果
    @Test
    public void payCodeShowsTheServersCodeAndThePaymentMadeWithIt() throws Exception {
        VirtualCard card = openPayCode();
        ActivityHelper helper = new ActivityHelper(card);
        // The code text from the app's most recent GetQRCode reply.
        String first = helper.queryField("GetQRCode", "QRCode");
        ImageView qr = card.findViewById(R.id.virtual_card_qr);
        assertEquals(first, decode(qr));
        assertEquals("张三", text(card, R.id.virtual_card_name));

        click(card, R.id.virtual_card_refresh);
        waitForRequests();
        String code = helper.queryField("GetQRCode", "QRCode");
        // Refresh fetches a new code from the server, and the image is redrawn with it.
        assertNotEquals(first, code);
        assertEquals(code, decode(qr));

        click(card, R.id.virtual_card_qr);
        // Reads VirtualCard's private bigQrCode field to see that tapping the code enlarged it.
        BigQrCode big = (BigQrCode) get(card, "bigQrCode");
        assertTrue(big.isShowing());

        // Terminal 5002 charges 20 with the code from before the refresh, and it is still
        // accepted. The reply's real amount 19.00 means a 1.00 discount.
        String paid = post("PosQRPay", "DeviceNum=5002&Money=20&QRCode=" + first);
        assertEquals("19.00", xmlField(paid, "RealMoney"));
        // The pay code screen starts the result screen on its own after the charge.
        waitUntil(() -> startedScreen(card) != null);
        Activity result = follow(card);
        assertEquals(PaySuccess.class, result.getClass());
        assertEquals("20.00", text(result, R.id.pay_success_payable));
        assertEquals("1.00", text(result, R.id.pay_success_discount));
        assertEquals("19.00", text(result, R.id.pay_success_real));
        // 100.00 minus the 19.00 actually charged leaves 81.00.
        assertEquals("81.00", money("20001", "1"));
        click(result, R.id.title_back);
        // Back on the result screen also closes the pay code screen.
        assertTrue(card.isFinishing());
    }

    // 动态码界面离开时倒计时结束: 回来后取新的码, 之后仍按时刷新
    @Test
    public void payCodeKeepsRefreshingAfterThePersonComesBack() throws Exception {
        synchronized (server.state()) {
            // A 5-second code period; the test expects a new fetch within 5100 ms after the screen
            // comes back.
            server.state().sys().set("QRCodeTime", "5");
        }
        click(main, R.id.main_page_card_package);
        waitForRequests();
        ActivityController<VirtualCard> controller = Robolectric.buildActivity(VirtualCard.class,
                shadowOf(main).getNextStartedActivity()).setup();
        // The screen is left: paused and stopped.
        controller.pause().stop();
        runFor(6000);
        waitForRequests();
        // Counts fetches after the countdown has run out while the screen was away.
        long fetched = served("GetQRCode");
        runFor(6000);
        // The screen comes back after another 6 seconds away.
        controller.restart().start().resume();
        runFor(5100);
        waitForRequests();
        // Two more fetches: one on coming back and one when the next period ends, so refreshing
        // goes on.
        assertEquals(fetched + 2, served("GetQRCode"));
        assertEquals(new ActivityHelper(controller.get()).queryField("GetQRCode", "QRCode"),
                decode(controller.get().findViewById(R.id.virtual_card_qr)));
    }

    // 终端扣款失败 (余额不足): 付款码界面显示支付失败
    @Test
    public void aFailedChargeOnThePayCodeShowsPayFailed() throws Exception {
        VirtualCard card = openPayCode();
        String code = new ActivityHelper(card).queryField("GetQRCode", "QRCode");
        // 100.01 is one cent above the 100.00 balance, and the server refuses the charge with this
        // message.
        assertEquals("钱包余额不足, 当前余额 100.00 元",
                xmlField(post("PosQRPay", "DeviceNum=5001&Money=100.01&QRCode=" + code), "Msg"));
        waitUntil(() -> startedScreen(card) != null);
        Activity failed = follow(card);
        assertEquals(FailedActivity.class, failed.getClass());
        // The failure screen gets the app's pay_failed text as its Msg extra, not the server's
        // message.
        assertEquals(card.getString(R.string.pay_failed), failed.getIntent().getStringExtra("Msg"));
    }

    // 不是本系统的二维码、不存在的设备: 提示后继续扫描; 别人的付款码: 打开向他转账的界面
    @Test
    public void scanShowsTheMessageForAForeignCodeAndDispatchesAPayCode() throws Exception {
        // Gets account 10002's pay code straight from the server.
        String lisiCode = xmlField(post("GetQRCode", "AccNum=10002&CardAccNum=20002"), "QRCode");
        Scan scan = openScan();
        showToCamera(scan, "https://example.com/not-a-card-code");
        // A code from outside the system shows the expire_qr_code toast and starts nothing, so
        // scanning goes on.
        waitUntil(() -> scan.getString(R.string.expire_qr_code).equals(lastToast()));
        assertNull(startedScreen(scan));
        // Lets a second pass before the next frame is shown.
        runFor(1000);
        // A device code for device 5999, which the server does not know.
        showToCamera(scan, merchantCode("2,86,4660,0,0,5999,0,0"));
        waitUntil(() -> "设备不存在".equals(lastToast()));

        runFor(1000);
        showToCamera(scan, lisiCode);
        waitUntil(() -> startedScreen(scan) != null);
        Activity transfer = follow(scan);
        assertEquals(ScanTransfer.class, transfer.getClass());
        // The transfer screen gets the code's fields as the Msg string array. Index 4 holds the
        // account number and index 9 the card account number, as in the intent built by hand
        // below.
        String[] fields = transfer.getIntent().getStringArrayExtra("Msg");
        assertEquals("10002", fields[4]);
        assertEquals("20002", fields[9]);
    }

    // 设备码: 输入金额, 输入支付密码付款, 支付结果页关闭整个流程
    @Test
    public void payByScanWithThePasswordShowsPaySuccess() throws Exception {
        // A device code for device 5001, whose business name is shown.
        Activity pay = scanTo(merchantCode("2,86,4660,0,0,5001,0,0"));
        assertEquals(ScanPay.class, pay.getClass());
        assertEquals("第一食堂", text(pay, R.id.scan_pay_business));
        assertEquals("100.00", text(pay, R.id.wallet_opt_balance));
        type(pay, R.id.wallet_opt_money, "12.5");
        click(pay, R.id.scan_pay_next);
        enterPassword("123456");
        Activity result = follow(pay);
        assertEquals(PaySuccess.class, result.getClass());
        assertEquals("12.50", text(result, R.id.pay_success_real));
        // 12.5 is charged as 12.50, leaving 100.00 − 12.50 = 87.50.
        assertEquals("87.50", money("20001", "1"));
        click(result, R.id.title_back);
        assertTrue(pay.isFinishing());
    }

    // 订单码 (金额固定) 用指纹付款: 以登录时保存的密码支付
    @Test
    public void payAnOrderCodeByFingerprint() throws Exception {
        // Must be set before scanning so the pay screen asks for a fingerprint instead of the
        // password.
        AppSettings.setPayFingerPrint(true);
        Activity pay = scanTo(merchantCode("3,86,4660,700001,800"));
        // An order code has a fixed amount: its last field 800 is shown as "8.0", and the amount
        // field is disabled.
        assertEquals("8.0", text(pay, R.id.wallet_opt_money));
        assertFalse(pay.findViewById(R.id.wallet_opt_money).isEnabled());
        assertEquals("校园超市", text(pay, R.id.scan_pay_business));
        click(pay, R.id.scan_pay_next);
        // Robolectric reports the fingerprint as accepted, and the app then pays with the password
        // saved at login.
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        waitForRequests();
        Activity result = follow(pay);
        assertEquals("8.00", text(result, R.id.pay_success_payable));
        assertEquals("7.60", text(result, R.id.pay_success_real));
        // 8.00 payable with 7.60 charged; 100.00 − 7.60 = 92.40.
        assertEquals("92.40", money("20001", "1"));
    }

    // 离线设备的定额码: 显示的金额就是付款扣的金额; 换卡后显示并扣所选卡的钱包
    @Test
    public void payAnOfflineDevicesFixedAmountCode() throws Exception {
        synchronized (server.state()) {
            // Card account 20004's wallet is set to 20.00 so its balance can be told apart from
            // the main card's.
            server.state().where("wallet", "CardAccNum", "20004").get(0).set("WalletMoney", "20.00");
        }
        Activity pay = scanTo(merchantCode("3,86,4660,0,5001,canteen,0,50,50,12.34,pos1"));
        assertEquals("12.34", text(pay, R.id.wallet_opt_money));
        assertEquals("第一食堂", text(pay, R.id.scan_pay_business));
        click(pay, R.id.wallet_opt_change);
        ListView cards = ShadowDialog.getLatestDialog().findViewById(R.id.simple_popup_window_list);
        // Chooses the second card in the popup list.
        cards.performItemClick(null, 1, 1);
        waitForRequests();
        // No toast means switching cards raised no error.
        assertNull(lastToast());
        assertEquals(Arrays.asList("副卡", "电子钱包", "20.00"), Arrays.asList(text(pay, R.id.wallet_opt_card),
                text(pay, R.id.wallet_opt_wallet), text(pay, R.id.wallet_opt_balance)));
        click(pay, R.id.scan_pay_next);
        enterPassword("123456");
        assertEquals(PaySuccess.class, follow(pay).getClass());
        // 20.00 − 12.34 = 7.66 comes from the chosen card, and card 20001 keeps its 100.00.
        assertEquals("7.66", money("20004", "1"));
        assertEquals("100.00", money("20001", "1"));
    }

    // 金额超过余额不发请求; 支付密码错误显示服务器的消息, 不扣款
    @Test
    public void payRefusesAnAmountAboveTheBalanceAndAWrongPassword() throws Exception {
        Activity pay = scanTo(merchantCode("2,86,4660,0,0,5001,0,0"));
        type(pay, R.id.wallet_opt_money, "100.01");
        click(pay, R.id.scan_pay_next);
        // 100.01 is above the balance, so the app refuses it with a toast and no password popup or
        // request.
        assertEquals(pay.getString(R.string.wallet_balance_insufficient), lastToast());
        type(pay, R.id.wallet_opt_money, "1");
        click(pay, R.id.scan_pay_next);
        enterPassword("654321");
        // A wrong password shows the server's message, no screen starts and nothing is charged.
        assertEquals("密码错误", lastToast());
        assertNull(startedScreen(pay));
        assertEquals("100.00", money("20001", "1"));
    }

    // 本机还没有可转账钱包的列表时打开转账页 (例如系统直接打开): 页面打开, 换钱包后照常转账
    @Test
    public void transferScreenOpensWithoutAWalletListAndTransfersFromTheChosenWallet() throws Exception {
        // Built by hand with the fields a scanned code would carry. No wallet list was loaded
        // first, so the balance starts empty.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ScanTransfer.class)
                .putExtra("Msg", new String[] {"10", "1", "86", "4660", "10002", "C2", "李四", "2020002", "1", "20002", "0", "1"});
        Activity transfer = start(ScanTransfer.class, intent);
        assertEquals("李四", text(transfer, R.id.scan_transfer_acc));
        assertEquals("", text(transfer, R.id.wallet_opt_balance));
        click(transfer, R.id.wallet_opt_change);
        waitForRequests();
        Activity choose = follow(transfer);
        shadowOf((ListView) choose.findViewById(R.id.wallet_choose_list)).performItemClick(0);
        // The chooser's result code and intent are handed back to the transfer screen by hand, as
        // a finished chooser would deliver them.
        shadowOf(transfer).receiveResult(choose.getIntent(), shadowOf(choose).getResultCode(), shadowOf(choose).getResultIntent());
        assertEquals("100.00", text(transfer, R.id.wallet_opt_balance));
        transferTen(transfer);
    }

    // 扫别人的付款码转账: 金额为空有提示; 输入密码后转入对方钱包
    @Test
    public void transferByScanToTheCodesOwner() throws Exception {
        String lisiCode = xmlField(post("GetQRCode", "AccNum=10002&CardAccNum=20002"), "QRCode");
        Activity transfer = scanTo(lisiCode);
        assertEquals("李四", text(transfer, R.id.scan_transfer_acc));
        assertEquals("2020002", text(transfer, R.id.scan_transfer_per));
        assertEquals("100.00", text(transfer, R.id.wallet_opt_balance));
        click(transfer, R.id.scan_transfer_next);
        // An empty amount shows input_pay_money and sends nothing.
        assertEquals(transfer.getString(R.string.input_pay_money), lastToast());
        transferTen(transfer);
    }

    // 转 10 元给李四: 输入密码后从张三的钱包转入李四的钱包
    private void transferTen(Activity transfer) {
        type(transfer, R.id.wallet_opt_money, "10");
        click(transfer, R.id.scan_transfer_next);
        enterPassword("123456");
        // 10 moves from wallet 20001, 100.00 to 90.00, into wallet 20002, 50.00 to 60.00.
        assertEquals("SuccessActivity", startedScreen(transfer));
        assertEquals("90.00", money("20001", "1"));
        assertEquals("60.00", money("20002", "1"));
    }
}
