/*
 * Drives the web screens and the hot-water controller end to end. A test logs in, reaches the
 * screen from Main's home list or me tab, and then plays the page: it feeds h5call links to the
 * WebView client and reads the app's reply from the last javascript:native URL loaded. The
 * hot-water tests add a ValvePeer with the valve's address, enable the shadow Bluetooth adapter,
 * grant location permission, and check status, water use and the record read back. Each test gets
 * a new BleManager singleton, and the base class supplies a fresh server and database.
 */
package com.lanmenix.scp50;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.bluetooth.BleManager;
import app.core.ActivityHelper;

import com.lanmenix.smartandroid.linglongjituan.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import stubvalve.ValvePeer;

public class WebAndHotWaterTest extends ScreenTestBase {

    @Before
    public void freshBluetooth() throws Exception {
        // 每个测试一个新的应用进程: 蓝牙单例用这个测试的适配器
        Constructor<BleManager> create = BleManager.class.getDeclaredConstructor();
        create.setAccessible(true);
        Field instance = Class.forName("app.bluetooth.BleManager$InstanceHolder").getDeclaredField("instance");
        instance.setAccessible(true);
        // The singleton lives in InstanceHolder's static field; writing an instance built through
        // the private constructor drops the one a previous test left, which has to happen before
        // any screen uses BleManager.
        instance.set(null, create.newInstance());
    }

    /** Logs zhangsan in, scrolls the home page to this life-service item and taps it; returns the screen it opens. */
    private Activity openFromHome(String item) {
        Activity main = follow(logIn("zhangsan", "123456"));
        // Main's own requests finish first, so the home list is filled before it is searched.
        waitForRequests();
        RecyclerView home = main.findViewById(R.id.main_page_recycler_view);
        View tapped = null;
        // Searches the attached rows and scrolls 100 px whenever the item is not among them; the
        // assertion names the item and ends the loop once the list cannot scroll further.
        while (tapped == null) {
            for (int i = 0; i < home.getChildCount() && tapped == null; i++) {
                TextView name = home.getChildAt(i).findViewById(R.id.main_life_child_name);
                // A row that does not match sets tapped back to null, which changes nothing
                // because the loop stops at the first match.
                tapped = name != null && item.contentEquals(name.getText()) ? home.getChildAt(i) : null;
            }
            if (tapped == null) {
                assertTrue(item, home.canScrollVertically(1));
                home.scrollBy(0, 100);
            }
        }
        tapped.performClick();
        // Polls until Main has recorded a started intent; follow then builds that screen.
        waitUntil(() -> shadowOf(main).peekNextStartedActivity() != null);
        return follow(main);
    }

