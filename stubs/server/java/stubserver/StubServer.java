/*
 * Replacement for the app's company server, its update host and Mob's weather API, used by the
 * tests and by the start. It is not the real service: every answer is computed from the in-memory
 * state (seeded from seed.json) and the request.
 */
package stubserver;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Serves every request on a local JDK HttpServer with four worker threads. exchange parses the
 * query string and the form or multipart body into a Req. Then, holding the Store's lock, it
 * either consumes a queued failure whose suffix matches the path or dispatches to the route table
 * that the five Api classes fill. dispatch finds the user from the TOKEN header and answers 1001
 * unless a user is found, the route is open or the path contains /nologin/. Paths without a route
 * fall through to HostApi.file. Results are wrapped in the {message, status, errorCode, data}
 * envelope unless they are Raw, and an uncaught exception becomes a 500 with the exception text.
 */
public class StubServer {
    static final Gson GSON = new Gson();

    /** One route: computes the data of the answer, or a Raw answer, from the request. */
    public interface Handler {
        Object handle(Req r) throws Exception;
    }

    /** An answer sent as is, without the HttpResponse envelope. */
    public static class Raw {
        final int status;
        final String type;
        final byte[] bytes;

        Raw(int status, String type, byte[] bytes) {
            this.status = status;
            this.type = type;
            this.bytes = bytes;
        }
    }

    /** A failed call: answered as {status:false, errorCode, message}. */
    public static class ApiError extends RuntimeException {
        final int code;

        ApiError(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    /** One multipart part: text parts go to Req.params, file parts to Req.files. */
    public static class Part {
        public String name, fileName, contentType;
        public byte[] bytes;
    }

    public static class Req {
        public final String method, path;
        public final Map<String, String> params = new LinkedHashMap<>();
        public final List<Part> files = new ArrayList<>();
        Integer userId;
        String token;

        Req(String method, String path) {
            this.method = method;
            this.path = path;
        }

        String s(String k) {
            String v = params.get(k);
            return v == null ? "" : v.trim();
        }

        boolean has(String k) {
            return !s(k).isEmpty();
        }

        String need(String k) {
            if (!has(k)) throw new ApiError(1002, "缺少参数" + k);
            return s(k);
        }

        int i(String k, int def) {
            try {
                return has(k) ? Integer.parseInt(s(k)) : def;
            } catch (NumberFormatException e) {
                throw new ApiError(1002, "参数错误" + k);
            }
        }

        long l(String k, long def) {
            try {
                return has(k) ? (long) Double.parseDouble(s(k)) : def;
            } catch (NumberFormatException e) {
                throw new ApiError(1002, "参数错误" + k);
            }
        }

        double d(String k) {
            try {
                return Double.parseDouble(need(k));
            } catch (NumberFormatException e) {
                throw new ApiError(1002, "参数错误" + k);
            }
        }

        int uid() {
            return userId;
        }
    }

    private static class Fail {
        final String suffix;
        final int errorCode, httpStatus;
        final String message;

        Fail(String suffix, int errorCode, int httpStatus, String message) {
            this.suffix = suffix;
            this.errorCode = errorCode;
            this.httpStatus = httpStatus;
            this.message = message;
        }
    }

    private final HttpServer http;
    private final ExecutorService executor = Executors.newFixedThreadPool(4);
    private final Store store = new Store();
    private final Map<String, Handler> routes = new HashMap<>();
    private final List<String> open = new ArrayList<>();
    private final List<Fail> fails = new ArrayList<>();

    private StubServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        http.createContext("/", this::exchange);
        http.setExecutor(executor);
        open.addAll(Arrays.asList("front/account/mobilePhoneCode/send", "front/account/company/register", "front/account/common"));
        AccountApi.register(this);
        WorkApi.register(this);
        OfficeApi.register(this);
        KpiApi.register(this);
        HostApi.register(this);
    }

