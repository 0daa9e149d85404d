/*
 * Shows a payment QR code built from account fields and keeps it current. onCreate splits the
 * client ID into area and sub ids, builds the first code, and in dynamic mode starts
 * QrRefreshTimer to request a new code each interval and a Timer to poll order status every 1.5
 * seconds. The category numbers are shared by runRequest, onSuccess and onFailure: 1 asks for the
 * order status, 2 for new code fields. The visible flag, set in onStart and cleared in onStop,
 * gates both the timer restart and each poll. An order status of 2 or 3 opens a result screen, and
 * update then finishes this screen when ObserverHub notifies it. Tapping the code animates an
 * enlarged copy in a BigQrCode popup.
 */
package com.lanmenix.scp50;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.TypeEvaluator;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import app.device.AppSettings;
import app.listener.ActionListener;
import app.core.ImageLoader;
import app.core.ObserverHub;
import app.core.CodeUtil;
import app.core.RequestBuilder;
import app.core.ActivityHelper;

import com.lanmenix.popwindow.BigQrCode;
import com.lanmenix.qr.QRCodeEncoder;
import com.lanmenix.smartandroid.linglongjituan.R;

import java.io.UnsupportedEncodingException;
import java.util.Observable;
import java.util.Observer;
import java.util.Timer;
import java.util.TimerTask;

