/*
 * Compares the server's advertised version with the built-in one and offers an upgrade when the
 * server's is newer. Confirming opens the download dialog. Cancelling closes the activity if the
 * server's forced minimum is above the built-in version. All comparisons use the numbers packed by
 * parseVersion.
 */
package app.core;

import android.app.Activity;
import android.content.DialogInterface;

import com.lanmenix.popwindow.ConfirmDialog;
import com.lanmenix.popwindow.DownloadDialog;
import com.lanmenix.smartandroid.linglongjituan.R;

public class UpdateChecker implements ConfirmDialog.OnConfirmListener, DialogInterface.OnCancelListener {
    private ActivityHelper api;
    private Activity activity;

    public UpdateChecker(Activity activity){
        this.api = new ActivityHelper(activity);
        this.activity = activity;
    }

    // "5.1.20.0930" -> 5000100200930: each part takes four digits, so parts keep their places
    private long parseVersion(String version){
        long code = 0;
        for (String part : version.split("\\.")) {
            // Each part is assumed to fit in four digits, and a larger part spills into its
            // neighbour. For example, "1.10000" packs to 20000, the same as "2.0".
            code = code * 10000 + Integer.parseInt(part);
        }
        return code;
    }

    private boolean isNewerVersion(String newVersion){
        long serverVersionCode = parseVersion(newVersion);
        // A server version that packs to 0, such as "0" or "0.0", always counts as newer and
        // prompts.
        if (serverVersionCode == 0){
            return true;
        }
        long appVersionCode = parseVersion("5.1.20.0930");
        return appVersionCode < serverVersionCode;
    }

    /**
     * Registered in checkUpdate, so it runs only after the prompt was shown.
     */
    @Override
    public void onConfirm() {
        new DownloadDialog(activity).show();
    }

    public void checkUpdate(){
        String newVersion = api.queryField("GetVersionInfo", "Version");
        // A missing or empty Version field means no prompt at all.
        if (newVersion == null || newVersion.isEmpty()) {
            return;
        }
        if (isNewerVersion(newVersion)){
            String confirmation = activity.getString(R.string.found_new_version) + "( " + newVersion + " )";
            ConfirmDialog dialog = new ConfirmDialog(
                    activity,
                    confirmation,
                    activity.getString(R.string.sure_to_upgrade),
                    activity.getString(R.string.download_and_install));
            dialog.setOnCancelListener(this);
            dialog.setOnConfirmListener(this);
            dialog.show();
        }
    }

    // cancelling the dialog closes the activity when the server forces a newer version
    @Override
    public void onCancel(DialogInterface dialog) {
        String minVersion = api.queryField("GetVersionInfo", "ForceVersion");
        if (minVersion == null || minVersion.isEmpty()) {
            return;
        }

        // Equal versions do not force closing; only a strictly higher ForceVersion finishes the
        // activity.
        if (parseVersion(minVersion) > parseVersion("5.1.20.0930")) {
            activity.finish();
        }
    }
}
