package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A small working stand-in of the app's REST server: JDK HttpServer, Gson and an
 * in-memory {@link Store}. Every answer is computed from the store and the request.
 */
public final class StubServer {

    static final String PANO_VIEW = "https://view.vrpano.example/#/panoview/";
    static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");

    public final Store store = new Store();
    private final HttpServer http;
    private final Gson gson = new GsonBuilder().disableHtmlEscaping().serializeNulls().create();
    private final SecureRandom random = new SecureRandom();

    private StubServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stubserver");
            t.setDaemon(true);
            return t;
        }));
    }

    private static StubServer shared;

    /** One server for a whole test run, with the app's server setting pointed at it. */
    public static synchronized StubServer shared() {
        if (shared == null) {
            shared = start(0);
            System.setProperty("sphereview.serverUrl", shared.url());
        }
        return shared;
    }

    public static StubServer start(int port) {
        try {
            StubServer s = new StubServer(port);
            Path seed = Paths.get(System.getProperty("stubserver.seed", "stubs/server/seed.json"));
            if (Files.exists(seed)) s.store.load(seed);
            else System.err.println("[stubserver] no seed file at " + seed.toAbsolutePath());
            s.http.start();
            return s;
        } catch (IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /** The last SMS code sent to this phone, or null. */
    public String smsCode(String phone) {
        return store.smsCode(phone);
    }

    /** A valid token of the user with this phone, or null. */
    public String tokenOf(String phone) {
        return store.tokenOf(phone);
    }

    public static void main(String[] args) throws InterruptedException {
        StubServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println(s.url());
        Thread.currentThread().join();
    }

    // ---------------------------------------------------------------- request parsing

    static final class Part {
        String name = "", filename, contentType = "";
        byte[] bytes;
    }

    final class Req {
        String method, path;
        String[] seg;
        final Map<String, String> params = new LinkedHashMap<>();
        final List<Part> files = new ArrayList<>();
        String body = "";

        String p(String key) {
            String v = params.get(key);
            return v == null ? "" : v;
        }

        int i(String key, int def) {
            try { return Integer.parseInt(p(key).trim()); } catch (NumberFormatException e) { return def; }
        }

        Double d(String key) {
            try { return Double.valueOf(p(key).trim()); } catch (NumberFormatException e) { return null; }
        }

        Store.User me() {
            return store.userByToken(params.get("token"));
        }
    }

    private Req parse(HttpExchange ex) throws IOException {
        Req r = new Req();
        r.method = ex.getRequestMethod().toUpperCase();
        r.path = decode(ex.getRequestURI().getRawPath(), false);
        r.seg = r.path.replaceAll("^/+|/+$", "").split("/+");
        String q = ex.getRequestURI().getRawQuery();
        if (q != null) parseForm(q, r.params);
        byte[] body = ex.getRequestBody().readAllBytes();
        String ct = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type")).toLowerCase();
        if (ct.startsWith("multipart/")) {
            parseMultipart(body, ex.getRequestHeaders().getFirst("Content-Type"), r);
        } else {
            r.body = new String(body, StandardCharsets.UTF_8);
            if (!ct.contains("json") && !r.body.trim().startsWith("{") && !r.body.trim().startsWith("[")) {
                parseForm(r.body, r.params);
            }
        }
        return r;
    }

    /** Form and query strings; a bare key without '=' is a blank value. */
    static void parseForm(String s, Map<String, String> into) {
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = decode(eq < 0 ? pair : pair.substring(0, eq), true);
            String v = eq < 0 ? "" : decode(pair.substring(eq + 1), true);
            into.putIfAbsent(k, v);
        }
    }

    /** Percent-decoding that also copes with raw UTF-8 bytes the HTTP server read as Latin-1. */
    static String decode(String s, boolean plusIsSpace) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '%' && i + 2 < s.length() && isHex(s.charAt(i + 1)) && isHex(s.charAt(i + 2))) {
                out.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
                i += 2;
            } else if (c == '+' && plusIsSpace) {
                out.write(' ');
            } else if (c < 0x100) {
                out.write(c);
            } else {
                out.writeBytes(String.valueOf(c).getBytes(StandardCharsets.UTF_8));
            }
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static boolean isHex(char c) {
        return Character.digit(c, 16) >= 0;
    }

    private static void parseMultipart(byte[] body, String contentType, Req r) {
        Matcher m = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(contentType);
        if (!m.find()) return;
        byte[] delim = ("--" + m.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            while (start < body.length && (body[start] == '\r' || body[start] == '\n')) start++;
            int hdrEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (hdrEnd < 0) break;
            int next = indexOf(body, delim, hdrEnd + 4);
            if (next < 0) break;
            int end = next;
            if (end >= 2 && body[end - 2] == '\r' && body[end - 1] == '\n') end -= 2;
            String headers = new String(body, start, hdrEnd - start, StandardCharsets.UTF_8);
            Part part = new Part();
            Matcher name = Pattern.compile("(?i)[; ]name=\"([^\"]*)\"").matcher(headers);
            if (name.find()) part.name = name.group(1);
            Matcher file = Pattern.compile("(?i)filename=\"([^\"]*)\"").matcher(headers);
            if (file.find()) part.filename = file.group(1);
            Matcher type = Pattern.compile("(?im)^content-type:\\s*(.+?)\\s*$").matcher(headers);
            if (type.find()) part.contentType = type.group(1);
            part.bytes = java.util.Arrays.copyOfRange(body, hdrEnd + 4, end);
            if (part.filename != null) r.files.add(part);
            else r.params.putIfAbsent(part.name, new String(part.bytes, StandardCharsets.UTF_8));
            pos = next;
        }
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) if (hay[i + j] != needle[j]) continue outer;
            return i;
        }
        return -1;
    }

    // ---------------------------------------------------------------- replies

    static final class Reply {
        final int status;
        final byte[] bytes;
        final String type;

        Reply(int status, byte[] bytes, String type) {
            this.status = status;
            this.bytes = bytes;
            this.type = type;
        }
    }

    static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    private Reply json(int status, Object o) {
        return new Reply(status, gson.toJson(o).getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
    }

    /** {code,msg,data} with HTTP 200. */
    private Reply answer(int code, String msg, Object data) {
        return json(200, obj("code", code, "msg", msg, "data", data));
    }

    private Reply ok(Req r, Object data) {
        return answer(r.path.startsWith("/plugins/") ? 200 : 100, "", data);
    }

    static Map<String, Object> page(List<?> all, int page, int size) {
        if (page < 1) page = 1;
        if (size < 1) size = 10;
        int from = (int) Math.min((long) (page - 1) * size, all.size());
        return obj("count", all.size(), "list", new ArrayList<>(all.subList(from, Math.min(from + size, all.size()))));
    }

    private void handle(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            Req r = parse(ex);
            synchronized (store) {
                reply = route(r);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            reply = json(500, obj("code", 500, "msg", String.valueOf(e), "data", null));
        }
        if (reply == null) reply = json(404, obj("code", 404, "msg", "not found", "data", null));
        ex.getResponseHeaders().set("Content-Type", reply.type);
        ex.sendResponseHeaders(reply.status, reply.bytes.length == 0 ? -1 : reply.bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(reply.bytes);
        }
    }

    // ---------------------------------------------------------------- routes

    private boolean is(Req r, String method, String pattern) {
        return r.method.equals(method) && r.path.matches(pattern);
    }

    private Reply route(Req r) throws IOException {
        String[] s = r.seg;
        String num = "-?\\d+";
        if (r.method.equals("GET") && r.path.startsWith("/files/")) return file(r.path);
        // account and session
        if (is(r, "POST", "/api/user/apps/login")) return login(r);
        if (is(r, "GET", "/api/user/apps/wechat/login")) return wechatLogin(r);
        if (is(r, "POST", "/api/user/apps/register/vcode")) return register(r);
        if (is(r, "POST", "/api/sms/send")) return sms(r);
        if (is(r, "PUT", "/api/user/apps/retrievepassword/phone/sms")) return resetPassword(r);
        if (is(r, "PUT", "/api/user/apps/retrievepassword/phone")) return changePassword(r);
        if (is(r, "GET", "/api/user/session")) return session(r);
        if (is(r, "GET", "/api/zaigou/user/projects/\\d+/\\d+")) return projects(r);
        if (is(r, "PUT", "/api/appmys/nickname/.*")) return nickname(r);
        if (is(r, "PUT", "/api/appmys/avatar/?")) return avatar(r);
        if (is(r, "GET", "/api/user/banners")) return banners(r);
        if (is(r, "POST", "/api/user/banners")) return saveBanner(r, 0);
        if (is(r, "PUT", "/api/user/banners/" + num)) return saveBanner(r, Integer.parseInt(s[3]));
        // uploads
        if (is(r, "POST", "/api/common/file/user/(image|file)/upload")) return upload(r);
        // panoramas
        if (is(r, "POST", "/api/user/batchuploadpanotemps")) return panoTemps(r);
        if (is(r, "POST", "/api/userwalkpano/panos")) return newPano(r);
        if (is(r, "GET", "/api/user/panos/\\d+/\\d+")) return myPanos(r, Integer.parseInt(s[3]), Integer.parseInt(s[4]));
        if (is(r, "DELETE", "/api/user/panos/" + num)) return deletePano(r, Integer.parseInt(s[3]));
        if (is(r, "GET", "/api/user/panocates")) return panoCates(r);
        if (is(r, "GET", "/api/zaigou/decorationstyles")) return ok(r, sorted(store.styles, x -> x.sort));
        if (is(r, "GET", "/api/user/hottags/" + num)) return hotTags(r, Integer.parseInt(s[3]));
        if (is(r, "GET", "/api/user/collects/\\d+/\\d+")) return collectList(r, Integer.parseInt(s[3]), Integer.parseInt(s[4]));
        if (is(r, "POST", "/api/user/panocollects/.*")) return mark(r, store.collects, s[3], "iscollect", false);
        if (is(r, "POST", "/api/user/panopraises/.*")) return mark(r, store.likes, s[3], "ispraise", true);
        // public discovery
        if (is(r, "POST", "/api/frontpano/searchpano")) return searchPano(r);
        if (is(r, "GET", "/api/frontsite/panos/\\d+/\\d+")) return sitePanos(r, Integer.parseInt(s[3]), Integer.parseInt(s[4]));
        if (is(r, "GET", "/api/frontsite/indexpanos")) return indexPanos(r);
        if (is(r, "GET", "/api/frontsite/recommendpanos")) return recommendPanos(r);
        if (is(r, "GET", "/api/front/getauthorlist")) return authorList(r);
        if (is(r, "GET", "/api/front/getauthor")) return author(r, r.i("user_id", -1));
        if (is(r, "GET", "/api/user/authors/" + num)) return author(r, Integer.parseInt(s[3]));
        if (is(r, "POST", "/api/view/get_panoinfo")) return panoInfo(r);
        // news, articles, videos, follows
        if (is(r, "GET", "/plugins/api/user/front/types/\\d+/\\d+")) return ok(r, page(sorted(store.newsTypes, x -> x.sort), Integer.parseInt(s[5]), Integer.parseInt(s[6])));
        if (is(r, "GET", "/plugins/api/user/new/news/\\d+/\\d+")) return newsList(r, true, Integer.parseInt(s[5]), Integer.parseInt(s[6]));
        if (is(r, "GET", "/plugins/api/user/front/news/\\d+/\\d+")) return newsList(r, false, Integer.parseInt(s[5]), Integer.parseInt(s[6]));
        if (is(r, "GET", "/plugins/api/user/front/news/" + num)) return article(r, Integer.parseInt(s[5]));
        if (is(r, "POST", "/plugins/api/user/new/news")) return saveArticle(r);
        if (is(r, "POST", "/plugins/api/user/news/del")) return deleteArticles(r, r.p("id"));
        if (is(r, "DELETE", "/plugins/api/user/new/news")) return deleteArticles(r, r.p("idstr"));
        if (is(r, "POST", "/plugins/api/user/follow/users/" + num)) return follow(r, Integer.parseInt(s[5]));
        if (is(r, "GET", "/plugins/api/user/follow/users/\\d+/\\d+")) return followList(r, Integer.parseInt(s[5]), Integer.parseInt(s[6]));
        return null;
    }

    static <T> List<T> sorted(List<T> list, java.util.function.ToIntFunction<T> key) {
        List<T> out = new ArrayList<>(list);
        out.sort(Comparator.comparingInt(key));
        return out;
    }

    static String now() {
        return LocalDateTime.now().format(ISO);
    }

    /** An absolute URL for a stored path (absolute URLs pass through; blank stays blank). */
    String full(String rel) {
        if (rel == null || rel.isEmpty()) return "";
        rel = rel.replace('\\', '/');
        if (rel.startsWith("http://") || rel.startsWith("https://")) return rel;
        return url() + (rel.startsWith("/") ? "" : "/") + rel;
    }

    // ---------------------------------------------------------------- account

    private Map<String, Object> loginData(Store.User u, String token) {
        return obj("access_token", token, "avatar", avatarOf(u), "nickname", u.nickname);
    }

    String avatarOf(Store.User u) {
        if (u == null) return "";
        if (!u.avatar.isEmpty()) return full(u.avatar);
        return full(String.format("/files/gen/128x128/%06x.png", (u.user_id * 2654435761L) & 0xffffff));
    }

    private Reply login(Req r) {
        Store.User u = store.userByPhone(r.p("username"));
        if (u == null || !u.password.equals(r.p("password"))) {
            return answer(101, "用户名或密码错误", obj("access_token", "", "avatar", "", "nickname", ""));
        }
        return answer(100, "", loginData(u, store.newToken(u)));
    }

    private Reply wechatLogin(Req r) {
        String code = r.p("code");
        if (code.isEmpty()) return answer(101, "缺少code", obj("access_token", "", "avatar", "", "nickname", ""));
        Store.User u = null;
        for (Store.User x : store.users) if (code.equals(x.wechat_code)) u = x;
        if (u == null) {
            u = new Store.User();
            u.user_id = store.ids.incrementAndGet();
            u.wechat_code = code;
            u.nickname = "微信用户" + u.user_id;
            u.createddt = now();
            store.users.add(u);
        }
        return answer(100, "", loginData(u, store.newToken(u)));
    }

    private boolean takeCode(String phone, String vcode) {
        String sent = store.smsCodes.get(phone);
        if (sent == null || vcode.isEmpty() || !sent.equals(vcode)) return false;
        store.smsCodes.remove(phone);
        return true;
    }

    private Reply register(Req r) {
        JsonObject b = lenientJson(r.body).getAsJsonObject();
        String phone = str(b, "username"), password = str(b, "password"), nickname = str(b, "nickname");
        Map<String, Object> none = obj("nickname", "", "access_token", "");
        if (phone.isEmpty() || password.isEmpty()) return answer(101, "请输入手机号和密码", none);
        if (store.userByPhone(phone) != null) return answer(1, "此手机号已经注册", none);
        if (!takeCode(phone, str(b, "vcode"))) return answer(102, "验证码错误", none);
        Store.User u = new Store.User();
        u.user_id = store.ids.incrementAndGet();
        u.username = phone;
        u.password = password;
        u.nickname = nickname.isEmpty() ? "用户" + phone.substring(Math.max(0, phone.length() - 4)) : nickname;
        u.createddt = now();
        store.users.add(u);
        return answer(100, "", obj("nickname", u.nickname, "access_token", store.newToken(u)));
    }

    private Reply sms(Req r) {
        String phone = r.p("mobile");
        boolean reset = r.p("isretrievepwd").equals("true");
        if (phone.isEmpty()) return answer(101, "请输入手机号", null);
        boolean known = store.userByPhone(phone) != null;
        if (!reset && known) return answer(1, "此手机号已经注册", null);
        if (reset && !known) return answer(101, "此手机号未注册", null);
        String code = String.format("%06d", random.nextInt(1_000_000));
        store.smsCodes.put(phone, code);
        System.out.println("[stubserver] SMS code for " + phone + ": " + code);
        return answer(100, "", null);
    }

    private Reply resetPassword(Req r) {
        Store.User u = store.userByPhone(r.p("username"));
        if (u == null) return answer(101, "此手机号未注册", null);
        if (!takeCode(u.username, r.p("vcode"))) return answer(102, "验证码错误", null);
        u.password = r.p("password").isEmpty() ? "111111" : r.p("password");
        return answer(100, "", null);
    }

    private Reply changePassword(Req r) {
        Store.User u = r.me();
        if (u == null) return answer(401, "请先登录", null);
        if (!r.p("username").isEmpty() && !r.p("username").equals(u.username)) return answer(101, "手机号不符", null);
        if (!u.password.equals(r.p("oldpassword"))) return answer(101, "原密码错误", null);
        if (r.p("password").isEmpty() || !r.p("password").equals(r.p("againpassword"))) return answer(101, "两次密码不一致", null);
        u.password = r.p("password");
        return answer(100, "", null);
    }

    private int fans(int userId) {
        int n = 0;
        for (Store.Follow f : store.follows) if (f.fk_user_id == userId) n++;
        return n;
    }

    private int following(int userId) {
        int n = 0;
        for (Store.Follow f : store.follows) if (f.user_id == userId) n++;
        return n;
    }

    private Reply session(Req r) {
        Store.User u = r.me();
        if (u == null) {
            return answer(401, "请先登录", obj("phone", "", "areatext", "", "packagename", "", "createddt", "", "dec", "",
                    "user_followcount", 0, "user_fanscount", 0, "avatar", "", "nickname", "", "user_id", 0));
        }
        return answer(100, "", obj("phone", u.username, "areatext", u.areatext, "packagename", u.packagename,
                "createddt", u.createddt, "dec", u.dec, "user_followcount", following(u.user_id),
                "user_fanscount", fans(u.user_id), "avatar", avatarOf(u), "nickname", u.nickname, "user_id", u.user_id));
    }

    private Reply projects(Req r) {
        Store.User u = r.me();
        if (u == null) return json(401, obj("code", 401, "msg", "token无效", "data", null));
        List<Object> mine = new ArrayList<>();
        for (Store.Pano p : store.panos) if (p.user_id == u.user_id) mine.add(panoItem(p, null));
        return ok(r, page(mine, Integer.parseInt(r.seg[4]), Integer.parseInt(r.seg[5])));
    }

    private Reply nickname(Req r) {
        Store.User u = r.me();
        if (u == null) return answer(401, "请先登录", null);
        String name = r.path.substring("/api/appmys/nickname/".length());
        if (name.isEmpty()) return answer(101, "昵称不能为空", null);
        u.nickname = name;
        return answer(100, "", null);
    }

    private Reply avatar(Req r) {
        Store.User u = r.me();
        if (u == null) return answer(401, "请先登录", null);
        if (r.p("avatar").isEmpty()) return answer(101, "缺少头像", null);
        u.avatar = r.p("avatar");
        return answer(100, "", null);
    }

    private Reply banners(Req r) {
        Store.User u = r.me();
        List<Object> list = new ArrayList<>();
        for (Store.Banner b : store.banners) {
            if (u != null && b.user_id == u.user_id) {
                list.add(obj("id", b.id, "title", b.title, "imgurl", b.imgurl, "full_imgurl", full(b.imgurl)));
            }
        }
        return answer(u == null ? 401 : 100, "", list);
    }

    /** Create (id 0) or update a banner from the form's title and imgurl; without imgurl, the image is the caller's latest banner upload. */
    private Reply saveBanner(Req r, int id) {
        Store.User u = r.me();
        if (u == null) return answer(401, "请先登录", null);
        Store.Banner b = null;
        if (id != 0) {
            for (Store.Banner x : store.banners) if (x.id == id && x.user_id == u.user_id) b = x;
            if (b == null) return answer(404, "banner不存在", null);
        } else {
            b = new Store.Banner();
            b.id = store.ids.incrementAndGet();
            b.user_id = u.user_id;
            store.banners.add(b);
        }
        String img = r.p("imgurl");
        if (img.isEmpty()) {
            for (Map.Entry<String, Store.StoredFile> e : store.files.entrySet()) {
                if (e.getValue().user_id == u.user_id && e.getValue().action.equals("vgo.user.banner")
                        && !e.getKey().contains("/thumb_")) img = e.getKey();
            }
        }
        b.imgurl = img;
        b.title = r.p("title").isEmpty() ? "banner图片" : r.p("title");
        return answer(100, "", obj("id", b.id));
    }

    // ---------------------------------------------------------------- files

    private Reply upload(Req r) {
        Store.User u = r.me();
        if (u == null) return json(200, obj("code", 401, "msg", "请先登录", "message", "请先登录", "filename", "", "full_url", "", "data", new ArrayList<>()));
        List<Object> items = new ArrayList<>();
        String action = r.p("action");
        for (Part part : r.files) {
            int id = store.ids.incrementAndGet();
            String name = part.filename.replaceAll(".*[/\\\\]", "").replaceAll("[^A-Za-z0-9._-]", "_");
            if (name.isEmpty()) name = "file";
            String type = part.contentType.toLowerCase();
            if (type.isEmpty() || type.startsWith("multipart/") || type.equals("application/octet-stream")) {
                type = URLConnection.guessContentTypeFromName(name);
                if (type == null) type = sniff(part.bytes);
            }
            String url = "/files/upload/" + id + "/" + name;
            String thumb = "/files/upload/" + id + "/thumb_" + name;
            for (String path : new String[]{url, thumb}) {
                Store.StoredFile f = new Store.StoredFile();
                f.bytes = part.bytes;
                f.contentType = type;
                f.action = action;
                f.user_id = u.user_id;
                store.files.put(path, f);
            }
            items.add(obj("url", url, "fullurl", full(url), "thumburl", thumb, "fullthumburl", full(thumb)));
        }
        if (items.isEmpty()) return json(200, obj("code", 101, "msg", "没有文件", "message", "没有文件", "filename", "", "full_url", "", "data", items));
        @SuppressWarnings("unchecked")
        Map<String, Object> first = (Map<String, Object>) items.get(0);
        return json(200, obj("code", 200, "msg", "", "message", "", "filename", first.get("url"), "full_url", first.get("fullurl"), "data", items));
    }

    static String sniff(byte[] b) {
        if (b.length > 3 && (b[0] & 0xff) == 0x89 && b[1] == 'P') return "image/png";
        if (b.length > 2 && (b[0] & 0xff) == 0xff && (b[1] & 0xff) == 0xd8) return "image/jpeg";
        if (b.length > 8 && b[4] == 'f' && b[5] == 't' && b[6] == 'y' && b[7] == 'p') return "video/mp4";
        return "application/octet-stream";
    }

    private static final Pattern GEN = Pattern.compile("/files/gen/(\\d+)x(\\d+)/([0-9a-fA-F]{6})\\.png");

    /** Serves stored files; /files/gen/WxH/RRGGBB.png is a generated PNG (stored on first request). */
    private Reply file(String path) throws IOException {
        Store.StoredFile f = store.files.get(path);
        Matcher m = GEN.matcher(path);
        if (f == null && m.matches()) {
            int w = Math.min(Integer.parseInt(m.group(1)), 2048), h = Math.min(Integer.parseInt(m.group(2)), 2048);
            Color c = new Color(Integer.parseInt(m.group(3), 16));
            BufferedImage img = new BufferedImage(Math.max(w, 1), Math.max(h, 1), BufferedImage.TYPE_INT_RGB);
            Graphics2D g = img.createGraphics();
            g.setPaint(new GradientPaint(0, 0, c, w, h, c.darker()));
            g.fillRect(0, 0, w, h);
            g.dispose();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, "png", out);
            f = new Store.StoredFile();
            f.bytes = out.toByteArray();
            f.contentType = "image/png";
            f.action = "generated";
            store.files.put(path, f);
        }
        if (f == null) return new Reply(404, new byte[0], "text/plain");
        return new Reply(200, f.bytes, f.contentType);
    }

    // ---------------------------------------------------------------- panoramas

    static JsonElement lenientJson(String text) {
        String cleaned = text.replaceAll(",\\s*([}\\]])", "$1");
        JsonReader reader = new JsonReader(new StringReader(cleaned));
        reader.setLenient(true);
        return JsonParser.parseReader(reader);
    }

    static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? "" : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    static int num(JsonObject o, String key) {
        try { return Integer.parseInt(str(o, key).trim()); } catch (NumberFormatException e) { return 0; }
    }

    private Reply panoTemps(Req r) {
        Store.User u = r.me();
        if (u == null) return answer(401, "请先登录", null);
        JsonElement body = lenientJson(r.body);
        JsonArray arr = body.isJsonArray() ? body.getAsJsonArray() : new JsonArray();
        if (body.isJsonObject()) arr.add(body);
        int n = 0;
        for (JsonElement e : arr) {
            if (e == null || !e.isJsonObject()) continue;
            JsonObject o = e.getAsJsonObject();
            Store.PanoTemp t = new Store.PanoTemp();
            t.user_id = u.user_id;
            t.pic_url = str(o, "pic_url");
            t.thumb_image_url = str(o, "thumb_image_url");
            t.title = str(o, "title");
            store.panoTemps.add(t);
            n++;
        }
        if (n == 0) return answer(101, "没有图片", null);
        return answer(100, "", obj("count", n));
    }

    private Reply newPano(Req r) {
        Store.User u = r.me();
        if (u == null) return answer(401, "请先登录", null);
        if (r.p("pano_name").isEmpty()) return answer(101, "请输入作品名称", null);
        List<Store.PanoTemp> mine = new ArrayList<>();
        for (Store.PanoTemp t : store.panoTemps) if (t.user_id == u.user_id) mine.add(t);
        if (mine.isEmpty()) return answer(101, "没有待发布的图片", null);
        store.panoTemps.removeAll(mine);
        Store.Pano p = new Store.Pano();
        p.pano_id = store.ids.incrementAndGet();
        p.user_id = u.user_id;
        p.pano_name = r.p("pano_name");
        p.images.addAll(mine);
        p.background = mine.get(0).pic_url;
        p.icon_src = mine.get(0).thumb_image_url.isEmpty() ? mine.get(0).pic_url : mine.get(0).thumb_image_url;
        p.addtime = now();
        store.panos.add(p);
        return answer(100, "", obj("pano_id", p.pano_id));
    }

    /** The union of every pano item shape the client reads. */
    private Map<String, Object> panoItem(Store.Pano p, Double distance) {
        Store.User owner = store.user(p.user_id);
        String nick = owner == null ? "" : owner.nickname;
        Map<String, Object> m = obj("pano_id", p.pano_id, "pano_name", p.pano_name, "user_id", p.user_id,
                "icon_src", full(p.icon_src), "full_icon_src", full(p.icon_src),
                "full_background_image_url", full(p.background.isEmpty() ? p.icon_src : p.background),
                "user_nickname", nick, "nickname", nick, "user_avatar", avatarOf(owner),
                "seecount", p.seecount, "praisecount", p.praisecount, "tag_id", p.tag_id, "addtime", p.addtime,
                "cate_id", p.cate_id, "ispicking", p.ispicking, "panoview_url", PANO_VIEW + p.pano_id);
        if (distance != null) m.put("distance", distance.floatValue());
        return m;
    }

    private Reply myPanos(Req r, int page, int size) {
        Store.User u = r.me();
        int cate = r.i("cateid", -1);
        String kw = r.p("keyword");
        List<Object> list = new ArrayList<>();
        for (int i = store.panos.size() - 1; i >= 0; i--) {
            Store.Pano p = store.panos.get(i);
            if (u == null || p.user_id != u.user_id) continue;
            if (cate > 0 && p.cate_id != cate) continue;
            if (!kw.isEmpty() && !p.pano_name.contains(kw)) continue;
            list.add(panoItem(p, null));
        }
        return answer(u == null ? 401 : 100, "", page(list, page, size));
    }

    private Reply deletePano(Req r, int id) {
        Store.User u = r.me();
        if (u == null) return answer(401, "请先登录", null);
        Store.Pano p = store.pano(id);
        if (p == null || p.user_id != u.user_id) return answer(404, "作品不存在", null);
        store.panos.remove(p);
        store.likes.removeIf(x -> x.pano_id == id);
        store.collects.removeIf(x -> x.pano_id == id);
        return answer(100, "", null);
    }

    private Reply panoCates(Req r) {
        Store.User u = r.me();
        int uid = u == null ? -1 : u.user_id;
        List<Object> list = new ArrayList<>();
        for (Store.Category c : store.categories) {
            if (c.fk_user_id != 0 && c.fk_user_id != uid) continue;
            int n = 0;
            for (Store.Pano p : store.panos) if (p.user_id == uid && p.cate_id == c.cate_id) n++;
            list.add(obj("cate_id", c.cate_id, "fk_user_id", c.fk_user_id, "name", c.name, "pano_num", n));
        }
        return ok(r, list);
    }

    private Reply hotTags(Req r, int type) {
        List<Object> list = new ArrayList<>();
        for (Store.HotTag t : sorted(store.hotTags, x -> x.sort)) if (t.type == type) list.add(t);
        return ok(r, list);
    }

    private Reply collectList(Req r, int page, int size) {
        Store.User u = r.me();
        List<Object> list = new ArrayList<>();
        for (int i = store.collects.size() - 1; i >= 0; i--) {
            Store.Mark c = store.collects.get(i);
            Store.Pano p = store.pano(c.pano_id);
            if (u != null && c.user_id == u.user_id && p != null) list.add(panoItem(p, null));
        }
        return answer(u == null ? 401 : 100, "", page(list, page, size));
    }

    /** Collect or praise: idempotent for "true", removes for "false"; praise counts into praisecount. */
    private Reply mark(Req r, List<Store.Mark> marks, String idText, String flag, boolean counted) {
        Store.User u = r.me();
        if (u == null) return answer(401, "请先登录", null);
        Store.Pano p;
        try { p = store.pano(Integer.parseInt(idText)); } catch (NumberFormatException e) { p = null; }
        if (p == null) return answer(404, "作品不存在", null);
        Store.Mark found = null;
        for (Store.Mark m : marks) if (m.user_id == u.user_id && m.pano_id == p.pano_id) found = m;
        if (!r.p(flag).equals("false")) {
            if (found == null) {
                found = new Store.Mark();
                found.user_id = u.user_id;
                found.pano_id = p.pano_id;
                marks.add(found);
                if (counted) p.praisecount++;
            }
        } else if (found != null) {
            marks.remove(found);
            if (counted) p.praisecount--;
        }
        return answer(100, "", obj("praisecount", p.praisecount));
    }

    private boolean matches(Store.Pano p, String kw) {
        if (kw.isEmpty()) return true;
        Store.User owner = store.user(p.user_id);
        return p.pano_name.contains(kw) || p.tag_id.contains(kw) || (owner != null && owner.nickname.contains(kw));
    }

    private static Comparator<Store.Pano> order(String key) {
        String k = key.toLowerCase();
        Comparator<Store.Pano> c;
        if (k.startsWith("seecount")) c = Comparator.comparingInt(p -> p.seecount);
        else if (k.startsWith("praisecount")) c = Comparator.comparingInt(p -> p.praisecount);
        else c = Comparator.comparingInt(p -> p.pano_id);
        return k.endsWith("_asc") ? c : c.reversed();
    }

    private Reply searchPano(Req r) {
        String kw = r.p("keyword");
        int userId = r.i("user_id", -1);
        boolean picks = r.p("ispicking").equals("1");
        List<Store.Pano> found = new ArrayList<>();
        for (Store.Pano p : store.panos) {
            if (p.is_show_pano != 1 || (picks && p.ispicking != 1)) continue;
            if (userId >= 0 && p.user_id != userId) continue;
            if (matches(p, kw)) found.add(p);
        }
        found.sort(order(r.p("orderby")));
        List<Object> list = new ArrayList<>();
        for (Store.Pano p : found) list.add(panoItem(p, null));
        return ok(r, page(list, r.i("pageIndex", 1), r.i("pageSize", 10)));
    }

    static Double distance(Store.Pano p, Double lat, Double lng) {
        if (lat == null || lng == null || p.lat == null || p.lng == null) return null;
        double dLat = Math.toRadians(p.lat - lat), dLng = Math.toRadians(p.lng - lng);
        double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat)) * Math.cos(Math.toRadians(p.lat)) * Math.pow(Math.sin(dLng / 2), 2);
        return 6371000.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private Reply sitePanos(Req r, int page, int size) {
        String kw = r.p("keyword");
        Double lat = r.d("lat"), lng = r.d("lng");
        List<Store.Pano> found = new ArrayList<>();
        for (Store.Pano p : store.panos) {
            if (r.p("is_show_pano").equals("1") && p.is_show_pano != 1) continue;
            if (matches(p, kw)) found.add(p);
        }
        found.sort(order(r.p("orderBy")));
        List<Object> list = new ArrayList<>();
        for (Store.Pano p : found) list.add(panoItem(p, distance(p, lat, lng)));
        return ok(r, page(list, page, size));
    }

    /** Index panos: nearest first when a position is given, else the picks by views. */
    private Reply indexPanos(Req r) {
        Double lat = r.d("lat"), lng = r.d("lng");
        List<Store.Pano> found = new ArrayList<>();
        for (Store.Pano p : store.panos) {
            if (p.is_show_pano != 1) continue;
            if (lat != null && lng != null ? p.lat != null && p.lng != null : p.ispicking == 1) found.add(p);
        }
        if (lat != null && lng != null) found.sort(Comparator.comparingDouble(p -> distance(p, lat, lng)));
        else found.sort(order("seecount"));
        List<Object> list = new ArrayList<>();
        for (Store.Pano p : found.subList(0, Math.min(20, found.size()))) list.add(panoItem(p, distance(p, lat, lng)));
        return ok(r, list);
    }

    private Reply recommendPanos(Req r) {
        List<Store.Pano> found = new ArrayList<>();
        for (Store.Pano p : store.panos) if (p.is_show_pano == 1 && p.ispicking == 1) found.add(p);
        found.sort(order("praisecount"));
        List<Object> list = new ArrayList<>();
        for (Store.Pano p : found.subList(0, Math.min(10, found.size()))) list.add(panoItem(p, null));
        return ok(r, list);
    }

    private Map<String, Object> authorData(Store.User u) {
        int panonum = 0, see = 0, praise = 0;
        for (Store.Pano p : store.panos) {
            if (p.user_id != u.user_id) continue;
            panonum++;
            see += p.seecount;
            praise += p.praisecount;
        }
        return obj("user_id", u.user_id, "nickname", u.nickname, "avatar", avatarOf(u), "panonum", panonum,
                "seecount", see, "praisecount", praise, "followcount", following(u.user_id), "fanscount", fans(u.user_id));
    }

    private Reply authorList(Req r) {
        String kw = r.p("keyword");
        List<Object> list = new ArrayList<>();
        for (Store.User u : store.users) if (kw.isEmpty() || u.nickname.contains(kw)) list.add(authorData(u));
        @SuppressWarnings("unchecked")
        List<Object> pageList = (List<Object>) page(list, r.i("pageIndex", 1), r.i("pageSize", 20)).get("list");
        return ok(r, pageList);
    }

    private Reply author(Req r, int userId) {
        Store.User u = store.user(userId);
        if (u == null) {
            return answer(404, "作者不存在", obj("user_id", userId, "nickname", "", "avatar", "", "panonum", 0,
                    "seecount", 0, "praisecount", 0, "is_follow", false));
        }
        Map<String, Object> data = authorData(u);
        Store.User me = r.me();
        boolean follows = false;
        if (me != null) for (Store.Follow f : store.follows) if (f.user_id == me.user_id && f.fk_user_id == userId) follows = true;
        data.put("is_follow", follows);
        return ok(r, data);
    }

    private Reply panoInfo(Req r) {
        Store.Pano p = store.pano(r.i("pano_id", -1));
        if (p == null) return answer(404, "作品不存在", obj("pano_id", 0, "pano_name", "", "icon_src", "", "panoview_url", ""));
        return ok(r, panoItem(p, null));
    }

    // ---------------------------------------------------------------- articles

    private Map<String, Object> articleItem(Store.Article a) {
        List<Object> covers = new ArrayList<>();
        for (Store.Cover c : a.image_list) {
            covers.add(obj("cover_url", c.cover_url, "full_cover_url", c.full_cover_url.isEmpty() ? full(c.cover_url) : c.full_cover_url));
        }
        Store.User owner = store.user(a.user_id);
        @SuppressWarnings("unchecked")
        String cover = covers.isEmpty() ? "" : (String) ((Map<String, Object>) covers.get(0)).get("full_cover_url");
        return obj("id", a.id, "user_id", a.user_id, "nickname", owner == null ? "" : owner.nickname,
                "title", a.title, "summary", a.summary, "content", a.content, "sort", a.sort, "type", a.type,
                "type_id", a.type_id, "app_type", a.app_type, "image_list", covers, "full_cover_url", cover,
                "status", a.status, "status_text", a.status == 1 ? "已发布" : "审核中", "created", a.created,
                "comment_count", a.comment_count, "praisecount", a.praisecount, "seecount", a.seecount);
    }

    /** own = the token user's list (/new/news); else the public list (/front/news, by user_id). */
    private Reply newsList(Req r, boolean own, int page, int size) {
        Store.User me = r.me();
        int userId = own ? (me != null ? me.user_id : -1) : r.i("user_id", -1);
        int typeId = r.i("type_id", -1), type = r.i("type", -1), appType = r.i("app_type", -1), status = r.i("status", -1);
        List<Object> list = new ArrayList<>();
        for (int i = store.articles.size() - 1; i >= 0; i--) {
            Store.Article a = store.articles.get(i);
            if (userId >= 0 && a.user_id != userId) continue;
            if (own && me == null && a.status != 1) continue;
            if (typeId >= 0 && a.type_id != typeId) continue;
            if (type >= 0 && a.type != type) continue;
            if (appType >= 0 && a.app_type != appType) continue;
            if (status >= 0 && a.status != status) continue;
            list.add(articleItem(a));
        }
        return ok(r, page(list, page, size));
    }

    private Reply article(Req r, int id) {
        Store.Article a = store.article(id);
        if (a == null) return answer(404, "文章不存在", null);
        return ok(r, articleItem(a));
    }

    private Reply saveArticle(Req r) {
        Store.User u = r.me();
        if (u == null) return answer(401, "请先登录", null);
        JsonObject b = lenientJson(r.body).getAsJsonObject();
        int id = num(b, "id");
        Store.Article a;
        if (id == 0) {
            a = new Store.Article();
            a.id = store.ids.incrementAndGet();
            a.user_id = u.user_id;
            a.created = now();
            store.articles.add(a);
        } else {
            a = store.article(id);
            if (a == null || a.user_id != u.user_id) return answer(404, "文章不存在", null);
        }
        a.title = str(b, "title");
        a.summary = str(b, "summary");
        a.content = str(b, "content");
        a.sort = num(b, "sort");
        a.type = num(b, "type");
        a.type_id = num(b, "type_id");
        if (b.has("app_type")) a.app_type = num(b, "app_type");
        a.image_list.clear();
        JsonElement covers = b.get("image_list");
        if (covers != null && covers.isJsonArray()) {
            for (JsonElement e : covers.getAsJsonArray()) {
                if (!e.isJsonObject()) continue;
                Store.Cover c = new Store.Cover();
                c.cover_url = str(e.getAsJsonObject(), "cover_url");
                c.full_cover_url = str(e.getAsJsonObject(), "full_cover_url");
                a.image_list.add(c);
            }
        }
        return answer(200, "", obj("id", a.id));
    }

    private Reply deleteArticles(Req r, String ids) {
        Store.User u = r.me();
        if (u == null) return json(200, obj("code", 401, "msg", "请先登录", "message", "请先登录", "data", null));
        int n = 0;
        for (String idText : ids.split(",")) {
            Store.Article a;
            try { a = store.article(Integer.parseInt(idText.trim())); } catch (NumberFormatException e) { a = null; }
            if (a != null && a.user_id == u.user_id) {
                store.articles.remove(a);
                n++;
            }
        }
        if (n == 0) return json(200, obj("code", 404, "msg", "文章不存在", "message", "文章不存在", "data", null));
        return json(200, obj("code", 200, "msg", "", "message", "", "data", obj("count", n)));
    }

    // ---------------------------------------------------------------- follows

    private Reply follow(Req r, int target) {
        Store.User me = r.me();
        if (me == null) return answer(401, "请先登录", null);
        if (store.user(target) == null) return answer(404, "用户不存在", null);
        Store.Follow found = null;
        for (Store.Follow f : store.follows) if (f.user_id == me.user_id && f.fk_user_id == target) found = f;
        if (found != null) {
            store.follows.remove(found);
        } else {
            found = new Store.Follow();
            found.id = store.ids.incrementAndGet();
            found.user_id = me.user_id;
            found.fk_user_id = target;
            found.created = now();
            store.follows.add(found);
        }
        return ok(r, obj("is_user_follow", store.follows.contains(found), "followcount", fans(target)));
    }

    /** type 1: whom I follow; type 0: my fans. nickname/avatar are the other party's. */
    private Reply followList(Req r, int page, int size) {
        Store.User me = r.me();
        boolean mine = r.p("type").equals("1");
        List<Object> list = new ArrayList<>();
        for (int i = store.follows.size() - 1; i >= 0; i--) {
            Store.Follow f = store.follows.get(i);
            if (me == null || (mine ? f.user_id : f.fk_user_id) != me.user_id) continue;
            Store.User other = store.user(mine ? f.fk_user_id : f.user_id);
            String avatar = avatarOf(other);
            list.add(obj("id", f.id, "user_id", f.user_id, "fk_user_id", f.fk_user_id, "avatar", avatar,
                    "full_avatar", avatar, "nickname", other == null ? "" : other.nickname, "created", f.created));
        }
        return answer(me == null ? 401 : 200, "", page(list, page, size));
    }
}
