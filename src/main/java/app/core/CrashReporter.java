/*
 * Replaces the process-wide uncaught-exception handler with a singleton. It builds a crash
 * summary, mails it from a fresh thread, and then passes the crash to the handler that was
 * installed before. init must run first, because the summary and the mail both read the stored
 * context. The report, thread and error fields carry the crash from uncaughtException to run on
 * the new thread.
 */
package app.core;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;

import com.lanmenix.smartandroid.linglongjituan.R;

import java.io.PrintWriter;
import java.io.StringWriter;

public class CrashReporter implements Thread.UncaughtExceptionHandler, Runnable {

    private Context context;
    private Thread.UncaughtExceptionHandler defaultHandler;

    private CrashReporter(){}

    private String report;

    private Throwable error;
    private Thread thread;

    /**
     * Each field becomes "name: value" followed by an HTML line break, so the finished report
     * reads as separate lines when rendered as HTML.
     */
    private void appendField(StringBuilder summary, String fieldName, String content){
        summary.append(fieldName);
        summary.append(": ");
        summary.append(content);
        summary.append("<br>");
    }

    /**
     * Captures the whole printed trace, including causes, as one string.
     */
    private String stackTraceToString(Throwable e){
        StringWriter traceStr = new StringWriter();
        PrintWriter traceWriter = new PrintWriter(traceStr);
        e.printStackTrace(traceWriter);
        traceWriter.close();
        return traceStr.toString();
    }

    /**
     * The holder class creates the instance on the first getInstance call, and class
     * initialisation guarantees there is only one.
     */
    private static class InstanceHolder {
        @SuppressLint("StaticFieldLeak")
        private static CrashReporter instance = new CrashReporter();
    }

    public static CrashReporter getInstance(){
        return InstanceHolder.instance;
    }

    private void sendReport(String report){
        this.report = report;
        new Thread(this).start();
    }

    public void init(Context context){
        this.context = context;
        // The previous handler is kept before replacing it, so run can still pass crashes on.
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    @Override
    public void run() {
        // Returns early when no report is pending; report is cleared after every attempt.
        if (report == null){
            return;
        }
        try {
            ReportMailer.sendMail(
                    context.getString(R.string.app_name),
                    "crash-report@mail.example",
                    report,
                    "crash-report@mail.example",
                    "MAIL_PASSWORD_PLACEHOLDER",
                    "smtp.163.com");
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            report = null;
            // hand the crash on to the previously installed handler
            defaultHandler.uncaughtException(thread, error);
        }
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        StringBuilder summary = new StringBuilder();
        appendField(summary, "name", context.getResources().getString(R.string.app_name));
        appendField(summary, "versionName", "5.1.20.0930");
        appendField(summary, "appID", "com.lanmenix.smartandroid.linglongjituan");
        appendField(summary, "model", Build.MODEL);
        appendField(summary, "brand", Build.BRAND);
        appendField(summary, "deviceID", new ActivityHelper(context).getAndroidId());
        appendField(summary, "error", stackTraceToString(e));

        // thread and error are set before sendReport starts the mailing thread, because run passes
        // them to the previous handler.
        thread = t;
        error = e;
        sendReport(summary.toString());
    }
}
