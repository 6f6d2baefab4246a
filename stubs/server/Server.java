// Stand-in for the app's backend, written for this project: one file, run as
// `java stubs/server/Server.java [dataDir]` (JDK 17, no dependencies). It listens on 127.0.0.1
// port 80 (-Dport=N to change), serves every host on that port and routes by path: each .ashx the
// app posts to answers JSON {code, des, result, ext}; any other GET serves a file from files/
// ("/files/x" or "/x"), else 404. Each request's token must be the MD5 hex of its parts joined
// (see api()), as the app's StringDecoder.decodeParts makes it.
// State (devices, codes, messages, advice, orders, crash reports) is kept in memory only.
// Data: vip_items.json (VIP plans and the popup's ext), videos.json (background videos).

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Executors;

public class Server {

    static final int PAGE_SIZE = 10;

    static Path dataDir;
    static Path filesDir;
    static Map<String, Object> vipData;
    static List<Object> videos;

    static final Random random = new Random();
    static final Map<String, Map<String, Object>> devices = new HashMap<>();
    static final Map<String, String> smsCodes = new HashMap<>();
    static final List<Map<String, Object>> messages = new ArrayList<>();
    static final Map<String, List<Map<String, Object>>> advice = new HashMap<>();
    static final Map<String, Map<String, Object>> orders = new LinkedHashMap<>();
    static final List<Map<String, Object>> crashReports = new ArrayList<>();
    static int nextRecId = 1;
    static int nextClientId = 1;
    static int nextOrder = 1;

