/*
 * Collects a titled piece of advice with optional pictures and submits it to the server. Pictures
 * are added through an ImagePickerPopup, which opens from the grid position just past the last
 * picture. They come back in onActivityResult from either the camera or the gallery and are kept
 * in the pictures list that the grid adapter displays; onItemRemove drops them again. On commit,
 * onClick checks the two text fields and starts a request, and runRequest calls commitAdvice,
 * which Base64-encodes each picture into a JSON array and sends it with the account number. After
 * success the activity registers with ObserverHub and shows the success screen, and update closes
 * it when notified.
 */
package com.lanmenix.scp50;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;

import app.core.ActivityHelper;
import app.core.ImageLoader;
import app.core.ObserverHub;
import app.core.RequestBuilder;
import app.device.AppSettings;
import app.ui.PicGridAdapter;
import app.listener.ActionListener;
import app.listener.FileChooserListener;
import app.listener.ItemRemoveListener;

import com.lanmenix.popwindow.ImagePickerPopup;
import com.lanmenix.smartandroid.linglongjituan.R;
import com.lanmenix.widget.ScrollGridView;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MakeAdvice extends BaseActivity implements View.OnClickListener,
        ActionListener, FileChooserListener, ItemRemoveListener,
        Observer, AdapterView.OnItemClickListener {

    private EditText themeInput;
    private EditText contentInput;
    /**
     * Used for toasts, the progress dialog, the request run, the last server message and the
     * success screen.
     */
    private ActivityHelper dialogHelper;
    private String theme;
    private String content;
    /**
     * The grid adapter shows this list, so every change here is followed by notifyDataSetChanged.
     * Its order is the order in which commitAdvice encodes the pictures.
     */
    private ArrayList<Bitmap> pictures;
    private PicGridAdapter picAdapter;
    /**
     * Rebuilt from scratch on every commit, so a retry after removing a picture does not send the
     * removed one.
     */
    private JSONArray picsJson;
    /**
     * Set when the camera is launched, either from onChoose or after a permission grant, and read
     * back in onActivityResult for request code 1001.
     */
    private Uri cameraUri;

    // Check camera permission on Android 6.0 or above.
    // 检查Android 6.0权限申请，查看是否获取权限
    private boolean checkCameraPermission() {
        // Below API 23 the CAMERA permission is granted at install time, so no runtime check is
        // needed.
        if (Build.VERSION.SDK_INT < 23) {
            return true;
        }
        int hasCameraPermission = checkSelfPermission(Manifest.permission.CAMERA);
        // 还没授予这个权限，弹窗申请
        if (hasCameraPermission != PackageManager.PERMISSION_GRANTED) {
            String[] permissions = {Manifest.permission.CAMERA};
            // The request is asynchronous. Returning false makes onChoose skip the camera, and
            // onRequestPermissionsResult launches it if the user grants.
            requestPermissions(permissions, 1);
            return false;
        }
        return true;
    }

    // Commit the user's advice.
    // 提交用户的建议
    private boolean commitAdvice() throws JSONException {
        picsJson = new JSONArray();

        for (Bitmap bitmap : pictures) {
            JSONObject jsonObject = new JSONObject();
            byte[] imgBytes = ImageLoader.bitmapToBytes(bitmap);
            // Base64.DEFAULT wraps its output with line breaks every 76 characters, and those
            // breaks stay inside each Pic string.
            String imgBase64 = Base64.encodeToString(imgBytes, Base64.DEFAULT);
            jsonObject.put("Pic", imgBase64);
            // Each element is an object with a single Pic key, so two pictures give a two-element
            // array.
            picsJson.put(jsonObject);
        }
        // The array is sent as a JSON string inside the parameters; with no pictures that string
        // is "[]".
        String params = RequestBuilder.buildCommitAdvice(AppSettings.getAccNum(), theme,
                content, picsJson.toString());
        // Runs inside runRequest and returns whether the server accepted CommitAdvice.
        return dialogHelper.sendRequest("CommitAdvice", params);
    }

    @Override
    public void onFailure(int requestId) {
        // Closes the dialog that onClick opened before showing the server's last message.
        dialogHelper.dismissProgressDialog();
        dialogHelper.showLastMessage();
    }

    @Override
    public void onChoose(int chooseWay) {
        // chooseWay 1 means the camera; any other value opens the gallery.
        if (chooseWay == 1) {
            if (checkCameraPermission())
                cameraUri = ImageLoader.takePhoto(this);
        }
        else
            ImageLoader.selectPhoto(this);
    }

    @Override
    public void onSuccess(int requestId) {
        dialogHelper.dismissProgressDialog();
        // Registering here lets a later ObserverHub notification reach update and close this form.
        ObserverHub.getInstance().addObserver(this);
        dialogHelper.startSuccessActivity(getString(R.string.my_advice),
                getString(R.string.advice_submitted));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled camera or gallery result is ignored and leaves the picture list unchanged.
        if (resultCode == RESULT_OK) {
            Uri imageUri = null;
            // 1001为拍照返回，1002为相册返回
            switch (requestCode) {
                case 1001:
                    // The camera writes to the Uri chosen by takePhoto, so the stored cameraUri
                    // is used instead of the result Intent.
                    imageUri = cameraUri;
                    break;
                case 1002:
                    // The gallery returns the picked content Uri in the result Intent.
                    imageUri = data.getData();
                default:
                    break;
            }
            Bitmap imgBitmap = ImageLoader.loadBitmap(this, imageUri);
            // Appending moves the picker cell, which sits at position pictures.size(), one place
            // to the right.
            pictures.add(imgBitmap);
            picAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onClick(View view) {
        // Both fields are trimmed, so input made only of spaces counts as empty and is rejected
        // below. The trimmed values are what commitAdvice sends.
        theme = themeInput.getText().toString().trim();
        content = contentInput.getText().toString().trim();
        if (theme.equals("")) {
            dialogHelper.showToast(getString(R.string.please_input_title));
            return;
        }
        if (content.equals("")) {
            dialogHelper.showToast(getString(R.string.please_input_content));
            return;
        }
        // The dialog is dismissed in onSuccess or onFailure.
        dialogHelper.showProgressDialog();
        dialogHelper.startRequest(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.make_advice);

        themeInput = findViewById(R.id.make_advice_theme);
        contentInput = findViewById(R.id.make_advice_content);
        ScrollGridView picGrid = findViewById(R.id.make_advice_pics);
        Button commitButton = findViewById(R.id.make_advice_commit);
        dialogHelper = new ActivityHelper(this);
        setTitleBar(getString(R.string.i_have_advice));
        commitButton.setOnClickListener(this);
        pictures = new ArrayList<>();
        picAdapter = new PicGridAdapter(this, pictures, this);
        picGrid.setAdapter(picAdapter);
        picGrid.setOnItemClickListener(this);
        picsJson = new JSONArray();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Only the position equal to the picture count opens the picker. With two pictures,
        // position 2 opens it and positions 0 and 1 do nothing here.
        if (position == pictures.size()) {
            new ImagePickerPopup(this, this).show();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The request code is not checked, but CAMERA with code 1 is the only permission this
        // class requests, so a grant launches the camera directly.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            cameraUri = ImageLoader.takePhoto(this);
        else
            dialogHelper.showToast(getString(R.string.camera_permission));
    }

    @Override
    public boolean runRequest(int requestId) {
        // A JSONException while building the picture array is printed and reported as a false
        // result.
        boolean isSuccess = false;
        try {
            isSuccess = commitAdvice();
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
        return isSuccess;
    }

    @Override
    public void update(Observable observable, Object data) {
        // Reached through ObserverHub after onSuccess registered this activity; closes the form.
        finish();
    }

    @Override
    public void onItemRemove(int position) {
        // position indexes the same list that the grid displays, so it must be a picture position
        // below pictures.size().
        pictures.remove(position);
        picAdapter.notifyDataSetChanged();
    }

}
