/*
 * Runs the account page: the account name, an avatar and menu entries that open other screens.
 * Request ids are 1 to upload a new avatar, 2 to reload account info and photo, 3 to get the face
 * web page address and 4 to log out. Every resume starts request 2, and it starts the upload when
 * onActivityResult has flagged a new photo. The avatar comes from a camera shot or a gallery pick,
 * is turned into base64 and is stored through AppSettings. The view is inflated once and kept in
 * rootView.
 */
package com.lanmenix.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import app.core.ActivityHelper;
import app.core.ImageLoader;
import app.core.RequestBuilder;
import app.device.AppSettings;

import app.listener.FileChooserListener;
import app.listener.ActionListener;

import com.lanmenix.popwindow.ImagePickerPopup;
import com.lanmenix.scp50.About;
import com.lanmenix.scp50.AccountDetail;
import com.lanmenix.scp50.Advice;
import com.lanmenix.scp50.Browser;
import com.lanmenix.scp50.ChangeLanguage;
import com.lanmenix.scp50.Login;
import com.lanmenix.scp50.OptRec;
import com.lanmenix.scp50.SafeCenter;
import com.lanmenix.scp50.Web;
import com.lanmenix.smartandroid.linglongjituan.R;
import com.lanmenix.widget.CircleImage;

