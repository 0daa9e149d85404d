/*
 * 校园卡服务器的替身: a stand-in for the campus card server, for runs and tests here (JDK only).
 *
 * It answers POST <any prefix>/<ApiName> (the app posts to <serverAddress>/<ApiName>, e.g.
 * http://127.0.0.1:PORT/app/AccountLogin) with the XML the app's ResponseParser reads:
 *   <Root><Code>1</Code><Msg>...</Msg><Field>...</Field><Table>...</Table><Row>...<Table>...</Table></Row></Root>
 * Code other than 1 is a failure whose Msg the app shows. Request bodies (and query strings) are form-encoded
 * Key=value&Key=value, as app.core.RequestBuilder writes them.
 * Every reply sets the session cookie (its header holds a ';'); GetRandomNumber gives the session an 8-character
 * Random, and password parameters are decrypted with it by the rule of app.core.Crypto.encryptDes.
 * Every reply is computed from the in-memory State, seeded from a plain-text file (stubs/server/seed.txt).
 *
 * Run:   java -cp <classes> stubserver.StubServer <port> [seedfile]
 * Tests: StubServer s = StubServer.start(0); s.address(); s.state(); s.calls(); s.stop();
 *
 * The API handlers live in one class per area (SessionApi, ...). Each public method `Reply ApiName(Call c)` of
 * an area answers the API of that name. Adding an area = one new file + one line in AREAS.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class StubServer {
    // 业务区: 每个类的公共方法 Reply 接口名(Call) 响应同名接口
    static final Class<?>[] AREAS = {
            SessionApi.class,
            MoneyApi.class, QrApi.class, BillApi.class, H5Api.class,
            AccountApi.class,
            CardApi.class,
            MessageApi.class,
    };

    public static final String DEFAULT_SEED = "stubs/server/seed.txt";
    static final String COOKIE = "SESSIONID";

    private final HttpServer http;
    private final State state;
    private final Map<String, Handler> handlers = new HashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();
    private final Map<String, String> loginSessions = new HashMap<>();  // AccNum -> 最近登录的会话
    private final List<Call> calls = new ArrayList<>();
    private final SecureRandom random = new SecureRandom();

    private record Handler(Object area, Method method) {
    }

    /** One session per cookie. */
    public static class Session {
        public final String id;
        public String random;   // 最近一次 GetRandomNumber
        public String accNum;   // 已登录的账户, 未登录为 null

        Session(String id) {
            this.id = id;
        }
    }

    /** One request: its API name, parameters and session, with the state it works on. */
    public static class Call {
        public final String api;
        public final Map<String, String> params;
        public final Session session;
        public final State state;
        public final StubServer server;

        Call(String api, Map<String, String> params, Session session, State state, StubServer server) {
            this.api = api;
            this.params = params;
            this.session = session;
            this.state = state;
            this.server = server;
        }

        /** The parameter, "" when absent. */
        public String p(String key) {
            String value = params.get(key);
            return value == null ? "" : value;
        }

        /** The parameter decrypted with this session's Random; null when it does not decrypt. */
        public String password(String key) {
            return decrypt(p(key), session.random);
        }
    }

    /** An XML reply: Code, Msg, plain fields, root Tables, and Rows each holding nested Tables. */
    public static class Reply {
        private final String code;
        private final String msg;
        private final Map<String, String> fields = new LinkedHashMap<>();
        private final List<Map<String, String>> tables = new ArrayList<>();
        private final List<Map<String, String>> rows = new ArrayList<>();
        private final List<List<? extends Map<String, String>>> rowTables = new ArrayList<>();

        private Reply(String code, String msg) {
            this.code = code;
            this.msg = msg;
        }

        public static Reply ok() {
            return new Reply("1", "成功");
        }

        public static Reply ok(String msg) {
            return new Reply("1", msg);
        }

        public static Reply fail(String msg) {
            return new Reply("0", msg);
        }

        public Reply field(String key, Object value) {
            fields.put(key, value == null ? "" : String.valueOf(value));
            return this;
        }

        /** Copies these keys of a record as fields ("" when the record lacks one). */
        public Reply fields(Map<String, String> rec, String... keys) {
            for (String key : keys) {
                field(key, rec.get(key));
            }
            return this;
        }

        public Reply table(Map<String, String> table) {
            tables.add(table);
            return this;
        }

        /** A Row with its nested Tables; the app keeps the place of a Row without a Table. */
        public Reply row(Map<String, String> row, List<? extends Map<String, String>> nested) {
            rows.add(row);
            rowTables.add(nested);
            return this;
        }

        public String code() {
            return code;
        }

        /** A reply sent as it is, not as XML: an H5 page or a JSON answer. */
        public static Reply plain(String contentType, String body) {
            Reply reply = new Reply("1", "");
            reply.contentType = contentType;
            reply.body = body;
            return reply;
        }

        private String contentType = "text/xml; charset=UTF-8";
        private String body;    // plain 回复的正文, XML 回复为 null

        public String xml() {
            StringBuilder out = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Root>\n");
            element(out, "Code", code);
            element(out, "Msg", msg);
            for (Map.Entry<String, String> e : fields.entrySet()) {
                element(out, e.getKey(), e.getValue());
            }
            for (Map<String, String> table : tables) {
                out.append("<Table>");
                columns(out, table);
                out.append("</Table>\n");
            }
            for (int i = 0; i < rows.size(); i++) {
                out.append("<Row>");
                columns(out, rows.get(i));
                for (Map<String, String> table : rowTables.get(i)) {
                    out.append("<Table>");
                    columns(out, table);
                    out.append("</Table>");
                }
                out.append("</Row>\n");
            }
            return out.append("</Root>\n").toString();
        }

        private static void columns(StringBuilder out, Map<String, String> columns) {
            for (Map.Entry<String, String> e : columns.entrySet()) {
                out.append('<').append(e.getKey()).append('>').append(escape(e.getValue()))
                        .append("</").append(e.getKey()).append('>');
            }
        }

        private static void element(StringBuilder out, String name, String text) {
            out.append('<').append(name).append('>').append(escape(text)).append("</").append(name).append(">\n");
        }

        private static String escape(String text) {
            if (text == null) {
                return "";
            }
            return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        }
    }

    private StubServer(int port, State state) throws IOException {
        this.state = state;
        for (Class<?> areaClass : AREAS) {
            Object area;
            try {
                area = areaClass.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("area " + areaClass.getName(), e);
            }
            for (Method method : areaClass.getMethods()) {
                if (method.getDeclaringClass() != areaClass || method.getReturnType() != Reply.class
                        || method.getParameterCount() != 1 || method.getParameterTypes()[0] != Call.class) {
                    continue;
                }
                if (handlers.put(method.getName(), new Handler(area, method)) != null) {
                    throw new IllegalStateException("two handlers for " + method.getName());
                }
            }
        }
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    /** Starts on this port (0 = a free one) with the seed file of the system property stubserver.seed, else DEFAULT_SEED. */
    public static StubServer start(int port) throws IOException {
        return start(port, Path.of(System.getProperty("stubserver.seed", DEFAULT_SEED)));
    }

    public static StubServer start(int port, Path seed) throws IOException {
        return new StubServer(port, State.load(seed));
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("usage: java stubserver.StubServer <port> [seedfile]");
            System.exit(2);
        }
        int port = Integer.parseInt(args[0]);
        StubServer server = args.length > 1 ? start(port, Path.of(args[1])) : start(port);
        System.out.println("stub server at " + server.address());
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** The server address the app is set to. */
    public String address() {
        return "http://127.0.0.1:" + port() + "/app";
    }

    public void stop() {
        http.stop(0);
    }

    /** The data; lock it (synchronized (s.state())) while a request may be running. */
    public State state() {
        return state;
    }

    /** The requests served so far, oldest first. */
    public List<Call> calls() {
        synchronized (state) {
            return new ArrayList<>(calls);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String api = path.substring(path.lastIndexOf('/') + 1);
            Map<String, String> params = new LinkedHashMap<>();
            parseForm(exchange.getRequestURI().getRawQuery(), params);
            parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), params);
            Handler handler = handlers.get(api);
            if (handler == null) {
                send(exchange, 404, "text/plain; charset=UTF-8", "no such API: " + api);
                return;
            }
            Reply reply;
            Session session;
            synchronized (state) {
                session = session(exchange.getRequestHeaders().getFirst("Cookie"));
                Call call = new Call(api, params, session, state, this);
                calls.add(call);
                reply = (Reply) handler.method.invoke(handler.area, call);
            }
            exchange.getResponseHeaders().add("Set-Cookie", COOKIE + "=" + session.id + "; Path=/");
            send(exchange, 200, reply.contentType, reply.body == null ? reply.xml() : reply.body);
        } catch (Exception e) {
            Throwable cause = e instanceof InvocationTargetException ? e.getCause() : e;
            cause.printStackTrace();
            send(exchange, 500, "text/plain; charset=UTF-8", String.valueOf(cause));
        } finally {
            exchange.close();
        }
    }

    private static void send(HttpExchange exchange, int status, String type, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static void parseForm(String form, Map<String, String> params) {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    // 会话: 按 cookie 找, 没有则新建

    private Session session(String cookieHeader) {
        if (cookieHeader != null) {
            for (String part : cookieHeader.split(";")) {
                String[] kv = part.trim().split("=", 2);
                if (kv.length == 2 && kv[0].equals(COOKIE) && sessions.containsKey(kv[1])) {
                    return sessions.get(kv[1]);
                }
            }
        }
        Session session = new Session(Long.toHexString(random.nextLong() & Long.MAX_VALUE) + Long.toHexString(System.nanoTime()));
        sessions.put(session.id, session);
        return session;
    }

    /** A new random number of this many digits. */
    public String digits(int count) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < count; i++) {
            builder.append(random.nextInt(10));
        }
        return builder.toString();
    }

    /** The session logs in as this account; an earlier login of the account ends. */
    public void login(Session session, String accNum) {
        session.accNum = accNum;
        loginSessions.put(accNum, session.id);
    }

    public void logout(Session session) {
        if (session.accNum != null && session.id.equals(loginSessions.get(session.accNum))) {
            loginSessions.remove(session.accNum);
        }
        session.accNum = null;
    }

    /** Whether this session is the account's current login. */
    public boolean loggedIn(Session session, String accNum) {
        return accNum.equals(session.accNum) && session.id.equals(loginSessions.get(accNum));
    }

    // 密码: 与 app.core.Crypto.encryptDes 同一规则 (3DES/CBC/PKCS5, 密钥 Random + "0000000000000000", IV "12347890", Base64)

    private static Cipher cipher(int mode, String random) throws Exception {
        String key = random.length() == 8 ? random + "0000000000000000" : random;
        Cipher cipher = Cipher.getInstance("DESede/CBC/PKCS5Padding");
        cipher.init(mode, SecretKeyFactory.getInstance("DESede").generateSecret(new DESedeKeySpec(key.getBytes())),
                new IvParameterSpec("12347890".getBytes()));
        return cipher;
    }

    /** Decrypts what the app encrypted with this Random; null when it does not decrypt. */
    public static String decrypt(String data, String random) {
        if (data == null || random == null) {
            return null;
        }
        try {
            byte[] plain = cipher(Cipher.DECRYPT_MODE, random).doFinal(Base64.getMimeDecoder().decode(data));
            return new String(plain, StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    /** Encrypts as the app does (for tests that post to the server themselves). */
    public static String encrypt(String data, String random) {
        try {
            byte[] encrypted = cipher(Cipher.ENCRYPT_MODE, random).doFinal(data.trim().getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(encrypted);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
