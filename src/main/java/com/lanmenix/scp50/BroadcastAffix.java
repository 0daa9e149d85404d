/*
 * Screen that downloads one notice attachment and then lets the user open it in another app.
 * onCreate reads FileID, AffixName and AffixLength from the intent, shows the name and size, and
 * starts the request through ActivityHelper. runRequest opens a file in the cache's affix folder
 * and sends GetAffixFile with this activity as data listener, so onData streams each chunk into
 * the file and advances the progress bar. onSuccess enables the open button, and onFailure deletes
 * the file and shows a toast. The click handler shares the file through a FileProvider, with a
 * MIME type taken from its extension.
 */
package com.lanmenix.scp50;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import app.core.ActivityHelper;
import app.core.HttpRequest;
import app.core.RequestBuilder;
import app.listener.ActionListener;
import app.listener.DataCallback;

import com.lanmenix.smartandroid.linglongjituan.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;

/**
 * <p>通知附件：按 FileID 下载到缓存目录，下载完成后可用其它应用打开</p>
 */
public class BroadcastAffix extends BaseActivity implements ActionListener, DataCallback, View.OnClickListener {
    private ActivityHelper requester;
    private String fileId;
    private File file;
    /**
     * Open only while runRequest runs: onData writes into it, and runRequest closes it after send
     * returns.
     */
    private FileOutputStream out;
    /**
     * Set by onData when a write fails, so runRequest reports failure even if the transfer itself
     * succeeded.
     */
    private boolean writeFailed;
    /**
     * Bytes received so far, measured against the declared AffixLength for the progress bar.
     */
    private int received;
    private ProgressBar progress;
    private Button openButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.broadcast_affix);
        setTitleBar(getString(R.string.affix_title));
        requester = new ActivityHelper(this);

        Intent intent = getIntent();
        fileId = intent.getStringExtra("FileID");
        String name = intent.getStringExtra("AffixName");
        // AffixLength arrives as a string that must parse as an integer; it sets both the size
        // text and the progress maximum.
        int size = Integer.parseInt(intent.getStringExtra("AffixLength"));

        TextView nameText = findViewById(R.id.broadcast_affix_name);
        TextView sizeText = findViewById(R.id.broadcast_affix_size);
        progress = findViewById(R.id.broadcast_affix_progress);
        openButton = findViewById(R.id.broadcast_affix_open);
        nameText.setText(name);
        // 与通知详情相同：不足 1M 用 K，否则用 M
        DecimalFormat df = new DecimalFormat(".00");
        // 524288 bytes gives 0 in the integer test and shows as 512.00K, while 3145728 shows as
        // 3.00M; the pattern has no integer digit, so 512 bytes shows as .50K.
        sizeText.setText(size / 1048576 == 0 ? df.format(size / 1024f) + "K" : df.format(size / 1048576f) + "M");
        progress.setMax(size);
        openButton.setOnClickListener(this);
        openButton.setEnabled(false);

        // The attachment name becomes the file name inside an affix subfolder of the cache
        // directory.
        file = new File(new File(getCacheDir(), "affix"), name);
        requester.startRequest(this);
    }

    @Override
    public boolean runRequest(int requestCode) {
        // Creates the folder if it is missing; opening the stream below truncates any earlier copy
        // of the file.
        file.getParentFile().mkdirs();
        // Both flags are reset so a repeated request starts from zero.
        received = 0;
        writeFailed = false;
        try {
            out = new FileOutputStream(file);
            HttpRequest request = new HttpRequest(this, "GetAffixFile");
            request.setListener(this);
            boolean result = request.send(RequestBuilder.buildGetAffixFile(fileId));
            out.close();
            // The result counts only once send has returned and the stream is closed, and it needs
            // both the transfer and every write to have succeeded.
            return result && !writeFailed;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public void onData(byte[] buffer, int length) {
        try {
            out.write(buffer, 0, length);
        } catch (IOException e) {
            e.printStackTrace();
            writeFailed = true;
        }
        received += length;
        // Progress counts every byte received, including any that failed to write.
        progress.setProgress(received);
    }

    @Override
    public void onSuccess(int requestCode) {
        openButton.setEnabled(true);
    }

    @Override
    public void onFailure(int requestCode) {
        // Removes the partial file; the open button was never enabled on this path.
        file.delete();
        requester.showToast(getString(R.string.affix_download_failed));
    }

    @Override
    public void onClick(View view) {
        // 交给能打开该类型文件的应用
        Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", file);
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        String type = dot < 0 ? null
                : MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(dot + 1).toLowerCase());
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, type == null ? "*/*" : type);
        // The URI comes from a FileProvider under the package name plus .fileprovider, and this
        // flag gives the chosen app temporary read access to it.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(Intent.createChooser(intent, getString(R.string.affix_open)));
    }
}
