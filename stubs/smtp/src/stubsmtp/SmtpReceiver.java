/*
 * 崩溃报告邮件的替身收信端: a stand-in mail receiver on this machine for the app's crash reports (JDK only).
 *
 * app.core.CrashReporter mails each crash through app.core.ReportMailer (JavaMail, SMTP with AUTH). Runs and
 * tests point the mail at this receiver with the system properties mail.smtp.host / mail.smtp.port; it speaks
 * SMTP for real (EHLO/HELO, AUTH PLAIN/LOGIN, MAIL FROM, RCPT TO, DATA, RSET, NOOP, QUIT) and keeps every
 * message it accepts, as sent (headers and body, dot-stuffing undone). Any login is accepted and recorded.
 *
 * Run:   java -cp <classes> stubsmtp.SmtpReceiver <port>    (prints each message as it arrives)
 * Tests: SmtpReceiver r = SmtpReceiver.start(0); r.port(); r.messages(); r.stop();
 */
package stubsmtp;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.function.Consumer;

/**
 * Binds only the loopback address and serves each connection on its own daemon thread, appending
 * accepted messages to one list that both sessions and messages() guard by synchronizing on it.
 * Unlike a mail server, it delivers nothing: every RCPT TO address gets 250, MAIL is taken with or
 * without a prior AUTH, and messages exist only in memory until stop or the end of the process.
 */
public class SmtpReceiver {

    /** One message received: the login used, the envelope and the message text. */
    public static class Mail {
        public final String user;
        public final String from;
        public final List<String> to;
        public final String data;

        Mail(String user, String from, List<String> to, String data) {
            this.user = user;
            this.from = from;
            this.to = to;
            this.data = data;
        }
    }

    private final ServerSocket socket;
    private final List<Mail> messages = new ArrayList<>();
    private Consumer<Mail> onMail = mail -> { };

