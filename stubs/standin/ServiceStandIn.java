/*
 * Stand-in for the app's backend servers, which cannot be had here: the legacy merchant host
 * (https legacy.service.example:8090), the api host (https api.service.example:8098 and the PC
 * scan login on :8099), the update fetcher (https fetcher.service.example), the user agreement
 * page that the app links (https agreement.example and agreement-h5.example) and the static home
 * site (https www.service.example), the last two on the fetcher's port. It answers every endpoint of
 * com.obrevo.shop.http.DataInterface in the shapes of com.obrevo.shop.entity.* and
 * com.valravel.updatelibrary.entity.ResultEntity, from real state kept in memory: accounts,
 * sessions, one-use SMS/voice codes, picture captchas, suppliers and their members, merchant QR
 * codes and their orders, messages, notices, banners and app versions. Nothing is really sent:
 * codes and captcha text are printed to System.out ("[server] ...") and readable through
 * lastCode(phone) / lastCaptcha().
 *
 * Only the JDK (com.sun.net.httpserver, javax.net.ssl, java.awt headless) and Gson are used.
 * The TLS ports load the key store named by the system property standin.keystore (JKS,
 * password standin.storepass, default "changeit"). Host names are expected to resolve to
 * 127.0.0.1 (e.g. -Djdk.net.hosts.file); the servers bind 127.0.0.1 only.
 */