    @SuppressWarnings("unchecked")
    public static void main(String[] args) throws Exception {
        dataDir = Path.of(args.length > 0 ? args[0] : Files.isDirectory(Path.of("stubs/server")) ? "stubs/server" : ".");
        filesDir = dataDir.resolve("files").toAbsolutePath().normalize();
        vipData = (Map<String, Object>) new Json(Files.readString(dataDir.resolve("vip_items.json"))).value();
        videos = (List<Object>) new Json(Files.readString(dataDir.resolve("videos.json"))).value();

        int port = Integer.getInteger("port", 80);
        HttpServer server;
        try {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        } catch (BindException e) {
            System.err.println("Server: port " + port + " on 127.0.0.1 is already in use (is another server running?): " + e.getMessage());
            System.exit(1);
            return;
        }
        server.createContext("/", Server::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("Server: listening on http://127.0.0.1:" + port + " (data " + dataDir.toAbsolutePath().normalize() + ")");
    }

    static void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String host = ex.getRequestHeaders().getFirst("Host");
            if (path.toLowerCase().endsWith(".ashx")) {
                String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                Map<String, String> form = parseForm(body);
                String query = ex.getRequestURI().getRawQuery();
                if (query != null) {
                    parseForm(query).forEach(form::putIfAbsent);
                }
                Map<String, Object> reply;
                synchronized (Server.class) {
                    reply = api(path.substring(path.lastIndexOf('/') + 1), form);
                }
                log(ex.getRequestMethod() + " " + host + path + " " + shorten(form.toString().replace('\n', ' ')) + " -> code " + reply.get("code") + " " + reply.get("des"));
                send(ex, 200, "application/json; charset=utf-8", Json.write(reply).getBytes(StandardCharsets.UTF_8));
            } else {
                // "/files/x" and "/x" both mean files/x.
                String rel = path.startsWith("/files/") ? path.substring(7) : path.substring(1);
                Path file = filesDir.resolve(rel).normalize();
                if (file.startsWith(filesDir) && Files.isRegularFile(file)) {
                    log(ex.getRequestMethod() + " " + host + path + " -> 200 (" + Files.size(file) + " bytes)");
                    send(ex, 200, contentType(file.toString()), Files.readAllBytes(file));
                } else {
                    log(ex.getRequestMethod() + " " + host + path + " -> 404");
                    send(ex, 404, "text/plain; charset=utf-8", "not found".getBytes(StandardCharsets.UTF_8));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain; charset=utf-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    /** Answers one .ashx call; the token is checked first. */
    @SuppressWarnings("unchecked")
    static Map<String, Object> api(String name, Map<String, String> p) {
        String ts = p.get("timestamp");
        String imei = p.containsKey("imei") ? p.get("imei") : "null";
        String phone = p.getOrDefault("phone", "");
        String[] tokenParts;
        switch (name) {
            case "TMGetVipItem.ashx":
            case "tmelog.ashx":
                tokenParts = new String[] {ts};
                break;
            case "TMSetMobileCode.ashx":
            case "TMValiCode.ashx":
                tokenParts = new String[] {ts, phone, imei};
                break;
            default:
                tokenParts = new String[] {ts, imei};
        }
        if (!md5(String.join("", tokenParts)).equals(p.get("token"))) {
            return reply(-1, "请求校验失败", "", "");
        }
        Map<String, Object> device = device(imei);
        switch (name) {
            case "TMRegister.ashx":
                return reply(1, "", vipStatus(device), "");

            case "TMSetMobileCode.ashx": {
                if (!phone.matches("1\\d{10}")) {
                    return reply(-1, "手机号码格式不正确", "", "");
                }
                // The verification code is only printed to this server's log, so it has to be read
                // from the console; no SMS goes out, although the reply says the code was sent.
                String code = String.valueOf(100000 + random.nextInt(900000));
                smsCodes.put(phone, code);
                log("SMS to " + phone + ": 验证码 " + code);
                return reply(1, "验证码已发送", "", "");
            }

            case "TMValiCode.ashx": {
                String expected = smsCodes.get(phone);
                if (expected == null) {
                    return reply(-1, "请先获取验证码", "", "");
                }
                if (!expected.equals(p.get("code"))) {
                    return reply(-1, "验证码错误", "", "");
                }
                smsCodes.remove(phone);
                // A VIP held by another device with this phone moves over with the phone.
                for (Map<String, Object> other : devices.values()) {
                    if (phone.equals(other.get("Phone")) && (int) other.get("UserVip") > 0) {
                        device.put("UserVip", other.get("UserVip"));
                        device.put("UserVipEnd", other.get("UserVipEnd"));
                    }
                }
                device.put("Phone", phone);
                return reply(1, "验证成功", vipStatus(device), "");
            }

            case "TMGetMessageList.ashx": {
                int pages = (messages.size() + PAGE_SIZE - 1) / PAGE_SIZE;
                int page = parseInt(p.get("pagenum"), 0);
                if (messages.isEmpty()) {
                    return reply(0, "暂无留言", "", 0);
                }
                if (page < 0 || page >= pages) {
                    return reply(0, "没有更多留言了", "", pages);
                }
                List<Object> list = new ArrayList<>();
                for (int i = page * PAGE_SIZE; i < Math.min(messages.size(), (page + 1) * PAGE_SIZE); i++) {
                    list.add(messages.get(messages.size() - 1 - i));
                }
                return reply(1, "", list, pages);
            }

            case "TMAddMessage.ashx": {
                String content = p.getOrDefault("content", "").trim();
                if (content.isEmpty()) {
                    return reply(-1, "留言内容不能为空", "", "");
                }
                Map<String, Object> msg = post(device, content);
                messages.add(msg);
                return reply(1, "留言成功", msg, "");
            }

            case "TMAddUserAdvice.ashx": {
                String content = unescape(p.getOrDefault("content", "")).trim();
                if (content.isEmpty()) {
                    return reply(-1, "请填写反馈内容", "", "");
                }
                Map<String, Object> item = post(device, content);
                String contact = unescape(phone).trim();
                if (!contact.isEmpty()) {
                    item.put("ClientName", contact);
                }
                advice.computeIfAbsent(imei, k -> new ArrayList<>()).add(item);
                return reply(1, "感谢您的反馈，我们会尽快处理！", "", "");
            }

            case "TMGetMyAdvice.ashx": {
                List<Map<String, Object>> mine = advice.getOrDefault(imei, new ArrayList<>());
                if (mine.isEmpty()) {
                    return reply(0, "暂无反馈记录", "", "");
                }
                List<Object> list = new ArrayList<>();
                for (int i = mine.size() - 1; i >= 0; i--) {
                    list.add(mine.get(i));
                }
                return reply(1, "", list, "");
            }

            case "TMGetVipItem.ashx": {
                Map<String, Object> ext = new LinkedHashMap<>(vipData);
                Object items = ext.remove("items");
                return reply(1, "", items, ext);
            }

            case "TMAddVipOrder.ashx": {
                String payType = p.getOrDefault("paytype", "");
                if (!payType.equals("0") && !payType.equals("1")) {
                    return reply(-1, "不支持的支付方式", "", "");
                }
                Map<String, Object> plan = null;
                for (Object item : (List<Object>) vipData.get("items")) {
                    if (String.valueOf(((Map<String, Object>) item).get("VipID")).equals(p.get("itemid"))) {
                        plan = (Map<String, Object>) item;
                    }
                }
                if (plan == null) {
                    return reply(-1, "套餐不存在", "", "");
                }
                String orderId = "TM" + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + String.format("%04d", nextOrder++);
                Map<String, Object> order = new LinkedHashMap<>();
                order.put("OrderID", orderId);
                order.put("imei", imei);
                order.put("VipID", plan.get("VipID"));
                order.put("PayType", payType.equals("1") ? "alipay" : "wechat");
                order.put("Price", plan.get("VipPrice"));
                // Nothing here ever sets Paid to true or grants a VIP for an order, so buying a
                // plan never changes the device's UserVip; the only way a device gains VIP is by
                // verifying a phone that another VIP device holds.
                order.put("Paid", false);
                orders.put(orderId, order);
                log("order " + orderId + ": " + plan.get("VipTitle") + " " + plan.get("VipPrice") + " via " + order.get("PayType") + " (unpaid)");
                Map<String, Object> pay = new LinkedHashMap<>();
                pay.put("OrderID", orderId);
                pay.put("Price", plan.get("VipPrice"));
                // Every payment key and URL comes back as an empty string, so the app gets an
                // order ID and price but nothing it could use to take a payment.
                for (String key : new String[] {"Partner", "Seller", "PrivateKey", "MoneyToken", "PayUrl", "PayUrl2", "WXPartner", "WXKey"}) {
                    pay.put(key, "");
                }
                return reply(1, "", pay, "");
            }

            case "TMGetItem.ashx":
                return reply(1, "", videos, "");

            case "tmelog.ashx": {
                Map<String, Object> report = new LinkedHashMap<>();
                report.put("imei", imei);
                report.put("time", now());
                report.put("error", p.getOrDefault("error", ""));
                crashReports.add(report);
                String error = p.getOrDefault("error", "").trim();
                log("crash report #" + crashReports.size() + " from " + imei + ": "
                        + shorten(error.isEmpty() ? "(empty)" : error.replace('\n', ' ')));
                return reply(1, "", "", "");
            }

            default:
                return reply(-1, "未知接口 " + name, "", "");
        }
    }

    /** The device for an id, made on first sight: not VIP, no phone. */
    static Map<String, Object> device(String imei) {
        return devices.computeIfAbsent(imei, k -> {
            Map<String, Object> d = new LinkedHashMap<>();
            d.put("ClientID", nextClientId++);
            d.put("Phone", "");
            d.put("UserVip", 0);
            d.put("UserVipEnd", "");
            return d;
        });
    }

    static Map<String, Object> vipStatus(Map<String, Object> device) {
        Map<String, Object> status = new LinkedHashMap<>();
        status.put("Phone", device.get("Phone"));
        status.put("UserVip", device.get("UserVip"));
        status.put("UserVipEnd", device.get("UserVipEnd"));
        return status;
    }

    /** A message-board entry (MsgBoardInfo) by device with content, posted now. */
    static Map<String, Object> post(Map<String, Object> device, String content) {
        String phone = (String) device.get("Phone");
        Map<String, Object> msg = new LinkedHashMap<>();
        msg.put("RecID", nextRecId++);
        msg.put("Content", content);
        msg.put("ReplyContent", "");
        msg.put("ReplyColor", "");
        msg.put("ClientID", device.get("ClientID"));
        msg.put("ClientName", phone.length() == 11 ? phone.substring(0, 3) + "****" + phone.substring(7) : "用户" + device.get("ClientID"));
        msg.put("PostTime", now());
        return msg;
    }

    static Map<String, Object> reply(int code, String des, Object result, Object ext) {
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("code", code);
        r.put("des", des);
        r.put("result", result);
        r.put("ext", ext);
        return r;
    }

    static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date());
    }

    static int parseInt(String s, int fallback) {
        try {
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return fallback;
        }
    }

    /** Turns the app's \\uXXXX escapes (UnicodeEscaper) back into characters. */
    static String unescape(String s) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            if (s.startsWith("\\u", i) && i + 6 <= s.length() && s.substring(i + 2, i + 6).matches("[0-9a-fA-F]{4}")) {
                out.append((char) Integer.parseInt(s.substring(i + 2, i + 6), 16));
                i += 5;
            } else {
                out.append(s.charAt(i));
            }
        }
        return out.toString();
    }

    static Map<String, String> parseForm(String body) {
        Map<String, String> form = new LinkedHashMap<>();
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            form.put(key, value);
        }
        return form;
    }

    static String md5(String s) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String contentType(String name) {
        String n = name.toLowerCase();
        if (n.endsWith(".png")) return "image/png";
        if (n.endsWith(".jpg") || n.endsWith(".jpeg")) return "image/jpeg";
        if (n.endsWith(".mp4")) return "video/mp4";
        if (n.endsWith(".html")) return "text/html; charset=utf-8";
        if (n.endsWith(".json")) return "application/json; charset=utf-8";
        return "application/octet-stream";
    }

    static void send(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(bytes);
            }
        }
    }

    static String shorten(String s) {
        return s.length() > 200 ? s.substring(0, 200) + "..." : s;
    }

    static void log(String line) {
        System.out.println(new SimpleDateFormat("HH:mm:ss").format(new Date()) + " " + line);
    }

    /** A small JSON reader (objects, arrays, strings, numbers, true/false/null) and writer. */
    static class Json {
        final String s;
        int i;

        Json(String s) {
            this.s = s;
        }

        Object value() {
            skip();
            char c = s.charAt(i);
            if (c == '{') {
                Map<String, Object> map = new LinkedHashMap<>();
                i++;
                skip();
                if (s.charAt(i) == '}') {
                    i++;
                    return map;
                }
                while (true) {
                    skip();
                    String key = (String) value();
                    skip();
                    expect(':');
                    map.put(key, value());
                    skip();
                    if (s.charAt(i++) == '}') {
                        return map;
                    }
                }
            }
            if (c == '[') {
                List<Object> list = new ArrayList<>();
                i++;
                skip();
                if (s.charAt(i) == ']') {
                    i++;
                    return list;
                }
                while (true) {
                    list.add(value());
                    skip();
                    if (s.charAt(i++) == ']') {
                        return list;
                    }
                }
            }
            if (c == '"') {
                StringBuilder out = new StringBuilder();
                i++;
                while (s.charAt(i) != '"') {
                    char ch = s.charAt(i++);
                    if (ch == '\\') {
                        char esc = s.charAt(i++);
                        switch (esc) {
                            case 'n': out.append('\n'); break;
                            case 't': out.append('\t'); break;
                            case 'r': out.append('\r'); break;
                            case 'b': out.append('\b'); break;
                            case 'f': out.append('\f'); break;
                            case 'u': out.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; break;
                            default: out.append(esc);
                        }
                    } else {
                        out.append(ch);
                    }
                }
                i++;
                return out.toString();
            }
            for (String word : new String[] {"true", "false", "null"}) {
                if (s.startsWith(word, i)) {
                    i += word.length();
                    return word.equals("null") ? null : Boolean.valueOf(word);
                }
            }
            int start = i;
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) {
                i++;
            }
            String num = s.substring(start, i);
            if (num.isEmpty()) {
                throw new IllegalArgumentException("bad JSON at " + start);
            }
            return num.matches("-?\\d+") ? (Object) Long.parseLong(num) : (Object) Double.parseDouble(num);
        }

        void skip() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) {
                i++;
            }
        }

        void expect(char c) {
            if (s.charAt(i++) != c) {
                throw new IllegalArgumentException("expected " + c + " at " + (i - 1));
            }
        }

        static String write(Object v) {
            if (v == null) {
                return "null";
            }
            if (v instanceof Map) {
                StringBuilder out = new StringBuilder("{");
                for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                    if (out.length() > 1) {
                        out.append(',');
                    }
                    out.append(write(String.valueOf(e.getKey()))).append(':').append(write(e.getValue()));
                }
                return out.append('}').toString();
            }
            if (v instanceof List) {
                StringBuilder out = new StringBuilder("[");
                for (Object item : (List<?>) v) {
                    if (out.length() > 1) {
                        out.append(',');
                    }
                    out.append(write(item));
                }
                return out.append(']').toString();
            }
            if (v instanceof Number || v instanceof Boolean) {
                return v.toString();
            }
            StringBuilder out = new StringBuilder("\"");
            for (char ch : v.toString().toCharArray()) {
                switch (ch) {
                    case '"': out.append("\\\""); break;
                    case '\\': out.append("\\\\"); break;
                    case '\n': out.append("\\n"); break;
                    case '\r': out.append("\\r"); break;
                    case '\t': out.append("\\t"); break;
                    default:
                        if (ch < 0x20) {
                            out.append(String.format("\\u%04x", (int) ch));
                        } else {
                            out.append(ch);
                        }
                }
            }
            return out.append('"').toString();
        }
    }
}
