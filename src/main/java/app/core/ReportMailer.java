/*
 * Builds one UTF-8 HTML message from user to a single recipient and sends it through an
 * authenticating SMTP session. The send is one blocking call, and any failure is thrown to the
 * caller.
 */
package app.core;

import java.util.Date;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * 用 SMTP 发送 HTML 邮件（崩溃报告）。
 * 系统属性 mail.smtp.host / mail.smtp.port 设置时，代替传入的主机和默认端口 25。
 */
public class ReportMailer {
    public static void sendMail(String subject, String to, String htmlBody,
                                String user, String password, String smtpHost) throws Exception {
        Properties props = new Properties();
        props.setProperty("mail.smtp.host", System.getProperty("mail.smtp.host", smtpHost));
        props.setProperty("mail.smtp.port", System.getProperty("mail.smtp.port", "25"));
        props.setProperty("mail.smtp.auth", "true");
        Session session = Session.getInstance(props);

        MimeMessage message = new MimeMessage(session);
        message.setFrom(new InternetAddress(user));
        message.setRecipient(Message.RecipientType.TO, new InternetAddress(to));
        message.setSubject(subject, "UTF-8");
        // The html subtype sends the body as text/html.
        message.setText(htmlBody, "UTF-8", "html");
        message.setSentDate(new Date());
        // user serves as both the From address and the login name, and is paired with password for
        // authentication.
        Transport.send(message, user, password);
    }
}