    public static StubServer start(int port) throws IOException {
        StubServer s = new StubServer(port);
        s.http.start();
        return s;
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    public String url() {
        return "http://localhost:" + http.getAddress().getPort();
    }

    /** Drops all state and loads the seed again. */
    public void reset() {
        synchronized (store) {
            store.load();
            fails.clear();
        }
    }

    public Store store() {
        return store;
    }

    /** The last code mobilePhoneCode sent to this phone, or null. */
    public String lastCode(String phone) {
        synchronized (store) {
            return store.codes.get(phone);
        }
    }

    /** The next call whose path ends with pathSuffix answers {status:false, errorCode, message}. */
    public void failNext(String pathSuffix, int errorCode, String message) {
        synchronized (store) {
            fails.add(new Fail(pathSuffix, errorCode, 0, message));
        }
    }

    /** The next call whose path ends with pathSuffix answers with this HTTP status and no body. */
    public void failNextHttp(String pathSuffix, int httpStatus) {
        synchronized (store) {
            fails.add(new Fail(pathSuffix, 0, httpStatus, ""));
        }
    }

    public static void main(String[] args) throws IOException {
        StubServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println(s.url());
    }

    void route(String path, Handler h) {
        routes.put(path, h);
    }

    /** Routes reachable without a login. */
    void open(String path, Handler h) {
        routes.put(path, h);
        open.add(path);
    }

    Store st() {
        return store;
    }

    // region HTTP

    private void exchange(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getRawPath().replaceFirst("^/+", "");
            path = decode(path);
            Req r = new Req(ex.getRequestMethod(), path);
            parseForm(ex.getRequestURI().getRawQuery(), r.params);
            byte[] body = readAll(ex.getRequestBody());
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.startsWith("multipart/form-data")) parseMultipart(type, body, r);
            else if (body.length > 0) parseForm(new String(body, StandardCharsets.UTF_8), r.params);
            Object out;
            synchronized (store) {
                Fail f = takeFail(path);
                if (f != null && f.httpStatus > 0) {
                    send(ex, f.httpStatus, "text/plain", new byte[0]);
                    return;
                }
                out = f != null ? envelope(false, f.errorCode, f.message, null) : dispatch(ex, r);
            }
            if (out instanceof Raw) {
                Raw raw = (Raw) out;
                send(ex, raw.status, raw.type, raw.bytes);
            } else {
                send(ex, 200, "application/json; charset=utf-8", GSON.toJson(out).getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private Object dispatch(HttpExchange ex, Req r) throws Exception {
        Handler h = routes.get(r.path);
        if (h == null) return HostApi.file(store, r.path);
        r.token = ex.getRequestHeaders().getFirst("TOKEN");
        r.userId = r.token == null ? null : store.tokens.get(r.token);
        if (r.userId == null && !open.contains(r.path) && !r.path.contains("/nologin/"))
            return envelope(false, 1001, "登录已失效，请重新登录", null);
        try {
            Object data = h.handle(r);
            return data instanceof Raw ? data : envelope(true, 0, "success", data);
        } catch (ApiError e) {
            return envelope(false, e.code, e.getMessage(), null);
        }
    }

    private Fail takeFail(String path) {
        for (Iterator<Fail> it = fails.iterator(); it.hasNext(); ) {
            Fail f = it.next();
            if (path.endsWith(f.suffix)) {
                it.remove();
                return f;
            }
        }
        return null;
    }

    /** A JSON object from alternating keys and values; null values are left out. */
    static Map<String, Object> m(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i + 1 < kv.length; i += 2) if (kv[i + 1] != null) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    /** One page of a list as ResponseListData {count, pageSize, list}; pages count from 1. */
    static Map<String, Object> page(List<?> all, Req r) {
        int size = Math.max(1, r.i("pageSize", 10)), id = Math.max(1, r.i("pageId", 1));
        long from = Math.min((long) (id - 1) * size, all.size());
        long to = Math.min(from + size, all.size());
        return m("count", all.size(), "pageSize", size, "list", new ArrayList<>(all.subList((int) from, (int) to)));
    }

    static Map<String, Object> envelope(boolean ok, int code, String message, Object data) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("message", message);
        m.put("status", ok);
        m.put("errorCode", code);
        if (data != null) m.put("data", data);
        return m;
    }

    private static void send(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    static String decode(String s) {
        try {
            return URLDecoder.decode(s.replace("+", "%2B"), "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return s;
        }
    }

    private static void parseForm(String s, Map<String, String> into) throws UnsupportedEncodingException {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
        }
    }

    /** A minimal multipart/form-data reader: headers of each part, then its bytes. */
    private static void parseMultipart(String type, byte[] body, Req r) {
        String boundary = type.replaceFirst(".*boundary=\"?([^\";]+)\"?.*", "$1");
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            start += 2; // CRLF after the delimiter
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int next = indexOf(body, delim, start);
            if (headEnd < 0 || next < 0) break;
            Part p = new Part();
            for (String line : new String(body, start, headEnd - start, StandardCharsets.UTF_8).split("\r\n")) {
                String low = line.toLowerCase();
                if (low.startsWith("content-disposition")) {
                    p.name = attr(line, "name");
                    p.fileName = attr(line, "filename");
                } else if (low.startsWith("content-type")) {
                    p.contentType = line.substring(line.indexOf(':') + 1).trim();
                }
            }
            p.bytes = Arrays.copyOfRange(body, headEnd + 4, Math.max(headEnd + 4, next - 2));
            if (p.fileName != null) r.files.add(p);
            else if (p.name != null) r.params.put(p.name, new String(p.bytes, StandardCharsets.UTF_8));
            pos = next;
        }
    }

    private static String attr(String header, String name) {
        for (String piece : header.split(";")) {
            String t = piece.trim();
            if (t.startsWith(name + "=")) return t.substring(name.length() + 1).replaceAll("^\"|\"$", "");
        }
        return null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) if (data[i + j] != pattern[j]) continue outer;
            return i;
        }
        return -1;
    }

    // endregion
}