    private SmtpReceiver(int port) throws IOException {
        socket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(this::accept, "smtp-receiver");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public static SmtpReceiver start(int port) throws IOException {
        return new SmtpReceiver(port);
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        if (args.length < 1) {
            System.err.println("usage: java stubsmtp.SmtpReceiver <port>");
            System.exit(2);
        }
        SmtpReceiver receiver = start(Integer.parseInt(args[0]));
        receiver.onMail = mail -> System.out.println("mail from " + mail.from + " to " + mail.to + "\n" + mail.data);
        System.out.println("smtp receiver at 127.0.0.1:" + receiver.port());
        Thread.currentThread().join();     // 一直收信, 直到进程结束
    }

    public int port() {
        return socket.getLocalPort();
    }

    /** The messages received so far, oldest first. */
    public List<Mail> messages() {
        synchronized (messages) {
            return new ArrayList<>(messages);
        }
    }

    public void stop() throws IOException {
        socket.close();
    }

    private void accept() {
        while (!socket.isClosed()) {
            try {
                Socket client = socket.accept();
                Thread session = new Thread(() -> serve(client), "smtp-session");
                session.setDaemon(true);
                session.start();
            } catch (IOException e) {
                return;     // 已停止
            }
        }
    }

    // 一个连接上的 SMTP 会话
    private void serve(Socket client) {
        try (Socket s = client) {
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
            OutputStream out = s.getOutputStream();
            String user = null;
            String from = null;
            List<String> to = new ArrayList<>();
            reply(out, "220 localhost stand-in SMTP receiver");
            String line;
            while ((line = in.readLine()) != null) {
                String command = line.length() < 4 ? line.toUpperCase() : line.substring(0, 4).toUpperCase();
                if (command.equals("EHLO")) {
                    reply(out, "250-localhost\r\n250-AUTH PLAIN LOGIN\r\n250 8BITMIME");
                } else if (command.equals("HELO")) {
                    reply(out, "250 localhost");
                } else if (command.equals("AUTH")) {
                    // AUTH is taken at any point, even after a successful login, and each time it
                    // replaces the recorded user (null after an unknown mechanism), whereas RFC
                    // 4954 has a server answer 503 to a second AUTH in one session.
                    user = login(line, in, out);
                } else if (line.toUpperCase().startsWith("MAIL FROM:")) {
                    // A second MAIL FROM silently starts a new transaction and drops the
                    // recipients collected so far, whereas RFC 5321 answers 503 to MAIL while a
                    // transaction is open.
                    from = address(line);
                    to = new ArrayList<>();
                    reply(out, "250 OK");
                } else if (line.toUpperCase().startsWith("RCPT TO:")) {
                    if (from == null) {
                        reply(out, "503 MAIL first");
                    } else {
                        to.add(address(line));
                        reply(out, "250 OK");
                    }
                } else if (command.equals("DATA")) {
                    if (to.isEmpty()) {
                        reply(out, "503 RCPT first");
                        continue;
                    }
                    reply(out, "354 End data with <CR><LF>.<CR><LF>");
                    Mail mail = new Mail(user, from, to, data(in));
                    synchronized (messages) {
                        messages.add(mail);
                    }
                    onMail.accept(mail);
                    from = null;
                    to = new ArrayList<>();
                    reply(out, "250 OK queued");
                } else if (command.equals("RSET")) {
                    from = null;
                    to = new ArrayList<>();
                    reply(out, "250 OK");
                } else if (command.equals("NOOP")) {
                    reply(out, "250 OK");
                } else if (command.equals("QUIT")) {
                    reply(out, "221 Bye");
                    return;
                } else {
                    reply(out, "502 Command not implemented");
                }
            }
        } catch (IOException e) {
            // 对方断开
        }
    }

    // AUTH PLAIN [initial] 或 AUTH LOGIN: 收下用户名, 任何密码都接受
    private static String login(String line, BufferedReader in, OutputStream out) throws IOException {
        String[] parts = line.trim().split(" ");
        String mechanism = parts.length > 1 ? parts[1].toUpperCase() : "";
        String user;
        if (mechanism.equals("PLAIN")) {
            String encoded = parts.length > 2 ? parts[2] : ask(in, out, "");
            String[] fields = decode(encoded).split("\0", -1);    // authzid \0 authcid \0 password
            user = fields.length > 1 ? fields[1] : "";
        } else if (mechanism.equals("LOGIN")) {
            user = decode(ask(in, out, base64("Username:")));
            ask(in, out, base64("Password:"));
        } else {
            reply(out, "504 Unrecognized authentication type");
            return null;
        }
        reply(out, "235 Authentication successful");
        return user;
    }

    private static String ask(BufferedReader in, OutputStream out, String challenge) throws IOException {
        reply(out, "334 " + challenge);
        String answer = in.readLine();
        return answer == null ? "" : answer.trim();
    }

    // DATA 的内容, 到单独一行的 "." 为止
    private static String data(BufferedReader in) throws IOException {
        StringBuilder data = new StringBuilder();
        String line;
        while ((line = in.readLine()) != null && !line.equals(".")) {
            data.append(line.startsWith(".") ? line.substring(1) : line).append("\r\n");
        }
        return data.toString();
    }

    // "MAIL FROM:<a@b> SIZE=1" -> "a@b"
    private static String address(String line) {
        String rest = line.substring(line.indexOf(':') + 1).trim();
        int open = rest.indexOf('<');
        int close = rest.indexOf('>');
        return open >= 0 && close > open ? rest.substring(open + 1, close) : rest.split(" ")[0];
    }

    private static String decode(String text) {
        return new String(Base64.getDecoder().decode(text), StandardCharsets.UTF_8);
    }

    private static String base64(String text) {
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    private static void reply(OutputStream out, String text) throws IOException {
        out.write((text + "\r\n").getBytes(StandardCharsets.UTF_8));
        out.flush();
    }
}