public class VirtualCard extends BaseActivity
        implements ActionListener, View.OnClickListener,
                   TypeEvaluator<Rect>,
                   ValueAnimator.AnimatorUpdateListener, Observer {
    private ImageView qrImageView;
    private ActivityHelper requester;
    private CountDownTimer refreshTimer;
    private Timer pollTimer;
    /**
     * Read from the "Status" extra, defaulting to true; false builds codes locally with no timers
     * or polling.
     */
    private boolean isDynamic;
    private BigQrCode bigQrCode;
    private Bitmap qrBitmap;
    private Bitmap backgroundBitmap;
    private String deviceId;
    private String areaId;
    private String subId;
    private String cardNo;
    private String personId;
    private String cardAccNum;
    private String authNum;
    private String previousAuthNum;
    private String timeStamp;
    /**
     * Starts true, so the first onStart does not fetch a second code right after onCreate built
     * one.
     */
    private boolean visible = true;
    /**
     * Makes sure an order result is acted on once, even if several poll replies succeed.
     */
    private boolean statusHandled = false;

    /**
     * The tick interval equals the total time, so onTick does no work. Each onFinish requests a
     * new code (category 2) and restarts only while visible. Once it finishes while stopped, the
     * cycle ends until onStart fetches a new code and restarts it.
     */
    private class QrRefreshTimer extends CountDownTimer {
        private QrRefreshTimer(long millisInFuture) {
            super(millisInFuture, millisInFuture);
        }

        @Override
        public void onFinish() {
            requester.startRequestThread(VirtualCard.this, 2);
            if (visible) {
                start();
            }
        }

        @Override
        public void onTick(long millisUntilFinished) {
        }
    }

    class StatusPollTask extends TimerTask {
        @Override
        public void run() {
            // The Timer keeps ticking while stopped; ticks only skip sending, so polling resumes
            // by itself after onStart.
            if (!visible) {
                return;
            }
            requester.startRequestThread(VirtualCard.this, 1);
        }
    }

    private void applyWindowStyle() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getResources().getColor(R.color.blue_normal));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                View decor = window.getDecorView();
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                decor.setSystemUiVisibility(View.STATUS_BAR_VISIBLE);
            }
        }
    }

    private void handleOrderStatus() {
        // A null status means no order result yet; returning keeps the poll running.
        String s = requester.queryField("GetOrderByCode", "Status");
        if (s == null) {
            return;
        }
        if (statusHandled) {
            return;
        }
        statusHandled = true;
        // Polling stops for any non-null status, but only 2 and 3 open a screen.
        pollTimer.cancel();
        if (s.equals("2")) {
            // Registering lets update finish this screen when the hub notifies observers.
            ObserverHub.getInstance().addObserver(this);
            Intent intent = new Intent(this, PaySuccess.class);
            intent.putExtra("CategoryID", 1);
            startActivity(intent);
        } else if (s.equals("3")) {
            ObserverHub.getInstance().addObserver(this);
            String payResult = getString(R.string.pay_result);
            String payFailed = getString(R.string.pay_failed);
            requester.startFailedActivity(payResult, payFailed);
        }
    }

    private void showBigQrCode() {
        WindowManager windowManager = getWindowManager();
        Display display = windowManager.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int[] location = new int[2];
        qrImageView.getLocationInWindow(location);
        // This is the gap from the view's bottom edge to the screen bottom, not a coordinate.
        // Example: screen height 1920, view top 400, height 600 gives 920.
        int bottom = (size.y - location[1]) - qrImageView.getHeight();
        // The Rect carries x, y and that bottom gap, with right equal to left; evaluate and
        // BigQrCode.setBounds use it in this form.
        Rect origin = new Rect(location[0], location[1], location[0], bottom);
        if (bigQrCode == null) {
            bigQrCode = new BigQrCode(this, qrImageView, origin);
        }
        bigQrCode.setQrBitmap(qrBitmap);
        bigQrCode.show();
        int left = ActivityHelper.dpToPx(this, 30.0F);
        // Target: x of 30 dp, top 0 and bottom gap 0.
        Rect target = new Rect(left, 0, left, 0);
        ValueAnimator translateAnim =
                ValueAnimator.ofObject(this,
                                       origin,
                                       target);
        translateAnim.addUpdateListener(this);
        ObjectAnimator alphaAnim = ObjectAnimator.ofFloat(bigQrCode,
                                                          "alpha",
                                                          0.0f,
                                                          1.0f);
        AnimatorSet animSet = new AnimatorSet();
        animSet.play(translateAnim).with(alphaAnim);
        // The move and the fade-in run together over 500 ms.
        animSet.setDuration(500L);
        animSet.start();
    }

    private String getTruncatedAccName() throws UnsupportedEncodingException {
        String accName = requester.queryField("AccountLogin", "AccName");
        // Caps the name at 8 GB2312 bytes. A null name throws here, and refreshQrCode's catch then
        // keeps the old code.
        byte[] accNameBytes = accName.getBytes("GB2312");
        if (accNameBytes.length <= 8) {
            return new String(accNameBytes, "GB2312");
        }
        byte[] firstBytes = new byte[8];
        System.arraycopy(accNameBytes, 0, firstBytes, 0, 8);
        // An odd count of high bytes means the 8th byte splits a two-byte character
        int highBytes = 0;
        for (int i = 0; i < 8; ++i){
            if ((firstBytes[i] & 0xff) > 0x7f) {
                ++highBytes;
            }
        }
        // Example: "a" plus four two-byte characters is 9 bytes. The first 8 hold 7 high bytes, an
        // odd count, so 7 bytes are kept: "a" and three characters. Five two-byte characters give
        // 8 high bytes, an even count, so 8 bytes (four characters) are kept.
        if (highBytes % 2 == 0) {
            accNameBytes = firstBytes;
        } else {
            byte[] validGb2312 = new byte[7];
            System.arraycopy(accNameBytes, 0, validGb2312, 0, 7);
            accNameBytes = validGb2312;
        }
        return new String(accNameBytes, "GB2312");
    }

    private void refreshQrParams() {
        // Keeps the code shown before this refresh, so that runRequest can retry the order lookup
        // with it when the current one fails.
        previousAuthNum = authNum;
        if (isDynamic) {
            // If online QR code mode is selected
            authNum = requester.queryField("GetQRCode", "AuthNum");
            cardNo = requester.queryField("GetQRCode", "CardNo");
            timeStamp = requester.queryField("GetQRCode", "TimeStamp");
        } else {
            // If offline QR code mode is selected
            authNum = "1";
            cardNo = requester.queryField("GetAccInfo", "CardNo");
            if (cardNo == null) {
                cardNo = requester.queryField("AccountLogin", "CardNo");
            }
            // Offline codes carry the current time in whole seconds, so each local rebuild
            // differs.
            timeStamp = System.currentTimeMillis() / 1000L + "";
        }
    }

    private void setMaxBrightness() {
        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        WindowManager.LayoutParams winParams = window.getAttributes();
        winParams.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL;
        window.setAttributes(winParams);
    }

    private void refreshQrCode() {
        try {
            refreshQrParams();
            String accountName = getTruncatedAccName();
            // Twelve comma-separated fields in fixed order; a null field is written as the text
            // "null".
            String qrContent = "10,1,"+subId+","+areaId+","+deviceId+","+cardNo+","
                                +accountName+","+personId+","+authNum+","+cardAccNum+","
                                +timeStamp+","+AppSettings.getDefaultCard();
            ActivityHelper.logDebug("qr = " + qrContent);
            // areaId and subId are decimal strings made in onCreate. A null result leaves the
            // previous bitmap on screen.
            qrContent = CodeUtil.encode(Integer.parseInt(areaId),
                      Integer.parseInt(subId),
                      qrContent);
            if (qrContent == null) {
                return;
            }
            byte[] qrBytes = qrContent.getBytes("GB2312");
            String contentWithChecksum =
                    qrContent + "," + CodeUtil.checksum(qrBytes, qrBytes.length);
            qrBitmap = new QRCodeEncoder(this, contentWithChecksum).encodeAsBitmap();
            qrImageView.setImageBitmap(qrBitmap);
            // The popup is updated only while showing; showBigQrCode sets the current bitmap again
            // each time it opens.
            if (bigQrCode != null) {
                if (bigQrCode.isShowing()) {
                    bigQrCode.setQrBitmap(qrBitmap);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onFailure(int category) {
        requester.dismissProgressDialog();
        // Only code refresh failures show a message; a failed poll is silent and the next tick
        // retries.
        if (category == 2) {
            requester.showLastMessage();
        }
    }

    @Override
    public void onSuccess(int category) {
        requester.dismissProgressDialog();
        switch (category) {
            case 1:
                handleOrderStatus();
                break;
            case 2:
                refreshQrCode();
                break;
        }
    }

    @Override
    public Rect evaluate(float fraction, Rect startValue, Rect endValue) {
        // Linear interpolation per field: left 100 to 40 at fraction 0.5 gives 70. Right is set
        // equal to left, matching how origin and target are built.
        int x = startValue.left + (int)((endValue.left - startValue.left) * fraction);
        int y = startValue.top + (int)((endValue.top - startValue.top) * fraction);
        int h = startValue.bottom + (int)((endValue.bottom - startValue.bottom) * fraction);
        return new Rect(x, y, x, h);
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        Rect animatedRect = (Rect) animation.getAnimatedValue();
        bigQrCode.setBounds(animatedRect);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.virtual_card_back:
                finish();
                break;
            case R.id.virtual_card_qr:
                showBigQrCode();
                break;
            case R.id.virtual_card_refresh:
                // Restarting the countdown puts the next automatic refresh a full interval after
                // the manual one. Offline mode rebuilds locally with a new timestamp.
                if (isDynamic) {
                    refreshTimer.cancel();
                    requester.startRequestThread(this, 2);
                    refreshTimer.start();
                } else {
                    refreshQrCode();
                }
                break;
            default:
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setMaxBrightness();
        setContentView(R.layout.virtual_card);
        requester = new ActivityHelper(this);
        qrImageView = findViewById(R.id.virtual_card_qr);
        TextView nameView = findViewById(R.id.virtual_card_name);
        nameView.setText(requester.queryField("GetAccInfo", "AccName"));
        qrImageView.setOnClickListener(this);
        isDynamic = getIntent().getBooleanExtra("Status", true);
        String backgroundPath = requester.queryField("GetCardPic", "Pic");
        if (!(backgroundPath == null || backgroundPath.equals(""))) {
            backgroundBitmap = ImageLoader.base64ToBitmap(backgroundPath);
        }
        deviceId = AppSettings.getAccNum();
        String clientId = requester.queryField("GetAccInfo", "ClientID");
        int clientIdInt;
        if (clientId == null) {
            clientId = requester.queryField("AccountLogin", "ClientID");
        }
        clientIdInt = Integer.parseInt(clientId);
        // Bits 8 to 23 become the area id and the low 8 bits the sub id. Example: 0x12345 gives
        // area 291 (0x123) and sub 69 (0x45).
        int high = (clientIdInt >> 8) & 0xffff;
        areaId = high + "";
        int low = clientIdInt & 0xff;
        subId = low + "";
        personId = requester.queryField("GetAccInfo", "PersonID");
        cardAccNum = requester.queryField("GetAccInfo", "CardAccNum");
        if (cardAccNum == null) {
            cardAccNum = requester.queryField("AccountLogin", "CardAccNum");
        }
        // Built before the timers start, so a code is on screen from the outset.
        refreshQrCode();
        if (isDynamic) {
            String refreshTime = requester.queryField("GetQRCode",
                                                      "Time");
            // "Time" is taken as seconds: "30" gives a 30000 ms interval.
            long refreshInterval = Long.parseLong(refreshTime) * 1000L;
            refreshTimer = new QrRefreshTimer(refreshInterval);
            refreshTimer.start();
            pollTimer = new Timer();
            StatusPollTask orderChecker = new StatusPollTask();
            // The first poll runs 1.5 seconds after start, then every 1.5 seconds.
            pollTimer.schedule(orderChecker, 1500, 1500);
        }
        applyWindowStyle();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (bigQrCode != null) {
            bigQrCode.release();
        }
        // Both timers are created only in dynamic mode, hence the null checks.
        if (pollTimer != null) {
            pollTimer.cancel();
        }
        if (refreshTimer != null) {
            refreshTimer.cancel();
        }
        if (backgroundBitmap != null) {
            if (!backgroundBitmap.isRecycled()) {
                backgroundBitmap.recycle();
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // 回到界面: 取新的动态码并重新开始倒计时 (停止期间倒计时结束后不再重启)
        if (!visible && isDynamic) {
            refreshTimer.cancel();
            requester.startRequestThread(this, 2);
            refreshTimer.start();
        }
        visible = true;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // While cleared, a finishing countdown does not restart and poll ticks send nothing.
        visible = false;
    }

    @Override
    public boolean runRequest(int category) {
        boolean result;
        String s;
        switch (category) {
            case 1:
                s = RequestBuilder.getOrderByCode(AppSettings.getAccNum(),
                                authNum,
                                cardAccNum);
                result = requester.sendRequest("GetOrderByCode", s);
                // Retrying with the code shown before the last refresh finds an order placed
                // against it just before it changed.
                if (!result && previousAuthNum != null) {
                    s = RequestBuilder.getOrderByCode(AppSettings.getAccNum(),
                                        previousAuthNum,
                                        cardAccNum);
                    result = requester.sendRequest("GetOrderByCode", s);
                }
                return result;
            case 2:
                s = RequestBuilder.buildGetQRCode(AppSettings.getAccNum(),
                                    cardAccNum);
                result = requester.sendRequest("GetQRCode", s);
                return result;
            default:
                return false;
        }
    }

    @Override
    public void update(Observable o, Object arg) {
        // Any notification finishes the screen; its arguments are not read.
        finish();
    }
}
