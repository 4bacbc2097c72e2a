package stubserver;

import com.google.gson.Gson;

import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/** The stand-in server's in-memory data. Everything is public so tests can read and seed it. */
public final class Store {

    public static final class User {
        public int user_id;
        public String username = "";      // the mobile number, also the phone
        public String password = "";
        public String nickname = "";
        public String avatar = "";        // relative path or absolute URL
        public String areatext = "";
        public String packagename = "";
        public String createddt = "";
        public String dec = "";
        public String wechat_code = "";   // set for users created by the WeChat sign-in
    }

    public static final class StoredFile {
        public String contentType = "application/octet-stream";
        public byte[] bytes = new byte[0];
        public String action = "";
        public int user_id;
    }

    public static final class Pano {
        public int pano_id;
        public int user_id;
        public String pano_name = "";
        public String icon_src = "";          // thumbnail, relative path
        public String background = "";        // full image, relative path
        public int seecount;
        public int praisecount;
        public String tag_id = "";            // comma-separated tag names
        public String addtime = "";
        public int cate_id;
        public int ispicking;
        public int is_show_pano = 1;
        public Double lat;
        public Double lng;
        public List<PanoTemp> images = new ArrayList<>();
    }

    public static final class PanoTemp {
        public int user_id;
        public String pic_url = "";
        public String thumb_image_url = "";
        public String title = "";
    }

    public static final class Category {
        public int cate_id;
        public int fk_user_id;
        public String name = "";
    }

    public static final class Style {
        public int id;
        public String name = "";
        public int sort;
        public String created = "";
    }

    public static final class HotTag {
        public int tagid;
        public int type;
        public String tagname = "";
        public int sort;
    }

    public static final class Mark {          // a like or a collect: user x pano
        public int user_id;
        public int pano_id;
    }

    public static final class Banner {
        public int id;
        public int user_id;
        public String title = "";
        public String imgurl = "";
    }

    public static final class NewsType {
        public int id;
        public String name = "";
        public int sort;
    }

    public static final class Cover {
        public String cover_url = "";
        public String full_cover_url = "";
    }

    public static final class Article {
        public int id;
        public int user_id;
        public String title = "";
        public String summary = "";
        public String content = "";
        public int sort;
        public int type;          // 0 article, 1 video
        public int type_id;
        public int app_type;      // 1 = posted from the app
        public int status = 1;
        public List<Cover> image_list = new ArrayList<>();
        public String created = "";
        public int comment_count;
        public int praisecount;
        public int seecount;
    }

    public static final class Follow {
        public int id;
        public int user_id;       // follower
        public int fk_user_id;    // followee
        public String created = "";
    }

    public final List<User> users = new ArrayList<>();
    public final Map<String, Integer> tokens = new LinkedHashMap<>();       // token -> user_id
    public final Map<String, String> smsCodes = new LinkedHashMap<>();      // phone -> last code
    public final Map<String, StoredFile> files = new LinkedHashMap<>();     // path -> file
    public final List<Pano> panos = new ArrayList<>();
    public final List<PanoTemp> panoTemps = new ArrayList<>();
    public final List<Category> categories = new ArrayList<>();
    public final List<Style> styles = new ArrayList<>();
    public final List<HotTag> hotTags = new ArrayList<>();
    public final List<Mark> likes = new ArrayList<>();
    public final List<Mark> collects = new ArrayList<>();
    public final List<Banner> banners = new ArrayList<>();
    public final List<NewsType> newsTypes = new ArrayList<>();
    public final List<Article> articles = new ArrayList<>();
    public final List<Follow> follows = new ArrayList<>();
    public final AtomicInteger ids = new AtomicInteger(1000);

    /** The last SMS code sent to this phone, or null. */
    public synchronized String smsCode(String phone) {
        return smsCodes.get(phone);
    }

    /** A token of the user with this phone (the latest one issued, or a new one), or null if no such user. */
    public synchronized String tokenOf(String phone) {
        User u = userByPhone(phone);
        if (u == null) return null;
        String last = null;
        for (Map.Entry<String, Integer> e : tokens.entrySet()) if (e.getValue() == u.user_id) last = e.getKey();
        return last != null ? last : newToken(u);
    }

    public synchronized User userByToken(String token) {
        Integer id = token == null ? null : tokens.get(token);
        return id == null ? null : user(id);
    }

    synchronized User user(int id) {
        for (User u : users) if (u.user_id == id) return u;
        return null;
    }

    synchronized User userByPhone(String phone) {
        for (User u : users) if (!u.username.isEmpty() && u.username.equals(phone)) return u;
        return null;
    }

    synchronized Pano pano(int id) {
        for (Pano p : panos) if (p.pano_id == id) return p;
        return null;
    }

    synchronized Article article(int id) {
        for (Article a : articles) if (a.id == id) return a;
        return null;
    }

    synchronized String newToken(User u) {
        String t = java.util.UUID.randomUUID().toString().replace("-", "");
        tokens.put(t, u.user_id);
        return t;
    }

    /** Seed file shape: the catalogs and samples, same field names as the classes above. */
    static final class Seed {
        List<User> users = new ArrayList<>();
        List<Pano> panos = new ArrayList<>();
        List<Category> categories = new ArrayList<>();
        List<Style> styles = new ArrayList<>();
        List<HotTag> hotTags = new ArrayList<>();
        List<Banner> banners = new ArrayList<>();
        List<NewsType> newsTypes = new ArrayList<>();
        List<Article> articles = new ArrayList<>();
        List<Follow> follows = new ArrayList<>();
    }

    synchronized void load(Path seedFile) throws java.io.IOException {
        Seed s;
        try (Reader r = Files.newBufferedReader(seedFile, StandardCharsets.UTF_8)) {
            s = new Gson().fromJson(r, Seed.class);
        }
        if (s.users != null) users.addAll(s.users);
        if (s.panos != null) panos.addAll(s.panos);
        if (s.categories != null) categories.addAll(s.categories);
        if (s.styles != null) styles.addAll(s.styles);
        if (s.hotTags != null) hotTags.addAll(s.hotTags);
        if (s.banners != null) banners.addAll(s.banners);
        if (s.newsTypes != null) newsTypes.addAll(s.newsTypes);
        if (s.articles != null) articles.addAll(s.articles);
        if (s.follows != null) follows.addAll(s.follows);
    }
}
