/*
 * Checks CrashReporter end to end: once initialised it mails a report for an uncaught exception
 * through SMTP and then passes the exception to the handler that was default before it. SMTP host
 * and port system properties point the mailer at a local SmtpReceiver, and a recording handler
 * stands in for the previous default. The finally block restores the handler, the system
 * properties and the receiver, so other tests are unaffected.
 */
package com.lanmenix.scp50;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import app.core.CrashReporter;

import com.lanmenix.smartandroid.linglongjituan.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.mail.Session;
import javax.mail.internet.MimeMessage;

import stubsmtp.SmtpReceiver;

/**
 * Runs under Robolectric for the application context and string resources only, without
 * ScreenTestBase's stub server.
 */
@RunWith(RobolectricTestRunner.class)
public class CrashReportTest {

    // 未捕获的异常: 报告经 SMTP 发到本机的收信端, 然后交给原来的处理者
    @Test
    public void uncaughtExceptionIsMailedThenHandedOn() throws Exception {
        // Port 0 lets the system choose a free port, read back through port().
        SmtpReceiver receiver = SmtpReceiver.start(0);
        // Cloned so the finally block can restore every property the test changes.
        Properties saved = (Properties) System.getProperties().clone();
        System.setProperty("mail.smtp.host", "127.0.0.1");
        System.setProperty("mail.smtp.port", String.valueOf(receiver.port()));
        Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
        // Copy-on-write because the handler adds from the crashing thread while the test thread
        // reads.
        List<Object> handedOn = new CopyOnWriteArrayList<>();
        try {
            // 应用启动时 (SCP50Application.onCreate) 的原处理者换成记录者
            Thread.setDefaultUncaughtExceptionHandler((t, e) -> handedOn.add(new Object[]{t, e}));
            Application app = RuntimeEnvironment.getApplication();
            // init runs after the recorder is installed, so the recorder is the handler
            // CrashReporter passes exceptions on to.
            CrashReporter.getInstance().init(app);
            IllegalStateException boom = new IllegalStateException("boom");
            Thread crashing = new Thread(() -> {
                throw boom;
            });
            crashing.start();
            // Waits up to 15 seconds for the hand-over; the mail must have been sent by then,
            // since the next line expects exactly one message at once.
            for (long end = System.currentTimeMillis() + 15000; handedOn.isEmpty() && System.currentTimeMillis() < end; ) {
                Thread.sleep(10);
            }
            assertEquals(1, receiver.messages().size());
            SmtpReceiver.Mail mail = receiver.messages().get(0);
            assertEquals(List.of("crash-report@mail.example"), mail.to);
            assertEquals("crash-report@mail.example", mail.user);
            // Parses the raw DATA the receiver captured so the subject and body can be read.
            MimeMessage message = new MimeMessage(Session.getInstance(new Properties()),
                    new ByteArrayInputStream(mail.data.getBytes(UTF_8)));
            assertEquals(app.getString(R.string.app_name), message.getSubject());
            String report = (String) message.getContent();
            assertTrue(report.contains("versionName: 5.1.20.0930<br>"));
            assertTrue(report.contains("java.lang.IllegalStateException: boom"));
            Object[] handed = (Object[]) handedOn.get(0);
            // The very same thread and exception object must be passed on, not copies.
            assertSame(crashing, handed[0]);
            assertSame(boom, handed[1]);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(original);
            System.setProperties(saved);
            receiver.stop();
        }
    }
}
