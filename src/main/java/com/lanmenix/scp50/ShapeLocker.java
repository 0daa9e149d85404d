/*
 * Gesture-password screen with three modes, chosen by the "isModify" extra: set a new gesture,
 * verify the stored gesture and then accept a new one, or verify the stored gesture as a login
 * step. onCreate wires the views and the nine mini dots, then loadMode reads the mode and
 * refreshModeView primes GesturePwdView with a validation status and, when verifying, the stored
 * key. GesturePwdView reports each finished gesture through OnGestureFinish, which updates the
 * prompt, the mini dots and AppSettings, and then closes or redirects the screen. Failed
 * verifications share one counter kept in AppSettings, and five failures log the user out and
 * clear the stored gesture. onNewIntent reuses the instance by clearing the dots and reloading the
 * mode.
 */
package com.lanmenix.scp50;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import app.device.AppSettings;
import app.core.ImageLoader;
import app.core.ActivityHelper;

import com.lanmenix.smartandroid.linglongjituan.R;
import com.lanmenix.widget.CircleImage;
import com.lanmenix.widget.GesturePwdView;

import java.util.ArrayList;
import java.util.List;

//本类是手势密码界面类处理手势密码的设置修改和验证设定手势密码和验证
public class ShapeLocker extends BaseActivity implements GesturePwdView.OnGestureFinishListener {
    //1: 修改手势，2: 设置手势，3: 登录验证手势
    private int mode;
    private ActivityHelper presenter;
    private GesturePwdView gesturePwdView;
    private TextView promptView;
    private RelativeLayout titleLayout;
    private CircleImage photoView;
    private TableLayout miniArea;
    /**
     * Filled in onCreate in the order mini0 to mini8, and highlightMiniImages compares reported
     * positions against these list indexes.
     */
    private List<ImageView> miniImages;
    /**
     * Loaded once in onCreate and reused for every error prompt.
     */
    private Animation shakeAnimation;

    //将list中位置对应的小点置亮，其余恢复普通状态
    public void highlightMiniImages(List<Integer> positions) {
        // Each dot is first set back to normal and then lit if its index appears in positions. A
        // position outside 0 to 8 matches no index and is ignored, so for example [0, 4, 8] lights
        // exactly three dots.
        for (int i = 0; i < miniImages.size(); i++) {
            miniImages.get(i).setImageResource(R.drawable.gesture_pwd_round_normal);
            for (Integer pos : positions) {
                if (i == pos) {
                    miniImages.get(i).setImageResource(R.drawable.gesture_pwd_round_selected);
                }
            }
        }
    }

    private void handleGestureError() {
        // The returned value is the updated failure total kept by AppSettings, not a count local
        // to this screen.
        int times = AppSettings.incrementTimes();
        if (times >= 5) {
            Intent intent = new Intent(this, Login.class);
            AppSettings.setLoggedIn(false);
            startActivity(intent);
            finish();
            // finish() does not stop this method, so the counter reset and gesture clearing still
            // run after the Login screen is started.
            AppSettings.resetTimes();
            AppSettings.setShapeKey("");
            AppSettings.setUnlockShape(false);
        } else {
            // Remaining tries are 5 minus the total, so after the third failure the prompt shows
            // 2.
            String msg = getString(R.string.gesture_error) + (5 - times) + getString(R.string.times);
            promptView.setText(msg);
            promptView.startAnimation(shakeAnimation);
        }
    }

    //手势结束事件，不同事件下处理不同的逻辑
    @Override
    public void OnGestureFinish(int action, String gesture, List<Integer> positions) {
        switch (action) {
            case 1002:
                // Shows the repeat-input prompt and mirrors the drawn points on the mini dots.
                promptView.setText(R.string.input_gesture_again);
                highlightMiniImages(positions);
                break;
            case 1006:
                // 验证原手势时点数不足按验证失败处理
                if (gesturePwdView.getValidationStatus() == 1003) {
                    handleGestureError();
                    return;
                }
                promptView.setText(R.string.point_at_least);
                promptView.startAnimation(shakeAnimation);
                break;
            case 1007:
                promptView.setText(R.string.inconsistent_twice);
                promptView.startAnimation(shakeAnimation);
                break;
            case 1004:
                // Any accepted verification clears the failure counter. In mode 1 the view is then
                // switched to status 1001, the status mode 2 uses for setting a gesture, and
                // cleared so the user draws the replacement. In every other mode the screen simply
                // closes.
                AppSettings.resetTimes();
                if (mode == 1) {
                    promptView.setText(R.string.input_new_gesture);
                    gesturePwdView.setValidationStatus(1001);
                    gesturePwdView.reset();
                    return;
                }
                finish();
                return;
            case 1008:
                // The drawn gesture becomes the stored key that later verifications pass to
                // setOriginalPwd.
                AppSettings.setShapeKey(gesture);
                AppSettings.setUnlockShape(true); //标记已设置手势密码
                presenter.showToast(getString(R.string.set_gesture_success));
                // 发送已设置手势密码的广播
                sendActionBroadcast("actionShapeSet");
                finish();
                return;
            case 1005:
                // Counts toward the same five-failure limit as a short gesture during
                // verification.
                handleGestureError();
                break;
        }
    }