package standin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class ServiceStandIn {

    // ---- seeded data a test or a person can log in with -----------------------------------
    /** Admin of supplier 501 and plain member of supplier 502. */
    public static final String PHONE_ADMIN = "13800000001";
    public static final String PASSWORD_ADMIN = "admin123";
    /** Plain member of supplier 501 only. */
    public static final String PHONE_MEMBER = "13800000002";
    public static final String PASSWORD_MEMBER = "member123";
    /** Admin of supplier 502. */
    public static final String PHONE_OTHER_ADMIN = "13800000003";
    public static final String PASSWORD_OTHER_ADMIN = "boss12345";
    /** Member of both suppliers. */
    public static final String PHONE_BOTH = "13800000004";
    public static final String PASSWORD_BOTH = "both12345";
    /** In no supplier at all (switchToSupplier answers 60021). */
    public static final String PHONE_NO_SUPPLIER = "13800000005";
    public static final String PASSWORD_NO_SUPPLIER = "alone1234";
    public static final String SUPPLIER_ID = "501";
    public static final String OTHER_SUPPLIER_ID = "502";
    /** Merchant QR codes (legacy host): two of merchant M001, one of merchant M002. */
    public static final String MERCHANT_CODE_ID = "10001";
    public static final String MERCHANT_PASSWORD = "111111";
    public static final String MERCHANT_CODE_ID_2 = "10002";
    public static final String MERCHANT_PASSWORD_2 = "222222";
    public static final String OTHER_MERCHANT_CODE_ID = "20001";
    public static final String OTHER_MERCHANT_PASSWORD = "333333";
    public static final int LATEST_VERSION_CODE = 2;
    public static final String LATEST_VERSION_NAME = "1.1.0";
    /** The key ModifyPhoneActivity decrypts the captcha with (a placeholder in the app). */
    public static final String DES_KEY = "DES_KEY_PLACEHOLDER";

    // ---- JVM-wide keys (System properties, shared by every class loader) --------------------
    private static final String P_STARTED = "standin.started";
    private static final String P_CODE = "standin.code.";
    private static final String P_CAPTCHA = "standin.captcha";
    private static final String P_DOWN = "standin.down";
    private static final String P_QR_SECRET = "standin.qrsecret";

    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final SecureRandom RND = new SecureRandom();
    private static final long MINUTE = 60_000L;
    private static final long CODE_TTL = 5 * MINUTE;
    private static final long SESSION_TTL = 7 * 24 * 60 * MINUTE;
    private static final long PC_QR_TTL = 10 * MINUTE;
    private static final Pattern PHONE = Pattern.compile("1\\d{10}");
    private static final Pattern DATE = Pattern.compile("\\d{4}-\\d{2}-\\d{2}");

    private static final int TPL_LOGIN = 1, TPL_RESET = 2, TPL_CHANGE_PHONE = 3;

    /** State of the servers started by this class loader (null in other loaders). */
    private static State state;

    private ServiceStandIn() {
    }

    // =========================================================================================
    // Public API
    // =========================================================================================

    /**
     * Binds all five ports once per JVM and seeds the data. Returns quietly if they are already
     * bound (by this or another class loader, or another process). Requests are served on the
     * servers' own daemon threads.
     */
    public static synchronized void start() {
        if (System.getProperty(P_STARTED) != null) {
            return;
        }
        synchronized (System.getProperties()) { // one lock for every class loader of the JVM
            if (System.getProperty(P_STARTED) != null) {
                return;
            }
            if (System.getProperty(P_QR_SECRET) == null) {
                System.setProperty(P_QR_SECRET, hex(16));
            }
            State s = new State();
            String result = s.bindAll();
            System.setProperty(P_STARTED, result);
            if ("running".equals(result)) {
                state = s;
            }
        }
    }

    /** Starts the servers and keeps running, printing the seeded accounts. */
    public static void main(String[] args) throws InterruptedException {
        System.setProperty("standin.verbose", System.getProperty("standin.verbose", "true"));
        start();
        if (state == null) {
            System.out.println("[server] not started: " + System.getProperty(P_STARTED));
            return;
        }
        synchronized (state) {
            state.printSeed();
        }
        System.out.println("[server] a PC login QR code (valid 10 minutes, more at "
                + "https://api.service.example:8099/qrCode/new): " + newPcLoginQr());
        new CountDownLatch(1).await();
    }

    /** The last SMS/voice code sent to that phone, or null. */
    public static String lastCode(String phone) {
        return System.getProperty(P_CODE + phone);
    }

    /** While down, every request is answered 503, as by a server that is out of service. */
    public static void down(boolean down) {
        if (down) {
            System.setProperty(P_DOWN, "true");
        } else {
            System.clearProperty(P_DOWN);
        }
    }

    /** The text of the last picture captcha made, or null. */
    public static String lastCaptcha() {
        return System.getProperty(P_CAPTCHA);
    }

    /**
     * Makes the content of a PC login QR code as the web portal would show it: a JWT whose
     * payload holds "qrCodeId", signed with this JVM's secret, pending for 10 minutes. Scanning
     * it and posting it to /qrLogin with a valid session logs the PC in (once).
     */
    public static String newPcLoginQr() {
        start();
        String id = hex(8);
        long exp = Instant.now().getEpochSecond() + PC_QR_TTL / 1000;
        String header = b64url("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(UTF8));
        StringBuilder payload = new StringBuilder("{\"qrCodeId\":\"" + id + "\",\"exp\":" + exp + "}");
        while (payload.toString().getBytes(UTF8).length % 3 != 0) {
            payload.insert(1, ' '); // no '=' padding needed in base64url
        }
        String body = header + "." + b64url(payload.toString().getBytes(UTF8));
        return body + "." + b64url(hmac(body));
    }

    // =========================================================================================
    // Model
    // =========================================================================================

    static final class Account {
        String userId, phone, password, nickName, email, pushId;
    }

    static final class Supplier {
        String id, name;
    }

    static final class Member {
        String id, supplierId, userId, phone, post, email, linkType, innerAccount, remark;
        boolean admin;
    }

    static final class Session {
        String token, userId, codeId, deviceId, sdkToken;
        long expires;
    }

    static final class Code {
        String code;
        long expires;
        int wrongTries;
    }

    static final class Merchant {
        String merchId, merchName, merchShort, linkMan, linkTel, email, address;
    }

    static final class QrCode {
        String codeId, name, merchId, password;
        double discount;
    }

    static final class Order {
        String orderId, codeId, phone, transDate, status;
        BigDecimal amount;
    }

    static final class Message {
        String userId, title, content, pushDate;
        boolean read;
    }

    /** A reply that is not JSON (images, downloads, pages). */
    static final class Raw {
        final int status;
        final String type;
        final byte[] body;

        Raw(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }
    }

    /** Ends a request with a bare HTTP status. */
    static final class HttpError extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;

        HttpError(int status, String msg) {
            super(msg);
            this.status = status;
        }
    }

    static final class Req {
        String method, path, host;
        Map<String, String> headers = new HashMap<>();
        JsonObject params = new JsonObject();

        String param(String key) {
            JsonElement e = params.get(key);
            if (e == null || e.isJsonNull()) {
                return null;
            }
            return e.isJsonPrimitive() ? e.getAsString() : e.toString();
        }

        /** Non-empty text or null. */
        String text(String key) {
            String v = param(key);
            return v == null || v.trim().isEmpty() ? null : v.trim();
        }

        int intParam(String key, int def) {
            String v = text(key);
            if (v == null) {
                return def;
            }
            try {
                return new BigDecimal(v).intValue();
            } catch (NumberFormatException e) {
                return def;
            }
        }

        String header(String name) {
            return headers.get(name.toLowerCase(Locale.ROOT));
        }
    }

    interface Handler {
        Object handle(Req r) throws Exception;
    }

    // =========================================================================================
    // Servers and state
    // =========================================================================================

    static final class State {
        final Map<String, Account> accounts = new LinkedHashMap<>();
        final Map<String, Supplier> suppliers = new LinkedHashMap<>();
        final Map<String, Member> members = new LinkedHashMap<>();
        final Map<String, Session> sessions = new HashMap<>();
        final Map<String, Code> codes = new HashMap<>();          // phone#template
        final Map<String, Code> captchas = new HashMap<>();       // captcha token
        final Map<String, Merchant> merchants = new LinkedHashMap<>();
        final Map<String, QrCode> qrCodes = new LinkedHashMap<>();
        final List<Order> orders = new ArrayList<>();
        final List<Message> messages = new ArrayList<>();
        final Set<String> usedPcQr = new HashSet<>();
        final List<HttpServer> servers = new ArrayList<>();
        final Map<String, byte[]> files = new HashMap<>();
        int nextUserId = 2001;
        final boolean verbose = Boolean.getBoolean("standin.verbose");

        // ---------------------------------------------------------------- binding
        String bindAll() {
            String ksPath = System.getProperty("standin.keystore");
            if (ksPath == null || ksPath.isEmpty()) {
                throw new IllegalStateException("standin: system property standin.keystore (JKS with the"
                        + " service.example certificate) is not set");
            }
            SSLContext ssl;
            try {
                char[] pass = System.getProperty("standin.storepass", "changeit").toCharArray();
                KeyStore ks = KeyStore.getInstance("JKS");
                try (InputStream in = new FileInputStream(ksPath)) {
                    ks.load(in, pass);
                }
                KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                kmf.init(ks, pass);
                ssl = SSLContext.getInstance("TLS");
                ssl.init(kmf.getKeyManagers(), null, null);
            } catch (Exception e) {
                throw new IllegalStateException("standin: cannot load key store " + ksPath, e);
            }
            seed();
            AtomicInteger n = new AtomicInteger();
            ExecutorService pool = Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "standin-" + n.incrementAndGet());
                t.setDaemon(true);
                return t;
            });
            try {
                add(ssl, 8090, "legacy", legacyRoutes(), pool);
                add(ssl, 8098, "api", apiRoutes(), pool);
                add(ssl, 8099, "api:8099", pcRoutes(), pool);
                Map<String, Object[]> port443 = fetcherRoutes();
                port443.putAll(wwwRoutes());
                add(ssl, 443, "fetcher", port443, pool);
            } catch (IOException e) {
                for (HttpServer s : servers) {
                    s.stop(0);
                }
                pool.shutdown();
                System.err.println("[server] stand-in not started here, a port is taken (" + e
                        + "); assuming another process serves it");
                return "elsewhere: " + e;
            }
            // Started from a daemon thread, so the servers' dispatcher threads are daemons too.
            Thread starter = new Thread(() -> {
                for (HttpServer s : servers) {
                    s.start();
                }
            }, "standin-start");
            starter.setDaemon(true);
            starter.start();
            try {
                starter.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            System.out.println("[server] stand-in listening on 127.0.0.1: https 8090 8098 8099 443");
            return "running";
        }

        void add(SSLContext ssl, int port, String name, Map<String, Object[]> routes, ExecutorService pool)
                throws IOException {
            InetSocketAddress addr = new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port);
            HttpsServer server = HttpsServer.create(addr, 50);
            server.setHttpsConfigurator(new HttpsConfigurator(ssl));
            server.createContext("/", ex -> serve(ex, name, routes));
            server.setExecutor(pool);
            servers.add(server);
        }

        // ---------------------------------------------------------------- dispatch
        void serve(HttpExchange ex, String name, Map<String, Object[]> routes) {
            String path = ex.getRequestURI().getPath();
            try {
                if (System.getProperty(P_DOWN) != null) {
                    throw new HttpError(503, "Service Unavailable");
                }
                if (path.length() > 1 && path.endsWith("/")) {
                    path = path.substring(0, path.length() - 1);
                }
                Object[] route = routes.get(path);
                if (route == null) {
                    for (Map.Entry<String, Object[]> e : routes.entrySet()) {
                        if (e.getKey().endsWith("/") && path.startsWith(e.getKey())) {
                            route = e.getValue();
                        }
                    }
                }
                if (route == null) {
                    throw new HttpError(404, "Not Found");
                }
                String method = ex.getRequestMethod();
                if (!route[0].equals(method) && !("HEAD".equals(method) && "GET".equals(route[0]))) {
                    ex.getResponseHeaders().add("Allow", (String) route[0]);
                    throw new HttpError(405, "Method Not Allowed");
                }
                Req r = parse(ex, path);
                Object out;
                synchronized (this) {
                    out = ((Handler) route[1]).handle(r);
                }
                if (out instanceof Raw) {
                    Raw raw = (Raw) out;
                    send(ex, raw.status, raw.type, raw.body);
                } else {
                    String json = GSON.toJson((JsonElement) out);
                    if (verbose) {
                        String line = method + " " + name + " " + path + " " + r.params + " -> " + json;
                        System.out.println("[server] " + (line.length() > 400 ? line.substring(0, 400) + "..." : line));
                    }
                    send(ex, 200, "application/json;charset=UTF-8", json.getBytes(UTF8));
                }
            } catch (HttpError e) {
                if (verbose) {
                    System.out.println("[server] " + ex.getRequestMethod() + " " + name + " " + path + " -> " + e.status);
                }
                JsonObject body = json("status", e.status, "error", e.getMessage(), "path", path);
                sendQuietly(ex, e.status, GSON.toJson(body).getBytes(UTF8));
            } catch (Throwable e) {
                System.out.println("[server] " + name + " " + path + " failed: " + e);
                e.printStackTrace(System.out);
                sendQuietly(ex, 500, GSON.toJson(json("status", 500, "error", String.valueOf(e))).getBytes(UTF8));
            } finally {
                ex.close();
            }
        }

        Req parse(HttpExchange ex, String path) throws IOException {
            Req r = new Req();
            r.method = ex.getRequestMethod();
            r.path = path;
            for (Map.Entry<String, List<String>> h : ex.getRequestHeaders().entrySet()) {
                if (!h.getValue().isEmpty()) {
                    r.headers.put(h.getKey().toLowerCase(Locale.ROOT), h.getValue().get(0));
                }
            }
            r.host = r.header("host");
            form(ex.getRequestURI().getRawQuery(), r.params);
            byte[] bytes = readAll(ex.getRequestBody());
            String body = new String(bytes, UTF8).trim();
            if (body.isEmpty()) {
                return r;
            }
            String type = String.valueOf(r.header("content-type")).toLowerCase(Locale.ROOT);
            if (type.contains("json") || body.startsWith("{") || body.startsWith("[")) {
                JsonElement e;
                try {
                    JsonReader reader = new JsonReader(new StringReader(body));
                    reader.setLenient(false);
                    e = GSON.getAdapter(JsonElement.class).read(reader);
                    if (reader.peek() != JsonToken.END_DOCUMENT) {
                        throw new IOException("trailing data");
                    }
                } catch (Exception bad) {
                    throw new HttpError(400, "Bad JSON: " + bad.getMessage());
                }
                if (e == null || !e.isJsonObject()) {
                    throw new HttpError(400, "Bad JSON: a JSON object is expected");
                }
                for (Map.Entry<String, JsonElement> f : e.getAsJsonObject().entrySet()) {
                    r.params.add(f.getKey(), f.getValue());
                }
            } else {
                form(body, r.params);
            }
            return r;
        }

        // ---------------------------------------------------------------- sessions and codes
        Session newSession(String userId, String codeId) {
            Session s = new Session();
            s.token = hex(16);
            s.userId = userId;
            s.codeId = codeId;
            s.expires = now() + SESSION_TTL;
            sessions.put(s.token, s);
            return s;
        }

        Session session(String token, boolean legacy) {
            if (token == null) {
                return null;
            }
            Session s = sessions.get(token.trim());
            if (s == null) {
                return null;
            }
            if (s.expires < now()) {
                sessions.remove(s.token);
                return null;
            }
            return (legacy ? s.codeId : s.userId) == null ? null : s;
        }

        /** The api session from the "token" header. */
        Session apiSession(Req r) {
            return session(r.header("token"), false);
        }

        /** The api session from the "token" param (endpoints that send one), else the header. */
        Session apiSessionParam(Req r) {
            String t = r.text("token");
            return session(t != null ? t : r.header("token"), false);
        }

        void sendCode(String phone, int template, int channel) {
            Code c = new Code();
            // Login and reset codes have 4 digits; the change-phone screen asks for 6.
            c.code = template == TPL_CHANGE_PHONE ? String.format(Locale.ROOT, "%06d", RND.nextInt(1000000))
                    : String.format(Locale.ROOT, "%04d", RND.nextInt(10000));
            c.expires = now() + CODE_TTL;
            codes.put(phone + "#" + template, c);
            System.setProperty(P_CODE + phone, c.code);
            String what = template == TPL_LOGIN ? "login" : template == TPL_RESET ? "reset password" : "change phone";
            System.out.println("[server] " + (channel == 2 ? "voice" : "SMS") + " code for " + phone + ": "
                    + c.code + " (" + what + ", valid 5 minutes)");
        }

        /** null when the code is right (and then used up), else the error reply. */
        JsonObject checkCode(String phone, int template, String code) {
            Code c = codes.get(phone + "#" + template);
            if (c == null) {
                return err(10004, "验证码错误，请重新获取");
            }
            if (c.expires < now()) {
                codes.remove(phone + "#" + template);
                return err(10005, "验证码已过期，请重新获取");
            }
            if (code == null || !c.code.equals(code.trim())) {
                if (++c.wrongTries >= 5) {
                    codes.remove(phone + "#" + template);
                }
                return err(10004, "验证码错误");
            }
            codes.remove(phone + "#" + template);
            return null;
        }

        Account byPhone(String phone) {
            for (Account a : accounts.values()) {
                if (a.phone.equals(phone)) {
                    return a;
                }
            }
            return null;
        }

        Account newAccount(String phone) {
            Account a = new Account();
            a.userId = String.valueOf(nextUserId++);
            a.phone = phone;
            a.nickName = "用户" + phone.substring(phone.length() - 4);
            accounts.put(a.userId, a);
            System.out.println("[server] new account " + a.userId + " for " + phone);
            return a;
        }

        JsonObject loginReply(Account a) {
            Session s = newSession(a.userId, null);
            return json("code", 0, "msg", "登录成功", "data", json("phone", a.phone, "token", s.token,
                    "merchId", a.userId, "userId", a.userId, "nickName", a.nickName));
        }

        // ---------------------------------------------------------------- api host (8098)
        Map<String, Object[]> apiRoutes() {
            Map<String, Object[]> m = new LinkedHashMap<>();
            m.put("/sendCode", post(this::sendCodeEndpoint));
            m.put("/loginCode", post(this::loginCode));
            m.put("/loginPw", post(this::loginPw));
            m.put("/loginLocalPhoneV2", post(this::loginOneKey));
            m.put("/updatePw", post(this::updatePw));
            m.put("/checkVersion", post(this::checkVersion));
            m.put("/app/team/token", post(this::sdkToken));
            m.put("/app/team/userMessageList", post(this::messageList));
            m.put("/app/team/userUnreadMessage", post(this::unread));
            m.put("/app/team/userRead", post(this::markRead));
            m.put("/app/team/saveUserPushId", post(this::savePushId));
            m.put("/app/team/switchToSupplier", post(this::switchSupplier));
            m.put("/app/team/getDetail", post(this::memberDetail));
            m.put("/app/team/delSuppTeam", post(this::deleteMember));
            m.put("/app/team/changeAdmin", post(this::changeAdmin));
            m.put("/app/team/captcha", post(this::captcha));
            m.put("/app/team/checkCaptcha", post(this::checkCaptcha));
            m.put("/app/team/updatePhone", post(this::updatePhone));
            return m;
        }

        Object sendCodeEndpoint(Req r) {
            String phone = r.text("phone");
            int channel = r.intParam("channelType", 1);
            int template = r.intParam("templateId", 0);
            if (phone == null || !PHONE.matcher(phone).matches()) {
                return err(10006, "手机号格式不正确");
            }
            if (channel != 1 && channel != 2) {
                return err(10003, "channelType 只能是 1（短信）或 2（语音）");
            }
            if (template == TPL_RESET && byPhone(phone) == null) {
                return err(10001, "该手机号未注册");
            }
            if (template != TPL_LOGIN && template != TPL_RESET) {
                return err(10003, "templateId 不正确");
            }
            sendCode(phone, template, channel);
            return json("code", 0, "msg", channel == 2 ? "语音验证码已发送" : "短信验证码已发送");
        }

        Object loginCode(Req r) {
            String phone = r.text("phone");
            if (phone == null || !PHONE.matcher(phone).matches()) {
                return err(10006, "手机号格式不正确");
            }
            JsonObject bad = checkCode(phone, TPL_LOGIN, r.text("code"));
            if (bad != null) {
                return bad;
            }
            Account a = byPhone(phone);
            return loginReply(a != null ? a : newAccount(phone));
        }

        Object loginPw(Req r) {
            String phone = r.text("phone"), password = r.param("password");
            if (phone == null || password == null || password.isEmpty()) {
                return err(10003, "请输入手机号和密码");
            }
            Account a = byPhone(phone);
            if (a == null) {
                return err(10001, "该手机号未注册");
            }
            if (a.password == null) {
                return err(10009, "该账号未设置密码，请使用验证码登录");
            }
            if (!a.password.equals(password)) {
                return err(10002, "密码错误");
            }
            return loginReply(a);
        }

        Object loginOneKey(Req r) {
            JsonElement sdk = r.params.get("sdkParams");
            JsonObject params = null;
            try {
                if (sdk != null && sdk.isJsonObject()) {
                    params = sdk.getAsJsonObject();
                } else if (sdk != null && sdk.isJsonPrimitive()) {
                    params = GSON.fromJson(sdk.getAsString(), JsonObject.class);
                }
            } catch (Exception ignored) {
                params = null;
            }
            if (params == null || !params.has("token") || params.get("token").isJsonNull()) {
                return err(10003, "缺少一键登录参数");
            }
            String token = params.get("token").getAsString();
            String phone = token.startsWith("sim:") ? token.substring(4).replaceAll("[^0-9]", "") : "";
            if (phone.length() == 13 && phone.startsWith("86")) {
                phone = phone.substring(2);
            }
            if (!PHONE.matcher(phone).matches()) {
                return err(10008, "一键登录校验失败，请使用其他方式登录");
            }
            Account a = byPhone(phone);
            return loginReply(a != null ? a : newAccount(phone));
        }

        Object updatePw(Req r) {
            String phone = r.text("phone"), password = r.param("password");
            if (phone == null || !PHONE.matcher(phone).matches()) {
                return err(10006, "手机号格式不正确");
            }
            Account a = byPhone(phone);
            if (a == null) {
                return err(10001, "该手机号未注册");
            }
            if (password == null || password.length() < 6 || password.length() > 20) {
                return err(10007, "密码长度须为6-20位");
            }
            JsonObject bad = checkCode(phone, TPL_RESET, r.text("code"));
            if (bad != null) {
                return bad;
            }
            a.password = password;
            return json("code", 0, "msg", "密码重置成功");
        }

        Object checkVersion(Req r) {
            String v = r.text("versionNum");
            int version;
            try {
                version = Integer.parseInt(v);
            } catch (Exception e) {
                return json("code", 10003, "msg", "versionNum 缺失或不是整数");
            }
            JsonObject data;
            if (version < LATEST_VERSION_CODE) {
                // The app's VersionUpdate offers the update when isNew is false (isNew = "this is
                // already the newest"), and its callers only look when downloadUrl is set.
                data = json("isNew", false, "isForce", false, "versionCode", LATEST_VERSION_CODE,
                        "versionName", LATEST_VERSION_NAME,
                        "downloadUrl", "https://fetcher.service.example/download/app-" + LATEST_VERSION_NAME + ".apk",
                        "updateContent", "1. 新增供应商团队管理\n2. 修复扫码登录偶发失败\n3. 优化消息列表加载速度",
                        "message", "发现新版本 " + LATEST_VERSION_NAME);
            } else {
                data = json("isNew", true, "isForce", false, "versionCode", LATEST_VERSION_CODE,
                        "versionName", LATEST_VERSION_NAME, "message", "已是最新版本");
            }
            return json("code", 0, "msg", "ok", "data", data);
        }

        Object sdkToken(Req r) {
            Session s = apiSessionParam(r);
            if (s == null) {
                return json("errcode", 50001, "errmsg", "登录过期", "msg", "登录过期");
            }
            Account a = accounts.get(s.userId);
            String phone = r.text("phone");
            if (phone != null && !phone.equals(a.phone)) {
                return json("errcode", 40003, "errmsg", "手机号与登录信息不符", "msg", "手机号与登录信息不符");
            }
            if (s.sdkToken == null) {
                s.sdkToken = "sdk-" + hex(12);
            }
            List<Supplier> mine = suppliersOf(a.userId);
            JsonObject data = json("token", s.sdkToken, "phone", a.phone, "userId", a.userId,
                    "nickName", a.nickName, "expiresIn", 7200,
                    "supplierId", mine.isEmpty() ? "" : mine.get(0).id,
                    "supplierName", mine.isEmpty() ? "" : mine.get(0).name);
            return json("errcode", 10000, "errmsg", "ok", "msg", "ok", "data", data);
        }

        /** The session's account, checked against a userId param when one is sent. */
        Object accountOrError(Session s, Req r) {
            if (s == null) {
                return err(50001, "登录过期");
            }
            String uid = r.text("userId");
            if (uid != null && !uid.equals(s.userId)) {
                return err(40003, "用户信息不匹配");
            }
            return accounts.get(s.userId);
        }

        Object messageList(Req r) {
            Object u = accountOrError(apiSessionParam(r), r);
            if (!(u instanceof Account)) {
                return u;
            }
            List<Message> mine = new ArrayList<>();
            for (Message m : messages) {
                if (m.userId.equals(((Account) u).userId)) {
                    mine.add(m);
                }
            }
            mine.sort((a, b) -> b.pushDate.compareTo(a.pushDate));
            int offset = Math.max(0, r.intParam("offset", 0)), limit = Math.min(100, Math.max(1, r.intParam("limit", 10)));
            JsonArray page = new JsonArray();
            for (int i = offset; i < mine.size() && i < offset + limit; i++) {
                Message m = mine.get(i);
                page.add(json("id", String.valueOf(messages.indexOf(m) + 1), "title", m.title, "content", m.content,
                        "pushDate", m.pushDate, "isRead", m.read ? 1 : 0));
            }
            return json("code", 0, "msg", "ok", "total", mine.size(), "data", page);
        }

        Object unread(Req r) {
            Object u = accountOrError(apiSession(r), r);
            if (!(u instanceof Account)) {
                return u;
            }
            int n = 0;
            for (Message m : messages) {
                if (m.userId.equals(((Account) u).userId) && !m.read) {
                    n++;
                }
            }
            return json("code", 0, "msg", "ok", "data", json("count", n));
        }

        Object markRead(Req r) {
            Object u = accountOrError(apiSession(r), r);
            if (!(u instanceof Account)) {
                return u;
            }
            for (Message m : messages) {
                if (m.userId.equals(((Account) u).userId)) {
                    m.read = true;
                }
            }
            return json("code", 0, "msg", "ok");
        }

        Object savePushId(Req r) {
            Object u = accountOrError(apiSessionParam(r), r);
            if (!(u instanceof Account)) {
                return u;
            }
            String pushId = r.text("pushId");
            if (pushId != null) {
                ((Account) u).pushId = pushId;
            }
            return json("code", 0, "msg", "ok");
        }

        List<Supplier> suppliersOf(String userId) {
            List<Supplier> out = new ArrayList<>();
            for (Supplier s : suppliers.values()) {
                if (member(s.id, userId) != null) {
                    out.add(s);
                }
            }
            return out;
        }

        Member member(String supplierId, String userId) {
            for (Member m : members.values()) {
                if (m.supplierId.equals(supplierId) && m.userId.equals(userId)) {
                    return m;
                }
            }
            return null;
        }

        /**
         * Common checks of the team endpoints: session, supplier exists, caller is a member (and
         * an admin when asked). Returns the caller's Member or the error reply.
         */
        Object teamCaller(Req r, String supplierId, boolean admin) {
            Session s = apiSession(r);
            if (s == null) {
                return err(50001, "登录过期");
            }
            if (supplierId == null || !suppliers.containsKey(supplierId)) {
                return err(60016, "供应商信息不存在");
            }
            Member me = member(supplierId, s.userId);
            if (me == null) {
                return err(60021, "您不是该供应商的成员");
            }
            if (admin && !me.admin) {
                return err(60023, "仅供应商管理员可以操作");
            }
            return me;
        }

        Object switchSupplier(Req r) {
            Session s = apiSession(r);
            if (s == null) {
                return err(50001, "登录过期");
            }
            List<Supplier> mine = suppliersOf(s.userId);
            String wanted = r.text("supplierId");
            Supplier selected;
            if (wanted == null || "0".equals(wanted)) {
                if (mine.isEmpty()) {
                    return err(60021, "您当前不是任何供应商团队的成员");
                }
                selected = mine.get(0);
            } else {
                selected = suppliers.get(wanted);
                if (selected == null) {
                    return err(60016, "供应商信息不存在");
                }
                if (!mine.contains(selected)) {
                    return err(60021, "您不是该供应商的成员");
                }
            }
            JsonArray list = new JsonArray();
            for (Supplier sup : mine) {
                list.add(json("id", sup.id, "name", sup.name, "selected", sup == selected));
            }
            JsonArray roles = new JsonArray();
            Member me = null;
            for (Member m : members.values()) {
                if (m.supplierId.equals(selected.id)) {
                    boolean isMe = m.userId.equals(s.userId);
                    me = isMe ? m : me;
                    roles.add(json("id", m.id, "userId", m.userId, "supplierId", m.supplierId, "phone", m.phone,
                            "post", m.post, "nickName", nickOf(m), "isMe", isMe ? 1 : 0, "isAdmin", m.admin ? 1 : 0));
                }
            }
            JsonArray permissions = new JsonArray();
            // 1 team list, 2 member detail, 3 messages; admins also 4 invite, 5 delete member,
            // 6 edit member, 7 hand over admin, 8 change a member's phone.
            for (int i = 1; i <= (me != null && me.admin ? 8 : 3); i++) {
                permissions.add(json("id", String.valueOf(i)));
            }
            return json("code", 0, "msg", "ok", "data",
                    json("suppliers", list, "userSupplierRoles", roles, "permissions", permissions));
        }

        String nickOf(Member m) {
            Account a = accounts.get(m.userId);
            return a == null ? null : a.nickName;
        }

        Object memberDetail(Req r) {
            Session s = apiSession(r);
            if (s == null) {
                return err(50001, "登录过期");
            }
            Member m = r.text("id") == null ? null : members.get(r.text("id"));
            if (m == null) {
                return err(60022, "成员不存在");
            }
            if (member(m.supplierId, s.userId) == null) {
                return err(60021, "您不是该供应商的成员");
            }
            Account a = accounts.get(m.userId);
            return json("code", 0, "msg", "ok", "data", json("id", m.id, "userId", m.userId, "nickName", a.nickName,
                    "phone", m.phone, "post", m.post, "email", m.email != null ? m.email : a.email,
                    "linkType", m.linkType, "innerAccount", m.innerAccount, "remark", m.remark,
                    "isAdmin", m.admin ? 1 : 0));
        }

        Object deleteMember(Req r) {
            String supplierId = r.text("supplierId");
            Object me = teamCaller(r, supplierId, true);
            if (!(me instanceof Member)) {
                return me;
            }
            Member m = r.text("id") == null ? null : members.get(r.text("id"));
            if (m == null || !m.supplierId.equals(supplierId)) {
                return err(60022, "成员不存在");
            }
            if (m == me) {
                return err(60024, "不能移除自己");
            }
            members.remove(m.id);
            return json("code", 0, "msg", "移除成功");
        }

        Object changeAdmin(Req r) {
            String supplierId = r.text("supplierId");
            Object me = teamCaller(r, supplierId, true);
            if (!(me instanceof Member)) {
                return me;
            }
            String uid = r.text("uid");
            if (uid != null && !uid.equals(((Member) me).userId)) {
                return err(40003, "用户信息不匹配");
            }
            String nuid = r.text("nuid");
            Member target = nuid == null ? null : member(supplierId, nuid);
            if (target == null) {
                return err(60022, "成员不存在");
            }
            if (target == me) {
                return err(60024, "您已是管理员");
            }
            ((Member) me).admin = false;
            target.admin = true;
            return json("code", 0, "msg", "管理员已移交");
        }

        Object captcha(Req r) {
            if (apiSession(r) == null) {
                return err(50001, "登录过期");
            }
            Code c = new Code();
            c.code = String.format(Locale.ROOT, "%04d", RND.nextInt(10000));
            c.expires = now() + CODE_TTL;
            String token = hex(12);
            captchas.put(token, c);
            System.setProperty(P_CAPTCHA, c.code);
            System.out.println("[server] captcha " + token + ": " + c.code);
            String png = Base64.getEncoder().encodeToString(captchaPng(c.code));
            return json("code", 0, "msg", "ok", "data", json("token", token, "captcha", desEncrypt(DES_KEY, png)));
        }

        Object checkCaptcha(Req r) {
            if (apiSession(r) == null) {
                return err(50001, "登录过期");
            }
            String token = r.text("token"), phone = r.text("phone");
            int channel = r.intParam("channelType", 1);
            Code c = token == null ? null : captchas.get(token);
            if (c == null || c.expires < now()) {
                return err(60030, "图形验证码已失效，请刷新");
            }
            captchas.remove(token); // one try per picture
            if (!c.code.equals(r.text("code"))) {
                return err(60031, "图形验证码错误");
            }
            if (phone == null || !PHONE.matcher(phone).matches()) {
                return err(10006, "手机号格式不正确");
            }
            if (channel != 1 && channel != 2) {
                return err(10003, "channelType 只能是 1（短信）或 2（语音）");
            }
            sendCode(phone, TPL_CHANGE_PHONE, channel);
            return json("code", 0, "msg", "验证码已发送");
        }

        Object updatePhone(Req r) {
            String supplierId = r.text("supplierId"), phone = r.text("phone");
            Object me = teamCaller(r, supplierId, true);
            if (!(me instanceof Member)) {
                return me;
            }
            Member m = r.text("id") == null ? null : members.get(r.text("id"));
            if (m == null || !m.supplierId.equals(supplierId)) {
                return err(60022, "成员不存在");
            }
            if (phone == null || !PHONE.matcher(phone).matches()) {
                return err(10006, "手机号格式不正确");
            }
            for (Member other : members.values()) {
                if (other != m && other.supplierId.equals(supplierId) && phone.equals(other.phone)) {
                    return err(60025, "该手机号已是团队成员");
                }
            }
            JsonObject bad = checkCode(phone, TPL_CHANGE_PHONE, r.text("code"));
            if (bad != null) {
                return bad;
            }
            // The member's team phone changes now; the account still logs in with its old phone
            // (the app tells the user the new one works for login only after review).
            m.phone = phone;
            return json("code", 0, "msg", "手机号已修改，待审核");
        }

        // ---------------------------------------------------------------- api host (8099)
        Map<String, Object[]> pcRoutes() {
            Map<String, Object[]> m = new LinkedHashMap<>();
            m.put("/qrLogin", post(this::qrLogin));
            m.put("/qrCode/new", get(r -> json("code", 200, "msg", "ok", "data", json("content", newPcLoginQr()))));
            return m;
        }

        Object qrLogin(Req r) {
            String qr = r.text("qrCodeId");
            if (qr == null) {
                return json("code", 400, "msg", "缺少二维码");
            }
            if (apiSessionParam(r) == null) {
                return json("code", 50001, "msg", "登录过期，请重新登录");
            }
            String[] parts = qr.split("\\.");
            if (parts.length != 3 || !b64url(hmac(parts[0] + "." + parts[1])).equals(parts[2])) {
                return json("code", 4001, "msg", "无效的登录二维码");
            }
            JsonObject payload;
            try {
                payload = GSON.fromJson(new String(Base64.getUrlDecoder().decode(parts[1]), UTF8), JsonObject.class);
            } catch (Exception e) {
                return json("code", 4001, "msg", "无效的登录二维码");
            }
            String id = payload.get("qrCodeId").getAsString();
            if (payload.get("exp").getAsLong() < Instant.now().getEpochSecond()) {
                return json("code", 4002, "msg", "二维码已过期，请刷新");
            }
            if (!usedPcQr.add(id)) {
                return json("code", 4003, "msg", "二维码已使用，请刷新");
            }
            System.out.println("[server] PC login " + id + " confirmed by user " + apiSessionParam(r).userId);
            return json("code", 200, "msg", "登录成功");
        }

        // ---------------------------------------------------------------- legacy host (8090)
        Map<String, Object[]> legacyRoutes() {
            Map<String, Object[]> m = new LinkedHashMap<>();
            m.put("/sxtx/loginWeb", post(this::codeLookup));
            m.put("/sxtx/loginApp", post(this::merchantLogin));
            m.put("/sxtx/user/shop/rscoin/list", get(this::orderList));
            m.put("/sxtx/user/qrcode/list", get(this::qrList));
            m.put("/sxtx/user/qrcode/detail", get(this::qrDetail));
            return m;
        }

        Object codeLookup(Req r) {
            String codeId = r.text("codeId");
            if (codeId == null) {
                return json("status", 400, "msg", "二维码编号不能为空");
            }
            QrCode q = qrCodes.get(codeId);
            if (q == null) {
                return json("status", 5003, "msg", "二维码不存在或未启用");
            }
            return json("status", 200, "msg", "ok", "data",
                    json("codeName", q.name, "merchName", merchants.get(q.merchId).merchName));
        }

        Object merchantLogin(Req r) {
            String codeId = r.text("codeId"), password = r.param("password");
            if (codeId == null || password == null || password.isEmpty()) {
                return json("status", 400, "msg", "二维码编号和密码不能为空");
            }
            QrCode q = qrCodes.get(codeId);
            if (q == null) {
                return json("status", 5003, "msg", "二维码不存在或未启用");
            }
            if (!q.password.equals(password)) {
                return json("status", 5001, "msg", "密码错误");
            }
            Session s = newSession(null, codeId);
            s.deviceId = r.text("deviceId");
            Merchant m = merchants.get(q.merchId);
            return json("status", 200, "msg", "登录成功", "data", json("token", s.token, "merchId", m.merchId,
                    "merchName", m.merchName, "merchShort", m.merchShort, "linkMan", m.linkMan,
                    "linkTel", m.linkTel, "email", m.email, "address", m.address,
                    "codeId", q.codeId, "codeName", q.name));
        }

        /** The merchant of the legacy session in the header, or null. */
        String merchantOf(Req r) {
            Session s = session(r.header("token"), true);
            return s == null ? null : qrCodes.get(s.codeId).merchId;
        }

        /** A date as the app sends it ("2025-3-1", month and day unpadded) in yyyy-MM-dd form. */
        String day(String date) {
            if (date == null || !date.matches("\\d{4}-\\d{1,2}-\\d{1,2}")) {
                return date;
            }
            String[] p = date.split("-");
            return String.format(Locale.ROOT, "%s-%02d-%02d", p[0], Integer.parseInt(p[1]), Integer.parseInt(p[2]));
        }

        Object orderList(Req r) {
            String merchId = merchantOf(r);
            if (merchId == null) {
                return json("status", 5004, "msg", "登录已过期，请重新扫码登录"); // no "list": the app reads that as expired
            }
            String start = day(r.text("startDate")), end = day(r.text("endDate")), phone = r.text("phone");
            if ((start != null && !DATE.matcher(start).matches()) || (end != null && !DATE.matcher(end).matches())) {
                return json("status", 400, "msg", "日期格式应为 yyyy-MM-dd");
            }
            List<Order> hits = new ArrayList<>();
            BigDecimal total = BigDecimal.ZERO;
            for (Order ord : orders) {
                String day = ord.transDate.substring(0, 10);
                if (!qrCodes.get(ord.codeId).merchId.equals(merchId)
                        || (start != null && day.compareTo(start) < 0) || (end != null && day.compareTo(end) > 0)
                        || (phone != null && !ord.phone.contains(phone))) {
                    continue;
                }
                hits.add(ord);
                if (!"-5".equals(ord.status)) { // refunded orders are not money received
                    total = total.add(ord.amount);
                }
            }
            hits.sort((a, b) -> b.transDate.compareTo(a.transDate));
            int offset = Math.max(0, r.intParam("offset", 0)), limit = Math.min(100, Math.max(1, r.intParam("limit", 10)));
            JsonArray list = new JsonArray();
            for (int i = offset; i < hits.size() && i < offset + limit; i++) {
                Order ord = hits.get(i);
                list.add(json("orderId", ord.orderId, "bizTypeName", qrCodes.get(ord.codeId).name,
                        "amount", ord.amount.toPlainString(), "phone", ord.phone, "transDate", ord.transDate,
                        "status", ord.status, "codeId", ord.codeId));
            }
            return json("status", 200, "msg", "ok", "count", hits.size(),
                    "totalAmount", total.setScale(2, RoundingMode.HALF_UP).toPlainString(), "list", list);
        }

        Object qrList(Req r) {
            String merchId = merchantOf(r);
            if (merchId == null) {
                return json("status", 5004, "msg", "登录已过期，请重新扫码登录");
            }
            List<QrCode> mine = new ArrayList<>();
            for (QrCode q : qrCodes.values()) {
                if (q.merchId.equals(merchId)) {
                    mine.add(q);
                }
            }
            int offset = Math.max(0, r.intParam("offset", 0)), limit = Math.min(100, Math.max(1, r.intParam("limit", 10)));
            JsonArray list = new JsonArray();
            for (int i = offset; i < mine.size() && i < offset + limit; i++) {
                list.add(json("id", mine.get(i).codeId, "name", mine.get(i).name, "discount", mine.get(i).discount));
            }
            return json("status", 200, "msg", "ok", "count", mine.size(), "list", list);
        }

        Object qrDetail(Req r) {
            String merchId = merchantOf(r);
            if (merchId == null) {
                return json("status", 5004, "msg", "登录已过期，请重新扫码登录");
            }
            QrCode q = r.text("id") == null ? null : qrCodes.get(r.text("id"));
            if (q == null || !q.merchId.equals(merchId)) {
                return json("status", 5003, "msg", "二维码不存在");
            }
            return json("status", 200, "msg", "ok", "data",
                    json("id", q.codeId, "name", q.name, "discount", String.valueOf(q.discount)));
        }

        // ---------------------------------------------------------------- fetcher and agreement (443)
        Map<String, Object[]> fetcherRoutes() {
            Map<String, Object[]> m = new LinkedHashMap<>();
            m.put("/MasterMobile/version", post(this::checkVersion));
            m.put("/download/", get(r -> {
                String name = r.path.substring("/download/".length());
                if (!name.equals("app-" + LATEST_VERSION_NAME + ".apk")) {
                    throw new HttpError(404, "Not Found");
                }
                return new Raw(200, "application/vnd.android.package-archive", file(name));
            }));
            // The user agreement, linked by the privacy dialog (agreement.example) and the login
            // page (agreement-h5.example).
            m.put("/sst_user_protocol.html", get(r -> {
                String host = String.valueOf(r.host).replaceFirst(":\\d+$", "");
                if (!host.equals("agreement.example") && !host.equals("agreement-h5.example")) {
                    throw new HttpError(404, "Not Found");
                }
                return new Raw(200, "text/html;charset=UTF-8", ("<!DOCTYPE html><html><head>"
                        + "<meta charset=\"utf-8\"><title>盛商通用户协议</title></head><body><h1>盛商通用户协议</h1>"
                        + "</body></html>").getBytes(UTF8));
            }));
            return m;
        }

        // ---------------------------------------------------------------- www (443)
        Map<String, Object[]> wwwRoutes() {
            Map<String, Object[]> m = new LinkedHashMap<>();
            m.put("/sdk/homeData.json", get(r -> homeData()));
            m.put("/img/", get(r -> {
                String name = r.path.substring("/img/".length());
                if (!name.equals("banner1.png") && !name.equals("banner2.png")) {
                    throw new HttpError(404, "Not Found");
                }
                return new Raw(200, "image/png", file(name));
            }));
            m.put("/page/promo.html", get(r -> new Raw(200, "text/html;charset=UTF-8", ("<!DOCTYPE html><html><head>"
                    + "<meta charset=\"utf-8\"><title>春季建材节</title></head><body><h1>春季建材节</h1>"
                    + "<p>3月1日至3月31日，平台供应商订单满1万元减300元。</p></body></html>").getBytes(UTF8))));
            return m;
        }

        JsonObject homeData() {
            JsonArray banners = new JsonArray();
            banners.add(json("imageUrl", "https://www.service.example/img/banner1.png",
                    "jumpUrl", "https://www.service.example/page/promo.html"));
            banners.add(json("imageUrl", "https://www.service.example/img/banner2.png", "jumpUrl", ""));
            JsonArray notices = new JsonArray();
            notices.add(json("noticeTitle", "系统升级通知", "noticeAbstract", "3月15日凌晨系统维护两小时",
                    "noticeContent", "为提供更稳定的服务，平台将于3月15日 00:00-02:00 进行系统升级，期间暂停登录与下单，敬请谅解。",
                    "publishDate", "2025-03-10"));
            notices.add(json("noticeTitle", "供应商团队功能上线", "noticeAbstract", "管理员可在“我的团队”中管理成员",
                    "noticeContent", "供应商管理员现在可以在“我的-我的团队”中查看成员、移交管理员、修改成员手机号。",
                    "publishDate", "2025-03-05"));
            notices.add(json("noticeTitle", "春节期间结算安排", "noticeAbstract", "春节期间结算顺延",
                    "noticeContent", "春节假期（1月28日至2月4日）期间的交易将于2月5日起统一结算。",
                    "publishDate", "2025-01-20"));
            return json("code", 0, "msg", "ok", "data", json("banner", banners, "noticeList", notices));
        }

        // ---------------------------------------------------------------- files
        byte[] file(String name) throws IOException {
            byte[] b = files.get(name);
            if (b == null) {
                b = name.endsWith(".apk") ? apk() : bannerPng(name.startsWith("banner1") ? 1 : 2);
                files.put(name, b);
            }
            return b;
        }

        // ---------------------------------------------------------------- seed
        void seed() {
            account("1001", PHONE_ADMIN, PASSWORD_ADMIN, "张伟", "zhangwei@example.com");
            account("1002", PHONE_MEMBER, PASSWORD_MEMBER, "李娜", "lina@example.com");
            account("1003", PHONE_OTHER_ADMIN, PASSWORD_OTHER_ADMIN, "王强", "wangqiang@example.com");
            account("1004", PHONE_BOTH, PASSWORD_BOTH, "陈静", null);
            account("1005", PHONE_NO_SUPPLIER, PASSWORD_NO_SUPPLIER, "周杰", null);
            supplier(SUPPLIER_ID, "华东建材有限公司");
            supplier(OTHER_SUPPLIER_ID, "南方装饰工程有限公司");
            member("9001", SUPPLIER_ID, "1001", true, "采购经理", "手机", "hd-zhangwei", "团队创建人");
            member("9002", SUPPLIER_ID, "1002", false, "销售代表", "微信", "hd-lina", null);
            member("9003", SUPPLIER_ID, "1004", false, "财务", null, null, null);
            member("9004", OTHER_SUPPLIER_ID, "1003", true, "总经理", "手机", "nf-wangqiang", null);
            member("9005", OTHER_SUPPLIER_ID, "1001", false, "项目经理", null, "nf-zhangwei", "华东借调");
            member("9006", OTHER_SUPPLIER_ID, "1004", false, "出纳", null, null, null);

            merchant("M001", "悦来客栈（人民路店）", "悦来客栈", "赵六", "021-55550001", "yuelai@example.com",
                    "上海市黄浦区人民路88号");
            merchant("M002", "明月茶楼", "明月茶楼", "孙七", "0571-55550002", "mingyue@example.com",
                    "杭州市西湖区北山路12号");
            qr(MERCHANT_CODE_ID, "前台收款码", "M001", MERCHANT_PASSWORD, 1.0);
            qr(MERCHANT_CODE_ID_2, "餐厅收款码", "M001", MERCHANT_PASSWORD_2, 0.8);
            qr(OTHER_MERCHANT_CODE_ID, "茶室收款码", "M002", OTHER_MERCHANT_PASSWORD, 0.95);
            order("202503010001", MERCHANT_CODE_ID, "13900001111", "2025-03-01 09:12:45", "3", "288.00");
            order("202503020002", MERCHANT_CODE_ID_2, "13900002222", "2025-03-02 12:30:10", "2", "96.50");
            order("202503040003", MERCHANT_CODE_ID, "13900003333", "2025-03-04 18:05:33", "-2", "150.00");
            order("202503060004", MERCHANT_CODE_ID_2, "13900001111", "2025-03-06 19:44:02", "-5", "58.00");
            order("202503080005", MERCHANT_CODE_ID, "13900004444", "2025-03-08 08:20:17", "-7", "320.00");
            order("202503100006", MERCHANT_CODE_ID_2, "13900005555", "2025-03-10 13:15:00", "2", "42.80");
            order("202503120007", MERCHANT_CODE_ID, "13900002222", "2025-03-12 21:02:59", "3", "199.00");
            for (int day = 14; day <= 19; day++) {
                order("2025031" + (day - 10) + "0008", MERCHANT_CODE_ID, "13900006666", "2025-03-" + day + " 10:00:00", "2", "10.00");
            }
            order("202503030101", OTHER_MERCHANT_CODE_ID, "13700006666", "2025-03-03 15:00:00", "2", "36.00");
            order("202503090102", OTHER_MERCHANT_CODE_ID, "13700007777", "2025-03-09 16:30:00", "-5", "68.00");
            order("202503110103", OTHER_MERCHANT_CODE_ID, "13700006666", "2025-03-11 10:10:10", "3", "120.00");

            message("1001", "订单提醒", "华东建材有限公司收到新的采购订单，请及时处理。", "2025-03-12 09:30:00");
            message("1001", "成员变动", "李娜已加入华东建材有限公司团队。", "2025-03-08 14:00:00");
            message("1001", "系统通知", "平台将于3月15日凌晨进行系统升级。", "2025-03-10 18:00:00");
            message("1001", "对账提醒", "2月份对账单已生成，请登录后台确认。", "2025-03-01 10:00:00");
            for (int day = 21; day <= 28; day++) {
                message("1001", "经营简报", "2月" + day + "日经营简报已生成。", "2025-02-" + day + " 08:00:00");
            }
            message("1002", "欢迎加入", "您已成为华东建材有限公司的团队成员。", "2025-03-08 14:00:00");
            message("1002", "系统通知", "平台将于3月15日凌晨进行系统升级。", "2025-03-10 18:00:00");
            message("1002", "任务提醒", "您有一条待跟进的客户询价。", "2025-03-11 11:20:00");
            message("1003", "系统通知", "平台将于3月15日凌晨进行系统升级。", "2025-03-10 18:00:00");
        }

        void account(String id, String phone, String pw, String nick, String email) {
            Account a = new Account();
            a.userId = id;
            a.phone = phone;
            a.password = pw;
            a.nickName = nick;
            a.email = email;
            accounts.put(id, a);
        }

        void supplier(String id, String name) {
            Supplier s = new Supplier();
            s.id = id;
            s.name = name;
            suppliers.put(id, s);
        }

        void member(String id, String supplierId, String userId, boolean admin, String post, String linkType,
                    String innerAccount, String remark) {
            Member m = new Member();
            m.id = id;
            m.supplierId = supplierId;
            m.userId = userId;
            m.phone = accounts.get(userId).phone;
            m.admin = admin;
            m.post = post;
            m.linkType = linkType;
            m.innerAccount = innerAccount;
            m.remark = remark;
            members.put(id, m);
        }

        void merchant(String id, String name, String shortName, String linkMan, String tel, String email, String addr) {
            Merchant m = new Merchant();
            m.merchId = id;
            m.merchName = name;
            m.merchShort = shortName;
            m.linkMan = linkMan;
            m.linkTel = tel;
            m.email = email;
            m.address = addr;
            merchants.put(id, m);
        }

        void qr(String codeId, String name, String merchId, String password, double discount) {
            QrCode q = new QrCode();
            q.codeId = codeId;
            q.name = name;
            q.merchId = merchId;
            q.password = password;
            q.discount = discount;
            qrCodes.put(codeId, q);
        }

        void order(String id, String codeId, String phone, String date, String status, String amount) {
            Order o = new Order();
            o.orderId = id;
            o.codeId = codeId;
            o.phone = phone;
            o.transDate = date;
            o.status = status;
            o.amount = new BigDecimal(amount);
            orders.add(o);
        }

        void message(String userId, String title, String content, String date) {
            Message m = new Message();
            m.userId = userId;
            m.title = title;
            m.content = content;
            m.pushDate = date;
            messages.add(m);
        }

        void printSeed() {
            System.out.println("[server] accounts (phone / password / userId / nickname / suppliers):");
            for (Account a : accounts.values()) {
                StringBuilder sb = new StringBuilder();
                for (Member m : members.values()) {
                    if (m.userId.equals(a.userId)) {
                        sb.append(' ').append(suppliers.get(m.supplierId).name).append(m.admin ? "(管理员)" : "");
                    }
                }
                System.out.println("[server]   " + a.phone + " / " + a.password + " / " + a.userId + " / "
                        + a.nickName + " /" + (sb.length() == 0 ? " -" : sb.toString()));
            }
            System.out.println("[server] merchant QR codes (codeId / password / name / merchant):");
            for (QrCode q : qrCodes.values()) {
                System.out.println("[server]   " + q.codeId + " / " + q.password + " / " + q.name + " / "
                        + merchants.get(q.merchId).merchName);
            }
            System.out.println("[server] orders on 2025-03-01..2025-03-12; latest app version "
                    + LATEST_VERSION_CODE + " (" + LATEST_VERSION_NAME + ")");
        }
    }

    // =========================================================================================
    // Helpers
    // =========================================================================================

    static Object[] post(Handler h) {
        return new Object[]{"POST", h};
    }

    static Object[] get(Handler h) {
        return new Object[]{"GET", h};
    }

    /** A JSON object from key/value pairs; null values are left out. */
    static JsonObject json(Object... kv) {
        JsonObject j = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            Object v = kv[i + 1];
            if (v instanceof JsonElement) {
                j.add((String) kv[i], (JsonElement) v);
            } else if (v instanceof Number) {
                j.add((String) kv[i], new JsonPrimitive((Number) v));
            } else if (v instanceof Boolean) {
                j.add((String) kv[i], new JsonPrimitive((Boolean) v));
            } else if (v != null) {
                j.add((String) kv[i], new JsonPrimitive(String.valueOf(v)));
            }
        }
        return j;
    }

    static JsonObject err(int code, String msg) {
        return json("code", code, "msg", msg);
    }

    static long now() {
        // Instant, not System.currentTimeMillis(): Robolectric rewrites the latter in the classes
        // it loads into its fake clock.
        return Instant.now().toEpochMilli();
    }

    static String hex(int bytes) {
        byte[] b = new byte[bytes];
        RND.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format(Locale.ROOT, "%02x", x & 0xff));
        }
        return sb.toString();
    }

    static String b64url(byte[] b) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    static byte[] hmac(String data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(System.getProperty(P_QR_SECRET, "").getBytes(UTF8), "HmacSHA256"));
            return mac.doFinal(data.getBytes(UTF8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** As DESUtil.decrypt expects: DES/ECB/PKCS5Padding, key = first 8 bytes, Base64 out. */
    static String desEncrypt(String key, String plain) {
        try {
            Cipher c = Cipher.getInstance("DES/ECB/PKCS5Padding");
            c.init(Cipher.ENCRYPT_MODE, SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(key.getBytes(UTF8))));
            return Base64.getEncoder().encodeToString(c.doFinal(plain.getBytes(UTF8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static void form(String raw, JsonObject into) throws IOException {
        if (raw == null || raw.isEmpty()) {
            return;
        }
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            String v = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
            into.addProperty(k, v);
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        boolean head = "HEAD".equals(ex.getRequestMethod());
        ex.sendResponseHeaders(status, head || body.length == 0 ? -1 : body.length);
        if (!head && body.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
    }

    static void sendQuietly(HttpExchange ex, int status, byte[] body) {
        try {
            send(ex, status, "application/json;charset=UTF-8", body);
        } catch (IOException | RuntimeException ignored) {
            // headers already sent or client gone
        }
    }

    // ---- pictures and the update file -----------------------------------------------------

    static {
        System.setProperty("java.awt.headless", "true");
    }

    static byte[] png(BufferedImage img) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    /** The captcha digits drawn as seven-segment figures (no font needed) over some noise. */
    static byte[] captchaPng(String text) {
        BufferedImage img = new BufferedImage(120, 44, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(new Color(0xF2F4F8));
        g.fillRect(0, 0, 120, 44);
        Random noise = new Random(text.hashCode());
        for (int i = 0; i < 6; i++) {
            g.setColor(new Color(150 + noise.nextInt(90), 150 + noise.nextInt(90), 150 + noise.nextInt(90)));
            g.drawLine(noise.nextInt(120), noise.nextInt(44), noise.nextInt(120), noise.nextInt(44));
        }
        // segments a..g of 0-9
        String[] segs = {"abcdef", "bc", "abged", "abgcd", "fgbc", "afgcd", "afgedc", "abc", "abcdefg", "abcdfg"};
        g.setStroke(new BasicStroke(3.2f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        for (int i = 0; i < text.length(); i++) {
            int d = text.charAt(i) - '0', x = 14 + i * 26, y = 8 + noise.nextInt(4), w = 14, h = 13;
            g.setColor(new Color(noise.nextInt(90), noise.nextInt(90), 80 + noise.nextInt(120)));
            String s = segs[d];
            if (s.indexOf('a') >= 0) g.drawLine(x, y, x + w, y);
            if (s.indexOf('b') >= 0) g.drawLine(x + w, y, x + w, y + h);
            if (s.indexOf('c') >= 0) g.drawLine(x + w, y + h, x + w, y + 2 * h);
            if (s.indexOf('d') >= 0) g.drawLine(x, y + 2 * h, x + w, y + 2 * h);
            if (s.indexOf('e') >= 0) g.drawLine(x, y + h, x, y + 2 * h);
            if (s.indexOf('f') >= 0) g.drawLine(x, y, x, y + h);
            if (s.indexOf('g') >= 0) g.drawLine(x, y + h, x + w, y + h);
        }
        g.dispose();
        try {
            return png(img);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    static byte[] bannerPng(int n) throws IOException {
        BufferedImage img = new BufferedImage(750, 300, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        // One solid fill with its text.
        g.setColor(n == 1 ? new Color(0x1E88E5) : new Color(0x43A047));
        g.fillRect(0, 0, 750, 300);
        try {
            g.setColor(Color.WHITE);
            g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 56));
            g.drawString(n == 1 ? "Spring Sale" : "Team Manager", 48, 150);
            g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 28));
            g.drawString("banner " + n, 52, 200);
        } catch (Throwable noFonts) {
            // headless machine without fonts: the picture stays without text
        }
        g.dispose();
        return png(img);
    }

    /** A small zip shaped like an APK (it does not install; it only gives the download bytes). */
    static byte[] apk() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("AndroidManifest.xml"));
            zip.write(("<manifest package=\"com.obrevo.shop\" android:versionCode=\"" + LATEST_VERSION_CODE
                    + "\" android:versionName=\"" + LATEST_VERSION_NAME + "\"/>").getBytes(UTF8));
            zip.putNextEntry(new ZipEntry("assets/standin.bin"));
            byte[] filler = new byte[96 * 1024];
            new Random(LATEST_VERSION_CODE).nextBytes(filler);
            zip.write(filler);
            zip.closeEntry();
        }
        return bytes.toByteArray();
    }
}
