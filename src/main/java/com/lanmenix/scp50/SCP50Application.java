/*
 * Sets up process-wide state and decides when a lock screen or the login page is needed. onCreate
 * deletes stale database files, initialises the database and crash reporter, resets the session
 * ID, and registers for activity lifecycle callbacks and an exit broadcast. The lifecycle
 * callbacks keep a set of live activities, which the exit receiver finishes, and a count of
 * started activities. When that count leaves 0 outside StartPage and Login, a logged-in user's
 * login status is checked with the server. Status "1" or a failed request opens the shape or
 * fingerprint lock, and any other status sends the user to Login.
 */
package com.lanmenix.scp50;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import app.core.ActivityHelper;
import app.core.CrashReporter;
import app.core.RequestBuilder;
import app.device.AppSettings;
import app.device.DatabaseHolder;
import app.listener.ActionListener;

import java.io.File;
import java.util.HashSet;

public class SCP50Application extends Application
    implements Application.ActivityLifecycleCallbacks, ActionListener {
  // Finishes every tracked activity when the exit broadcast arrives.
  private class ExitReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      for(Activity activity : activities) {
        activity.finish();
      }
    }
  }

  /**
   * Activities are added in onActivityCreated and removed in onActivityDestroyed, so the set holds
   * those not yet destroyed.
   */
  private HashSet<Activity> activities;
  @SuppressLint("StaticFieldLeak")
  private static Context appContext;
  private Activity currentActivity;
  private ActivityHelper client;
  /**
   * Started minus stopped activities; 0 means none is started, so the next start is a return to
   * the foreground.
   */
  private int startedCount = 0;

  @Override
  public void onCreate() {
    super.onCreate();
    clearOldDatabases();
    DatabaseHolder.init(this);
    CrashReporter.getInstance().init(this);
    // Every process start begins with an empty session ID.
    AppSettings.setSessionId("");
    client = new ActivityHelper(this);
    registerActivityLifecycleCallbacks(this);
    activities = new HashSet<>();
    String actionName = "easytongExit";
    IntentFilter intentFilter = new IntentFilter(actionName);
    String permission = "com.lanmenix.scp5x.permission";
    // Only senders that hold this permission can deliver the exit broadcast.
    registerReceiver(new ExitReceiver(), intentFilter, permission, null);
    // getAppContext returns null until this line runs.
    appContext = this;
  }

  private void openLockScreen() {
    Intent intent = null;
    // The shape lock takes priority. Fingerprint is used only when shape unlock is off and link
    // status is 1, and with neither nothing opens.
    if (AppSettings.isUnlockShapeEnabled()) {
      intent = new Intent(this, ShapeLocker.class);
      // Starting an activity from the application context needs the new-task flag.
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      intent.putExtra("isModify", 3);
    } else if (AppSettings.isUnlockFingerPrintEnabled()
        && client.getLinkStatus() == 1) {
      intent =
          new Intent(this, FingerprintVerify.class);
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }
    if (intent == null) {
      return;
    }
    startActivity(intent);
  }

  private void startLockCheck(Activity activity) {
    // Users who are not logged in get no check.
    if (!AppSettings.isLoggedIn()) {
      return;
    }
    // Kept so that onSuccess can open Login from, and then finish, the activity that came to the
    // foreground.
    currentActivity = activity;
    client.startRequest(this);
  }

  // Deletes every file in the database folder except the current database.
  private void clearOldDatabases() {
    String main = getDatabasePath("scp50v1.db").getPath();
    // For example, ".../databases/scp50v1.db" gives the folder ".../databases".
    String path = main.substring(0, main.lastIndexOf('/'));
    File[] files = (new File(path)).listFiles();
    if (files == null) {
      return;
    }

    for(File file : files) {
      // Names are matched by substring, so any file whose name contains scp50v1.db, such as a
      // companion journal file, is kept.
      if (!file.getName().contains("scp50v1.db")) {
        file.delete();
      }
    }
  }

  public static Context getAppContext() {
    return appContext;
  }

  @Override
  public boolean runRequest(int requestCode) {
    String accNum = AppSettings.getAccNum();
    if(accNum == null) {
      return false;
    }
    String req = RequestBuilder.buildGetLoginStatus(accNum);
    return client.sendRequest("GetLoginStatus", req);
  }

  @Override
  public void onFailure(int requestCode) {
    openLockScreen();
  }

  public boolean isStartPage(Activity activity) {
    ComponentName cn = activity.getComponentName();
    String className = cn.getClassName();
    return className.equals(StartPage.class.getName());
  }

  @Override
  public void onSuccess(int requestCode) {
    String loginStatus = client.queryField("GetLoginStatus", "Status");
    // Status "1" keeps the session and shows the lock; any other value replaces the foreground
    // activity with Login.
    if(loginStatus.equals("1")) {
      openLockScreen();
    } else {
      Intent intent = new Intent(currentActivity, Login.class);
      currentActivity.startActivity(intent);
      currentActivity.finish();
    }
  }

  @Override
  public void onActivityCreated(Activity activity, Bundle bundle) {
    activities.add(activity);
  }

  @Override
  public void onActivityStarted(Activity activity) {
    ComponentName cn;
    String className;
    // Only a start from zero started activities runs the check, so moving between the app's own
    // screens does not trigger it.
    if(startedCount == 0) {
      cn = activity.getComponentName();
      className = cn.getClassName();
      AppSettings.setLoginCheckEnabled(true);
      if(!className.equals(StartPage.class.getName()) &&
          !className.equals(Login.class.getName())) {
        startLockCheck(activity);
      }
    }
    startedCount++;
  }

  @Override
  public void onActivityResumed(Activity activity) {
  }

  @Override
  public void onActivityPaused(Activity activity) {
  }

  @Override
  public void onActivityStopped(Activity activity) {
    startedCount--;
  }

  @Override
  public void onActivitySaveInstanceState(Activity activity,Bundle bundle) {
  }

  @Override
  public void onActivityDestroyed(Activity activity) {
    activities.remove(activity);
    // Destroying StartPage while logged in opens the lock screen directly, without the server
    // check that onActivityStarted skips for StartPage.
    if(isStartPage(activity)) {
      if(!AppSettings.isLoggedIn()) {
        return;
      }
      AppSettings.setLoginCheckEnabled(true);
      openLockScreen();
    }
  }
}