public class MineFragment extends Fragment implements View.OnClickListener,
        FileChooserListener, ActionListener {

    /*
     * 属性
     */
    private ActivityHelper client;
    /**
     * Set again in onCreate and onResume along with client.
     */
    private Context context;

    private CircleImage avatar;
    /**
     * Set when the camera starts, and read when the result comes back with request code 1001.
     */
    private Uri photoUri;
    /**
     * Encoded avatar that waits here until request 1 sends it.
     */
    private String photoBase64;
    private boolean photoChanged = false;

    /**
     * Kept across view recreation, so inflation and listener setup run only once and later calls
     * return the same view.
     */
    private View rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                          Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.mine, container, false);

            TextView detailBtn = rootView.findViewById(R.id.mine_detail_btn);
            TextView safeBtn = rootView.findViewById(R.id.mine_safe);
            TextView optBtn = rootView.findViewById(R.id.mine_opt);
            TextView aboutBtn = rootView.findViewById(R.id.mine_about);
            TextView langBtn = rootView.findViewById(R.id.mine_language);
            TextView quitBtn = rootView.findViewById(R.id.mine_quit);
            TextView faceBtn = rootView.findViewById(R.id.mine_face);
            TextView adviceBtn = rootView.findViewById(R.id.mine_advice);
            TextView centerBtn = rootView.findViewById(R.id.mine_center);

            avatar = rootView.findViewById(R.id.min_photo);
            TextView nameView = rootView.findViewById(R.id.mine_name);

            /* 账户名 */
            String accName = client.queryField("GetAccInfo", "AccName");
            ActivityHelper.logDebug("name = " + accName);
            nameView.setText(accName);

            avatar.setOnClickListener(this);
            // Shows the stored photo at once, before request 2 brings a fresher one.
            loadAvatar();

            detailBtn.setOnClickListener(this);
            safeBtn.setOnClickListener(this);
            optBtn.setOnClickListener(this);
            aboutBtn.setOnClickListener(this);
            quitBtn.setOnClickListener(this);
            faceBtn.setOnClickListener(this);
            adviceBtn.setOnClickListener(this);
            centerBtn.setOnClickListener(this);

            avatar.setOnClickListener(this);
            langBtn.setOnClickListener(this);
        }

        return rootView;
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        Intent intent = null;

        switch (id) {
            case R.id.min_photo:
                // The popup reports the chosen source back through onChoose.
                new ImagePickerPopup(context, this).show();
                return;
            case R.id.mine_about:
                intent = new Intent(context, About.class);
                break;
            case R.id.mine_advice:
                intent = new Intent(context, Advice.class);
                break;
            case R.id.mine_center:
                intent = new Intent(context, Browser.class);
                // The stored AccountLogin IDNo is passed to the browser screen.
                intent.putExtra("IDNo", client.queryField("AccountLogin", "IDNo"));
                break;
            case R.id.mine_detail_btn:
                intent = new Intent(context, AccountDetail.class);
                intent.putExtra("AccName", client.queryField("GetAccInfo", "AccName"));
                break;
            case R.id.mine_face:
                client.showProgressDialog();
                // The dialog stays until request 3 succeeds or fails.
                client.startRequestThread(this, 3);
                return;
            case R.id.mine_language:
                // Started from the activity, so Main receives request code 100 and recreates itself.
                getActivity().startActivityForResult(new Intent(context, ChangeLanguage.class), 100);
                return;
            case R.id.mine_opt:
                intent = new Intent(context, OptRec.class);
                break;
            case R.id.mine_quit:
                client.showProgressDialog();
                client.startRequestThread(this, 4);
                /* 先退出，不等待当前线程 */
                logout();
                return;
            case R.id.mine_safe:
                intent = new Intent(context, SafeCenter.class);
                break;
            default:
                return;
        }

        // Only cases that break reach this line, so intent is set.
        startActivity(intent);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Returning from the camera or gallery, onActivityResult runs before this, so request 2
        // then sees photoChanged and starts the upload.
        client = new ActivityHelper(getActivity());
        context = getContext();
        client.startRequestThread(this, 2);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // onCreateView runs before onResume and reads from client, so it must exist here.
        client = new ActivityHelper(getActivity());
        context = getContext();
    }

    @Override
    public void onSuccess(int requestID) {
        client.dismissProgressDialog();

        if (requestID == 1) {
            String info = context.getString(R.string.upload_pic);
            String pending = context.getString(R.string.picture_is_pending);
            // An upload success opens a success screen with the upload and pending-review texts.
            client.startSuccessActivity(info, pending);
        } else if (requestID == 2) {
            /* 账号头像 */
            String photo = client.queryField("GetAccPhoto", "Photo");
            // The photo is stored under the account number, and loadAvatar shows it again.
            AppSettings.setUserPhoto(AppSettings.getAccNum(), photo);
            loadAvatar();
        } else if (requestID == 3)
            openWebPage();
        else if (requestID == 4)
            logout();
    }

    @Override
    public void onFailure(int requestID) {
        client.dismissProgressDialog();
        // Failures of requests 2 and 4 only dismiss the dialog.
        if (requestID == 1 || requestID == 3)
            client.showLastMessage();
    }

    @Override
    public boolean runRequest(int id) {
        String body;
        String name;

        if (id == 1) {
            body = RequestBuilder.uploadAccPhoto(AppSettings.getAccNum(), photoBase64);
            name = "UploadAccPhoto";
        } else if (id == 2) {
            body = RequestBuilder.buildGetAccInfo(AppSettings.getAccNum());
            // The GetAccInfo result is not checked; only the GetAccPhoto send decides the return
            // value.
            client.sendRequest("GetAccInfo", body);
            body = RequestBuilder.buildGetAccPhoto(AppSettings.getAccNum());
            boolean ret = client.sendRequest("GetAccPhoto", body);

            /* 头像更换 */
            if (photoChanged) {
                // The upload runs as a separate request 1, and the flag is cleared so it is not
                // sent twice.
                client.startRequestThread(this, 1);
                photoChanged = false;
            }

            return ret;
        } else if (id == 3) {
            body = RequestBuilder.buildGetH5Url("4", ActivityHelper.buildIdNoJson());
            name = "GetH5Url";
        } else if (id == 4) {
            body = RequestBuilder.logout(AppSettings.getAccNum(), client.getLinkStatus());
            client.sendRequest("Logout", body);
            // Returns false whatever the send result is.
            return false;
        } else
            return false;

        return client.sendRequest(name, body);
    }

    @Override
    public void onActivityResult(int requestCode, int result, Intent data) {
        super.onActivityResult(requestCode, result, data);

        // A cancelled camera or gallery leaves the avatar unchanged.
        if (result != Activity.RESULT_OK)
            return;

        Uri uri;

        /* 1001 拍照，1002 相册选图 */
        switch (requestCode) {
            case 1001:
                uri = photoUri;
                break;
            case 1002:
                uri = data.getData();
                break;
            default:
                // Any other request code gives a null uri, and a null bitmap then ends the method.
                uri = null;
                break;
        }

        Bitmap bmp = ImageLoader.loadBitmap(getContext(), uri);
        if (bmp == null)
            return;

        /* 转为字节并以 base64 编码 */
        byte[] bitmapArray = ImageLoader.bitmapToBytes(bmp);
        photoBase64 = Base64.encodeToString(bitmapArray, Base64.DEFAULT);
        // The bitmap is recycled once its bytes are encoded.
        bmp.recycle();
        // Read by runRequest(2), which starts the upload.
        photoChanged = true;
    }

    @Override
    public void onChoose(int which) {
        // Choice 1 is the camera; any other choice opens the gallery.
        if (which == 1) {
            /* Android 6.0 以上才有危险权限 */
            if (!checkCameraPermission())
                return;
            photoUri = ImageLoader.takePhoto(this);
        } else
            ImageLoader.selectPhoto(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                             int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // The request code is not checked; a granted camera permission starts the shot directly.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            photoUri = ImageLoader.takePhoto(this);
        } else
            client.showToast(context.getString(R.string.camera_permission));
    }

    private void loadAvatar() {
        /* 账户头像 */
        String photo = AppSettings.getUserPhoto(AppSettings.getAccNum());
        // A missing or empty stored photo shows the default image.
        if (photo == null || photo.equals("")) {
            avatar.setImageResource(R.drawable.login_photo);
            return;
        }

        Bitmap bmp = ImageLoader.base64ToBitmap(photo);
        // A photo that cannot be decoded also falls back to the default image.
        if (bmp != null)
            avatar.setImageBitmap(bmp);
        else
            avatar.setImageResource(R.drawable.login_photo);
    }

    /*
     * 检查摄像头权限，未授权时请求权限
     */
    private boolean checkCameraPermission() {
        /*
         * Android 版本检查
         */
        if (Build.VERSION.SDK_INT < 23) {
            /* 不需要检查，直接拍照选图 */
            return true;
        }

        /*
         * 权限检查
         */
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            // Request code 1; the camera starts from onRequestPermissionsResult once permission is
            // granted.
            requestPermissions(new String[]{Manifest.permission.CAMERA}, 1);
            return false;
        }

        return true;
    }

    private void openWebPage() {
        // Url is read from the last GetH5Url response, which request 3 has just stored.
        String url = client.queryField("GetH5Url", "Url");
        Intent intent = new Intent(context, Web.class);
        intent.putExtra("Url", url);
        startActivity(intent);
    }

    private void logout() {
        Intent intent = new Intent(context, Login.class);
        // The logged-in flag is cleared before Login starts, and the host activity is finished
        // only while it is still attached.
        AppSettings.setLoggedIn(false);
        context.startActivity(intent);
        if (getActivity() != null)
            getActivity().finish();
    }
}