    //根据mode改变title提示语等UI组件
    private void refreshModeView() {
        switch (mode) {
            case 2:
                setTitleBar(getString(R.string.set_unlock_pwd));
                promptView.setText(getString(R.string.set_unlock_pwd));
                gesturePwdView.setValidationStatus(1001);
                break;
            // Mode 3 has no break. After swapping the title and dots for the user's photo, it
            // falls into default, which sets up verification against the stored key. Any mode
            // other than 1, 2 or 3 also lands in default and verifies without changing the layout.
            case 3:
                titleLayout.setVisibility(View.INVISIBLE);
                photoView.setVisibility(View.VISIBLE);
                miniArea.setVisibility(View.GONE);
                ImageLoader.loadImage(photoView, AppSettings.getUserPhoto(AppSettings.getAccNum()));
                // 继续设置为验证原手势
            default:
                promptView.setText(R.string.verify_gesture);
                gesturePwdView.setOriginalPwd(AppSettings.getShapeKey());
                gesturePwdView.setValidationStatus(1003);
                break;
            case 1:
                setTitleBar(getString(R.string.change_unlock_gesture));
                promptView.setText(R.string.verify_gesture);
                gesturePwdView.setOriginalPwd(AppSettings.getShapeKey());
                gesturePwdView.setValidationStatus(1003);
                break;
        }
    }

    private void loadMode(Intent intent) {
        // A missing extra means mode 2, which sets a new gesture.
        mode = intent.getIntExtra("isModify", 2);
        // Visibility is restored to the setting layout before refreshModeView runs, because mode 3
        // hides the title and dots. Without this, a reused instance that earlier ran mode 3 would
        // keep them hidden.
        titleLayout.setVisibility(View.VISIBLE);
        photoView.setVisibility(View.GONE);
        miniArea.setVisibility(View.VISIBLE);
        refreshModeView();
    }

    private void resetMiniImages() {
        // Called from onNewIntent so dots lit by an earlier gesture do not carry over into the new
        // mode.
        for (int i = 0; i < miniImages.size(); i++) {
            miniImages.get(i).setImageResource(R.drawable.gesture_pwd_round_normal);
        }
    }

    //发广播
    private void sendActionBroadcast(String action) {
        // Implicit broadcast carrying only the action string and no extras.
        Intent intent = new Intent(action);
        sendBroadcast(intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // In mode 3 going back does not return to an unlocked screen; it asks the helper to
        // broadcast an exit instead. Other modes only announce that the gesture screen was left.
        if (mode != 3) {
            sendActionBroadcast("actionShapeBack");
        } else {
            presenter.sendExitBroadcast();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.shape_locker);
        gesturePwdView = findViewById(R.id.shape_locker_view);
        promptView = findViewById(R.id.shape_locker_prompt);
        titleLayout = findViewById(R.id.shape_locker_title);
        photoView = findViewById(R.id.shape_locker_photo);
        miniArea = findViewById(R.id.shape_locker_mini_area);
        shakeAnimation = AnimationUtils.loadAnimation(this, R.anim.shake);
        gesturePwdView.setOnGestureFinishListener(this);
        presenter = new ActivityHelper(this);
        miniImages = new ArrayList<>();
        // The order of this array fixes each dot's index in miniImages.
        int[] ids = {R.id.shape_locker_mini0, R.id.shape_locker_mini1, R.id.shape_locker_mini2,
                R.id.shape_locker_mini3, R.id.shape_locker_mini4, R.id.shape_locker_mini5,
                R.id.shape_locker_mini6, R.id.shape_locker_mini7, R.id.shape_locker_mini8
        };
        for (int id : ids) {
            ImageView img = findViewById(id);
            miniImages.add(img);
        }

        // Runs last because loadMode changes views that are only looked up above.
        loadMode(this.getIntent());
    }


    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The reused instance still shows the previous dots, so they are cleared before the new
        // mode is applied.
        resetMiniImages();
        loadMode(intent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