    /** The page navigates to the app's h5call link (JSON written with ' for "). */
    private static void pageCalls(WebView page, String json) {
        // Calls the page's WebViewClient directly, as if the page had navigated; for example,
        // {'action':'openScan'} is sent as {"action":"openScan"}, percent-encoded after
        // paramjson=.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page,
                "com.lanmenix.h5call://?paramjson=" + Uri.encode(json.replace('\'', '"')));
    }

    /** The last answer the app gave the page: javascript:native.<fn>({code, msg, data}). */
    private static JSONObject answer(WebView page, String fn) throws Exception {
        String url = shadowOf(page).getLastLoadedUrl();
        String head = "javascript:native." + fn + "(";
        assertTrue(url, url.startsWith(head));
        // Strips the head and the closing parenthesis, so javascript:native.sendScanInfo({...})
        // gives {...}; only the last load is seen, so each reply must be read before the next page
        // call.
        return new JSONObject(url.substring(head.length(), url.length() - 1));
    }

    // ---- 网页 ----

    @Test
    public void financeEntryOpensTheFunctionListPageInWeb() {
        Web web = (Web) openFromHome("理财");
        String url = shadowOf((WebView) web.findViewById(R.id.web_view)).getLastLoadedUrl();
        // The loaded page carries the finance type and the logged-in account number 10001 in its
        // query.
        assertTrue(url, url.startsWith(server.address() + "/h5/H5Page?Type=finance&AccNum=10001"));
        // The screen also asked the server for h5FunctionList, sending PerCode 2020001.
        assertTrue(server.calls().stream().anyMatch(c -> c.api.equals("h5FunctionList") && c.p("PerCode").equals("2020001")));
    }

    @Test
    public void webPageGetsTheScannedCodeAndThePickedPicture() throws Exception {
        Web web = (Web) openFromHome("理财");
        WebView page = web.findViewById(R.id.web_view);

        pageCalls(page, "{'action':'openScan'}");
        Intent scan = shadowOf(web).getNextStartedActivity();
        assertEquals(Scan.class.getName(), scan.getComponent().getClassName());
        // receiveResult delivers the scanner's answer to the screen's onActivityResult, as if Scan
        // had returned it.
        shadowOf(web).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("data", "WATER-0042"));
        assertEquals("WATER-0042", answer(page, "sendScanInfo").getString("data"));

        Uri picture = Uri.parse("content://media/external/images/media/7");
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        // The content resolver now returns the bytes of a 40×30 PNG for that uri, so the app can
        // open the picked picture.
        shadowOf(web.getContentResolver()).registerInputStreamSupplier(picture, () -> new ByteArrayInputStream(png.toByteArray()));
        pageCalls(page, "{'action':'openUploadImg'}");
        ShadowDialog.getLatestDialog().findViewById(R.id.image_picker_popup_album).performClick();
        Intent album = shadowOf(web).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, album.getAction());
        shadowOf(web).receiveResult(album, Activity.RESULT_OK, new Intent().setData(picture));
        JSONObject image = answer(page, "sendImgInfo");
        assertEquals("1", image.getString("code"));
        byte[] jpeg = Base64.decode(image.getString("data"), Base64.DEFAULT);
        // The reply's data decodes back to an image 30 pixels high, the height of the picked 40×30
        // bitmap.
        assertEquals(30, BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length).getHeight());

        // 页面的 <input type=file>: 选的图片交给它的回调
        Uri[][] chosen = new Uri[1][];
        // The one-element array holds the uris because the lambda may only capture effectively
        // final locals; the album pick below then reaches this callback.
        shadowOf(page).getWebChromeClient().onShowFileChooser(page, uris -> chosen[0] = uris, null);
        ShadowDialog.getLatestDialog().findViewById(R.id.image_picker_popup_album).performClick();
        shadowOf(web).receiveResult(shadowOf(web).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(picture));
        assertEquals(picture, chosen[0][0]);
    }

    @Test
    public void webPageVersionBrightnessHeadColourAndClose() throws Exception {
        Web web = (Web) openFromHome("理财");
        WebView page = web.findViewById(R.id.web_view);
        // The value is saved so that reBrightness can be checked to restore what the window had
        // before upBrightness.
        float brightness = web.getWindow().getAttributes().screenBrightness;

        pageCalls(page, "{'action':'getAppVersion'}");
        assertEquals("5.1.20.0930", answer(page, "sendAppVersion").getString("data"));
        pageCalls(page, "{'action':'upBrightness'}");
        assertEquals(0.8f, web.getWindow().getAttributes().screenBrightness, 0.001f);
        pageCalls(page, "{'action':'reBrightness'}");
        assertEquals(brightness, web.getWindow().getAttributes().screenBrightness, 0.001f);
        pageCalls(page, "{'action':'setNativeHeadColor','colorBg':'FF8800','colorText':'1'}");
        // colorBg FF8800 becomes the opaque colour 0xFFFF8800, and colorText 1 sets the light
        // status bar flag.
        assertEquals(0xFFFF8800, web.getWindow().getStatusBarColor());
        assertTrue((web.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR) != 0);

        // 页面里已经点开过一页: 关闭仍是关闭窗口, 不是后退
        shadowOf(page).pushEntryToHistory(shadowOf(page).getLastLoadedUrl());
        // With two history entries, the WebView is able to go back.
        shadowOf(page).pushEntryToHistory(server.address() + "/h5/H5Page?Type=2&AccNum=10001");
        pageCalls(page, "{'action':'closeWin'}");
        assertTrue(web.isFinishing());
    }

    @Test
    public void webPageHeadColourWithoutTextColourOrWithABadColour() throws Exception {
        Web web = (Web) openFromHome("理财");
        WebView page = web.findViewById(R.id.web_view);
        pageCalls(page, "{'action':'setNativeHeadColor','colorBg':'FF8800'}");
        assertEquals(0xFFFF8800, web.getWindow().getStatusBarColor());
        // Without colorText, the colour still applies but the light status bar flag is cleared.
        assertEquals(0, web.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        pageCalls(page, "{'action':'setNativeHeadColor','colorBg':'orange','colorText':'1'}");
        pageCalls(page, "{'action':'setNativeHeadColor','colorText':'1'}");
        // A colorBg that is not hex, or is missing, leaves the colour at 0xFFFF8800, while
        // colorText 1 in those calls still sets the flag.
        assertEquals(0xFFFF8800, web.getWindow().getStatusBarColor());
        assertTrue((web.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR) != 0);
    }

    @Test
    public void browserOpensThePersonalCentreOfTheIdNo() {
        // startedFromMeTab only returns the intent, so the Browser is started from it here; the
        // expected URL carries the account's IDNo.
        Browser browser = start(Browser.class, startedFromMeTab(R.id.mine_center));
        assertEquals("http://203.0.113.9:8090/#/center?IDNo=110101200001011234",
                shadowOf((WebView) browser.findViewById(R.id.browser_view)).getLastLoadedUrl());
    }

    // ---- 热水 ----

    private WaterController openHotWater(String pageType) {
        // The item is looked up by the water string resource, the label shown on the home list.
        WaterController water = (WaterController) openFromHome(RuntimeEnvironment.getApplication().getString(R.string.water));
        String url = shadowOf((WebView) water.findViewById(R.id.water_controller_web)).getLastLoadedUrl();
        // pageType is 3 for the account as the server starts it, and 5 once a test sets WaterType
        // to 2.
        assertTrue(url, url.startsWith(server.address() + "/h5/H5Page?Type=" + pageType + "&AccNum=10001"));
        return water;
    }

    private static JSONObject command(WebView page, String json, String answerFn) throws Exception {
        pageCalls(page, json);
        // Runs what the page call posted to the main looper before the reply is read; the clock
        // does not move.
        shadowOf(Looper.getMainLooper()).idle();
        return answer(page, answerFn);
    }

    /**
     * BleID is the valve address 11:22:33:44:55:66 without colons.
     */
    private static final String CONNECT = "{'action':'connectBluetooth','Type':'1','BleID':'112233445566'}";

    /** The page connects to the valve 112233445566; the phone's scan finds its advertising. */
    private static JSONObject connect(WebView page) throws Exception {
        pageCalls(page, CONNECT);
        // Gives 500 ms of looper time for the scan and connection before the reply is read.
        runFor(500);
        return answer(page, "sendBleResult");
    }

    @Test
    public void hotWaterFromTheNativeControllerAndItsRecord() throws Exception {
        WaterController water = openHotWater("3");
        WebView page = water.findViewById(R.id.water_controller_web);
        // The valve is on the air before the page asks for anything, so the scan that follows
        // connectBluetooth can find it.
        new ValvePeer("11:22:33:44:55:66", ValvePeer.NATIVE).switchOn(water);

        pageCalls(page, "{'action':'checkBluetooth'}");
        // The reply has code 0 while Bluetooth is still off.
        assertEquals("0", answer(page, "checkBluetoothCB").getString("code"));
        pageCalls(page, "{'action':'hintBluetooth'}");
        Intent ask = shadowOf(water).getNextStartedActivity();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, ask.getAction());
        // 用户在系统对话框里同意: 蓝牙打开
        BluetoothAdapter.getDefaultAdapter().enable();
        shadowOf(water).receiveResult(ask, Activity.RESULT_OK, null);
        // After this broadcast, hintBluetoothCB already carries code 1 for STATE_TURNING_ON.
        water.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_TURNING_ON));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("1", answer(page, "hintBluetoothCB").getString("code"));

        // 第一次连接时询问位置权限, 用户允许
        pageCalls(page, CONNECT);
        // The first connect asks for location permission instead of scanning; the test plays the
        // system's part, granting the permission and calling onRequestPermissionsResult by hand
        // with the same request code.
        assertEquals(1006, shadowOf(water).getLastRequestedPermission().requestCode);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        water.onRequestPermissionsResult(1006, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                new int[]{PackageManager.PERMISSION_GRANTED});
        runFor(500);
        assertEquals("1", answer(page, "sendBleResult").getString("code"));

        // Before any use, Status and IsHistory both read 0.
        JSONObject status = command(page, "{'action':'getDeviceStatus'}", "sendDeviceStatus").getJSONObject("data");
        assertEquals("0", status.getString("Status"));
        assertEquals("0", status.getString("IsHistory"));
        JSONObject started = command(page, "{'action':'waterWithBluetooth','CardCode':'100001','AccNum':'10001',"
                + "'WalletNum':'1','IDNo':'1','Type':'1','sumCountDb':'10000'}", "sendWaterResult").getJSONObject("data");
        assertEquals(1, started.getInt("Status"));
        // sumCountDb 10000 comes back as Money 100.0.
        assertEquals("100.0", started.getString("Money"));

        // Runs 30 s of flow on the looper clock before the record is fetched.
        runFor(30000);
        JSONObject flow = command(page, "{'action':'fetchTranscationFlow'}", "TranscationFlowCallback");
        byte[] record = Base64.decode(flow.getJSONObject("data").getString("transcationFlowStr"), Base64.DEFAULT);
        ByteBuffer le = ByteBuffer.wrap(record).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals(49, record.length);
        // The record is little-endian, and the int at offset 0 also takes byte 3, so the mask
        // keeps bytes 0–2, which hold card code 100001; bytes 3–6 hold account 10001.
        assertEquals(100001, le.getInt(0) & 0xffffff);
        assertEquals(10001, le.getInt(3));
        // Offset 13 holds 30 after 30 s of use; the other record test reads 10 after 10 s.
        assertEquals(30, le.getInt(13));   // 分
        // IsHistory reads 1 after the use and the read, against 0 before them.
        assertEquals("1", command(page, "{'action':'getDeviceStatus'}", "sendDeviceStatus")
                .getJSONObject("data").getString("IsHistory"));
    }

    @Test
    public void aRecordReadAgainAfterAGarbledChunkIsTheNewRecord() throws Exception {
        // Bluetooth is on and location is granted in advance, so connect needs no dialog or
        // permission request.
        BluetoothAdapter.getDefaultAdapter().enable();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        WaterController water = openHotWater("3");
        WebView page = water.findViewById(R.id.water_controller_web);
        ValvePeer valve = new ValvePeer("11:22:33:44:55:66", ValvePeer.NATIVE);
        valve.switchOn(water);
        assertEquals("1", connect(page).getString("code"));
        String use = "{'action':'waterWithBluetooth','CardCode':'100001','AccNum':'10001',"
                + "'WalletNum':'1','IDNo':'1','Type':'1','sumCountDb':'10000'}";
        String read = "{'action':'fetchTranscationFlow'}";

        command(page, use, "sendWaterResult");
        runFor(30000);
        command(page, read, "TranscationFlowCallback");
        command(page, use, "sendWaterResult");
        // A second use of 10 s, so its record differs from the 30 s one already read.
        runFor(10000);
        valve.garbledChunk = 2;     // 第二段在路上损坏: 页面收到失败, 再读一次
        // code 2 is the failure the page receives for the garbled second chunk.
        assertEquals("2", command(page, read, "TranscationFlowCallback").getString("code"));
        valve.garbledChunk = 0;
        JSONObject flow = command(page, read, "TranscationFlowCallback");
        assertEquals("1", flow.getString("code"));
        byte[] record = Base64.decode(flow.getJSONObject("data").getString("transcationFlowStr"), Base64.DEFAULT);
        // The retry gets 10, from the second use, and not the 30 already read before it.
        assertEquals(10, ByteBuffer.wrap(record).order(ByteOrder.LITTLE_ENDIAN).getInt(13));   // 这一次用水的 10 分
    }

    @Test
    public void hotWaterFromTheValveOpenAndCloseWithTheMoneySpent() throws Exception {
        // Setting WaterType to 2 is why openHotWater below expects page type 5.
        synchronized (server.state()) {
            server.state().account("10001").set("WaterType", "2");
        }
        BluetoothAdapter.getDefaultAdapter().enable();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        WaterController water = openHotWater("5");
        WebView page = water.findViewById(R.id.water_controller_web);
        new ValvePeer("11:22:33:44:55:66", ValvePeer.VALVE).switchOn(water);

        assertEquals("1", connect(page).getString("code"));
        assertEquals(0, command(page, "{'action':'getDeviceStatus'}", "sendDeviceStatus").getJSONObject("data").getInt("Status"));
        // The same fields serve for opening, with Type 1, and for closing, with Type 0.
        String use = "'CardCode':'100001','AccNum':'10001','WalletNum':'2','Money':'5','IDNo':'1','CloseTime':'30'";
        JSONObject open = command(page, "{'action':'waterWithBluetooth'," + use + ",'Type':'1'}", "sendWaterResult");
        assertEquals(1, open.getJSONObject("data").getInt("Status"));
        JSONObject status = command(page, "{'action':'getDeviceStatus'}", "sendDeviceStatus").getJSONObject("data");
        assertEquals(1, status.getInt("Status"));
        assertEquals(2, status.getInt("WalletNum"));

        // After 45 s of open time, closing reports Status 0 and Money 0.45.
        runFor(45000);
        JSONObject close = command(page, "{'action':'waterWithBluetooth'," + use + ",'Type':'0'}", "sendWaterResult");
        assertEquals("1", close.getString("code"));
        assertEquals(0, close.getJSONObject("data").getInt("Status"));
        assertEquals("0.45", close.getJSONObject("data").getString("Money"));
    }

    @Test
    public void refusedBluetoothAndAValveThatDoesNotAnswerReachThePage() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        WaterController water = openHotWater("3");
        WebView page = water.findViewById(R.id.water_controller_web);
        pageCalls(page, "{'action':'hintBluetooth'}");
        ShadowActivity.IntentForResult ask = shadowOf(water).getNextStartedActivityForResult();
        assertTrue(ask.requestCode >= 0);     // 系统对话框只给要结果的请求回结果
        // Cancelling the system dialog makes the page get code 0 with the refusal message.
        shadowOf(water).receiveResult(ask.intent, Activity.RESULT_CANCELED, null);
        JSONObject refused = answer(page, "hintBluetoothCB");
        assertEquals("0", refused.getString("code"));
        assertEquals(water.getString(R.string.user_refuse_open_ble), refused.getString("msg"));

        // 再问一次, 用户同意: 蓝牙状态的广播告诉页面蓝牙已打开
        pageCalls(page, "{'action':'hintBluetooth'}");
        ask = shadowOf(water).getNextStartedActivityForResult();
        BluetoothAdapter.getDefaultAdapter().enable();
        shadowOf(water).receiveResult(ask.intent, Activity.RESULT_OK, null);
        water.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_TURNING_ON));
        shadowOf(Looper.getMainLooper()).idle();
        // STATE_TURNING_ON gives the ble_enabled message, and STATE_ON then gives
        // ble_enabled_success.
        assertEquals(water.getString(R.string.ble_enabled), answer(page, "hintBluetoothCB").getString("msg"));  // 还在打开中
        water.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ActivityHelper.getAppString(R.string.ble_enabled_success), answer(page, "hintBluetoothCB").getString("msg"));
        ValvePeer valve = new ValvePeer("11:22:33:44:55:66", ValvePeer.NATIVE);
        valve.switchOn(water);
        assertEquals("1", connect(page).getString("code"));
        // From here on the valve does not answer, so the status request gets no reply.
        valve.answering = false;
        pageCalls(page, "{'action':'getDeviceStatus'}");
        // 15 s of looper time lets the wait for the valve run out, and the page gets code 2 with
        // the time_out message.
        runFor(15000);
        JSONObject error = answer(page, "sendDeviceStatus");
        assertEquals("2", error.getString("code"));
        assertEquals(ActivityHelper.getAppString(R.string.time_out), error.getString("msg"));
    }
}
