/*
 * Stand-in for the app's own backend server, which can't be had: the /v6/main/ and /v6/tg/ API
 * (accounts signed in with an e-mailed one-time code, the online pack catalogue with its paging,
 * search, likes, downloads, uploads and owner actions, cliparts, magic packs, remote settings and
 * the Telegram sticker sets) and its static files (sticker images, ads, cliparts, magic packs, help
 * pages), all from one origin on the loopback interface. It keeps its files in one data folder
 * (README, "The stand-in backend") and the rest in memory. The app reaches it through its
 * server-address setting.
 *   java -cp <classes>:<gson jar> server.BackendServer <port> <data folder>   (port 0: a free one)
 *   int port = BackendServer.start(0, dataFolder);                             (in-process)
 */
package server;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public class BackendServer {
    static final int PAGE_SIZE = 10;
    static final long OTP_LIFETIME_MS = 5 * 60 * 1000;
    static final String BOT_SUFFIX = "_by_PackMakerBot";

    /** A pack as pack.json holds it and as the app reads it (snake_case keys). */
    static class Pack {
        long id;
        String identifier, name, publisher, status = "ACTIVE", owner;
        String trayImageFile = "tray_image.png", imageDataVersion = "1";
        boolean animatedStickerPack;
        int likeCount, downloadCount;
        List<Sticker> stickers = new ArrayList<>();
    }

    static class Sticker {
        String imageFile;
        List<String> emojis = new ArrayList<>();
        long size;
    }

    static class User {
        String email, displayName;
        Set<Long> likes = new HashSet<>();
    }

    static class TgSet {
        String name, title, userId;
        List<String> fileIds = new ArrayList<>();
    }

    /** A request's fields, whether sent as JSON, form, multipart or query; files by field name. */
    static class Req {
        Map<String, String> p = new HashMap<>();
        Map<String, byte[]> files = new HashMap<>();
        User user;
    }

    private final Path root;
    private final Gson gson = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();
    private final SecureRandom random = new SecureRandom();
    private final Map<Long, Pack> packs = new TreeMap<>(Comparator.reverseOrder()); // newest first
    private final Map<String, User> users = new HashMap<>(), tokens = new HashMap<>();
    private final Map<String, String[]> otps = new HashMap<>(); // email -> code, expiry millis
    private final Map<String, TgSet> sets = new HashMap<>();
    private long nextPackId = 1, nextFileId = 1;

    BackendServer(File data) throws IOException {
        root = data.toPath().toAbsolutePath().normalize();
        List<Pack> fresh = new ArrayList<>();
        for (File dir : list("packs")) {
            File json = new File(dir, "pack.json");
            if (!json.isFile()) continue;
            Pack p = gson.fromJson(Files.readString(json.toPath()), Pack.class);
            p.identifier = dir.getName();
            for (Sticker s : p.stickers) s.size = new File(dir, "webp/" + s.imageFile).length();
            if (p.id > 0 && !packs.containsKey(p.id)) packs.put(p.id, p);
            else fresh.add(p);
            nextPackId = Math.max(nextPackId, p.id + 1);
        }
        for (Pack p : fresh) packs.put(p.id = nextPackId++, p);
    }

    /** Starts a server on the loopback interface and returns its port (a free one for port 0). */
    public static int start(int port, String dataFolder) throws IOException {
        BackendServer backend = new BackendServer(new File(dataFolder));
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", backend::handle);
        http.start();
        return http.getAddress().getPort();
    }

    public static void main(String[] args) throws IOException {
        int port = start(Integer.parseInt(args[0]), args[1]);
        System.out.println("Stand-in backend at http://127.0.0.1:" + port + " with data folder " + args[1]);
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        try {
            if (!path.startsWith("/v6/")) {
                File f = file(path);
                if (f != null && !f.isFile()) f = file(path + ".html");
                if (f == null || !f.isFile()) send(ex, 404, "text/plain", "not found".getBytes(UTF_8));
                else send(ex, 200, type(f.getName()), Files.readAllBytes(f.toPath()));
                return;
            }
            JsonObject reply;
            try {
                reply = api(path.substring(4), parse(ex), ex);
            } catch (RuntimeException | IOException e) {
                e.printStackTrace();
                reply = reply(false, "BAD_PARAMETER", null);
            }
            if (reply != null) send(ex, 200, "application/json; charset=utf-8", reply.toString().getBytes(UTF_8));
        } finally {
            ex.close();
        }
    }

    /** Answers one API call; returns null when it has sent a file itself. */
    private JsonObject api(String call, Req r, HttpExchange ex) throws IOException {
        User u = r.user;
        Pack p = packs.get(num(r.p.get("packId")));
        switch (call) {
            case "main/get_prefs": {
                JsonObject prefs = prefs();
                return prefs != null ? reply(true, "SUCCESS", prefs) : reply(false, "BAD_PARAMETER", null);
            }
            case "main/get_OTP": {
                String email = lower(r.p.get("email"));
                if (!email.matches("[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+")) return reply(false, "BAD_PARAMETER", null);
                // Unlike the real backend, which e-mails the code, this one only prints it and
                // writes it to otp/<email>.txt in the data folder.
                String code = String.format("%05d", random.nextInt(100000));
                otps.put(email, new String[]{code, String.valueOf(System.currentTimeMillis() + OTP_LIFETIME_MS)});
                System.out.println("One-time code for " + email + ": " + code);
                write(file("otp/" + email + ".txt"), code.getBytes(UTF_8));
                return reply(true, "SUCCESS", null);
            }
            case "main/signin": {
                String email = lower(r.p.get("email"));
                String[] otp = otps.get(email);
                if (otp == null || !otp[0].equals(r.p.get("otp"))) return reply(false, "INVALID_OTP", null);
                otps.remove(email);
                if (System.currentTimeMillis() > Long.parseLong(otp[1])) return reply(false, "TIMED_OUT_OTP", null);
                if (!users.containsKey(email)) {
                    User created = new User();
                    created.email = email;
                    created.displayName = email.substring(0, email.indexOf('@'));
                    users.put(email, created);
                }
                u = users.get(email);
                String token = UUID.randomUUID().toString().replace("-", "");
                tokens.put(token, u);
                JsonObject res = new JsonObject();
                res.addProperty("liked_by_user", p != null && u.likes.contains(p.id));
                res.addProperty("authorization_token", token);
                res.addProperty("email", u.email);
                res.addProperty("display_name", u.displayName);
                return reply(true, "SUCCESS_LOGIN", res);
            }
            case "main/update_account_details": {
                if (u == null) return reply(false, "UNAUTHORIZED_USER", null);
                if (blank(r.p.get("displayName"))) return reply(false, "BAD_PARAMETER", null);
                u.displayName = r.p.get("displayName").trim();
                return reply(true, "SUCCESS_UPDATE", null);
            }
            case "main/get_pack_list":
                return withAd(page(r, x -> x.status.equals("ACTIVE")));
            case "main/get_packs_by_search": {
                String q = lower(r.p.get("searchQuery"));
                return withAd(page(r, x -> x.status.equals("ACTIVE") && (lower(x.name).contains(q) || lower(x.publisher).contains(q))));
            }
            case "main/get_user_sent_packs":
            case "main/get_user_liked_packs":
                if (u == null) return reply(false, "UNAUTHORIZED_USER", null);
                final User user = u;
                return call.endsWith("sent_packs") ? page(r, x -> user.email.equals(x.owner))
                        : page(r, x -> x.status.equals("ACTIVE") && user.likes.contains(x.id));
            case "main/get_pack_details": {
                if (p == null) return reply(false, "BAD_PARAMETER", null);
                JsonObject res = new JsonObject();
                res.add("output", view(p, u));
                return reply(true, "SUCCESS", res);
            }
            case "main/do_action":
                if (p == null) return reply(false, "BAD_PARAMETER", null);
                switch (String.valueOf(r.p.get("action"))) {
                    case "LIKE":
                        if (u == null) return reply(false, "UNAUTHORIZED_USER", null);
                        if (u.likes.remove(p.id)) p.likeCount--;
                        else if (u.likes.add(p.id)) p.likeCount++;
                        break;
                    case "DOWNLOAD_HIT":
                        p.downloadCount++;
                        break;
                    case "GET_DETAILS":
                        break;
                    default:
                        return reply(false, "BAD_PARAMETER", null);
                }
                return reply(true, "SUCCESS", null);
            case "main/get_pack_file": {
                byte[] zip;
                if (p == null) p = packs.values().stream().filter(x -> x.identifier.equals(r.p.get("identifier"))).findFirst().orElse(null);
                if (p != null) zip = zip(list("packs/" + p.identifier + "/webp"));
                else {
                    File f = file(r.p.get("identifier") + ".zip");
                    if (f == null || !f.isFile()) { // refused by status: the app takes any 2xx body for the zip
                        send(ex, 404, "text/plain", "not found".getBytes(UTF_8));
                        return null;
                    }
                    zip = Files.readAllBytes(f.toPath());
                }
                send(ex, 200, "application/zip", zip);
                return null;
            }
            case "main/pack_activation_toggle":
            case "main/update_user_pack_details":
            case "main/delete_user_pack": {
                if (p == null || u == null || !u.email.equals(p.owner)) return reply(false, "UNAUTHORIZED_USER", null);
                if (call.endsWith("delete_user_pack")) {
                    packs.remove(p.id);
                    delete(file("packs/" + p.identifier));
                    return reply(true, "USER_PACK_DELETED", null);
                }
                String msg = "SUCCESS_UPDATE";
                if (call.endsWith("pack_activation_toggle")) {
                    if (!p.status.equals("ACTIVE") && !p.status.equals("INACTIVE")) return reply(false, "BAD_PARAMETER", null);
                    p.status = p.status.equals("ACTIVE") ? "INACTIVE" : "ACTIVE";
                    msg = p.status.equals("ACTIVE") ? "PACK_ACTIVATED" : "PACK_DEACTIVATED";
                } else if (blank(r.p.get("name"))) return reply(false, "BAD_PARAMETER", null);
                else p.name = r.p.get("name").trim();
                save(p);
                JsonObject res = new JsonObject();
                res.addProperty("status", p.status);
                return reply(true, msg, res);
            }
            case "main/send_pack_to_sticker_world":
                return upload(r, u);
            case "main/get_cliparts_list": {
                JsonArray cliparts = new JsonArray();
                for (File f : list("stuff/cliparts")) {
                    if (!f.isFile()) continue;
                    JsonObject c = new JsonObject();
                    c.addProperty("filename", f.getName());
                    cliparts.add(c);
                }
                JsonObject res = new JsonObject();
                res.add("cliparts", cliparts);
                return reply(true, "SUCCESS", res);
            }
            case "main/get_magic_packs_list": {
                JsonArray magic = new JsonArray();
                for (File dir : list("stuff/magic_packs")) {
                    File info = new File(dir, "info.json");
                    if (!info.isFile()) continue;
                    JsonObject m = JsonParser.parseString(Files.readString(info.toPath())).getAsJsonObject();
                    m.addProperty("filename", dir.getName());
                    magic.add(m);
                }
                JsonObject res = new JsonObject();
                res.add("magic_packs_list", magic);
                return reply(true, "SUCCESS", res);
            }
            case "tg/create_new_sticker_set":
            case "tg/add_sticker_to_telegram_set": {
                // No call goes to Telegram, although a real sticker set can only be made through
                // the Telegram Bot API; here the set lives in memory and its images are saved
                // under tg/ in the data folder.
                String name = "sm" + r.p.get("deviceId") + r.p.get("identifier") + BOT_SUFFIX;
                TgSet set = sets.get(name);
                boolean create = call.endsWith("create_new_sticker_set");
                if (!r.files.containsKey("file") || file("tg/" + name) == null || (set != null) == create) return tg(false);
                if (create) {
                    sets.put(name, set = new TgSet());
                    set.name = name;
                    set.title = r.p.get("title");
                    set.userId = r.p.get("userId");
                }
                String fileId = String.valueOf(nextFileId++);
                write(file("tg/" + name + "/" + fileId + ".png"), r.files.get("file"));
                set.fileIds.add(fileId);
                return tg(true);
            }
            case "tg/delete_sticker_from_sticker_set": {
                TgSet set = sets.get(r.p.get("name"));
                int i = (int) num(r.p.get("index"));
                if (set == null || i < 0 || i >= set.fileIds.size()) return tg(false);
                set.fileIds.remove(i);
                return tg(true);
            }
            case "tg/delete_sticker_set": {
                TgSet set = sets.remove(r.p.get("name"));
                if (set != null) delete(file("tg/" + set.name));
                return tg(set != null);
            }
            case "tg/get_sticker_set": {
                TgSet set = sets.get(r.p.get("name"));
                if (set == null) return tg(false);
                JsonObject res = new JsonObject(), out = new JsonObject();
                JsonArray stickers = new JsonArray();
                for (String id : set.fileIds) {
                    JsonObject s = new JsonObject();
                    s.addProperty("file_id", id);
                    s.addProperty("file_path", "tg/" + set.name + "/" + id + ".png");
                    stickers.add(s);
                }
                out.addProperty("name", set.name);
                out.addProperty("title", set.title);
                out.add("stickers", stickers);
                res.addProperty("ok", true);
                res.add("result", out);
                return reply(true, "SUCCESS", res);
            }
            default:
                return reply(false, "BAD_PARAMETER", null);
        }
    }

    /** send_pack_to_sticker_world: stores the pack as WAITING, owned by the uploader. */
    private JsonObject upload(Req r, User u) throws IOException {
        if (u == null) return reply(false, "UNAUTHORIZED_USER", null);
        Pack p = gson.fromJson(String.valueOf(r.p.get("stickerPack")), Pack.class);
        if (p == null || blank(p.name) || blank(p.identifier) || !p.identifier.matches("[\\w.-]+") || p.identifier.contains(".."))
            return reply(false, "BAD_PARAMETER", null);
        if (p.stickers == null || p.stickers.isEmpty()) return reply(false, "PACK_IS_BLANK", null);
        for (Pack x : packs.values()) if (x.identifier.equals(p.identifier)) return reply(false, "ALREADY_AVAILABLE_PACK", null);
        Map<String, byte[]> entries = new HashMap<>();
        if (r.files.get("file") != null) {
            try (ZipInputStream zin = new ZipInputStream(new ByteArrayInputStream(r.files.get("file")))) {
                for (ZipEntry e; (e = zin.getNextEntry()) != null; )
                    if (!e.isDirectory() && e.getName().matches("[\\w.-]+")) entries.put(e.getName(), zin.readAllBytes());
            } catch (IOException e) {
                return reply(false, "BAD_ZIP_FILE", null);
            }
        }
        for (Sticker s : p.stickers) {
            if (s.imageFile == null || !entries.containsKey(s.imageFile)) return reply(false, "BAD_ZIP_FILE", null);
            s.size = entries.get(s.imageFile).length;
        }
        p.status = "WAITING";
        p.owner = u.email;
        p.likeCount = p.downloadCount = 0;
        p.id = nextPackId++;
        try {
            for (Map.Entry<String, byte[]> e : entries.entrySet()) write(file("packs/" + p.identifier + "/webp/" + e.getKey()), e.getValue());
            save(p);
        } catch (IOException e) {
            return reply(false, "UPLOAD_FAILED", null);
        }
        packs.put(p.id, p);
        return reply(true, "SENT_TO_STICKER_WORLD_SUCCESSFULLY", null);
    }

    /** One page of the packs that pass the filter, newest first, after the lastPackId cursor. */
    private JsonObject page(Req r, Predicate<Pack> filter) {
        long after = num(r.p.get("lastPackId"));
        JsonArray out = new JsonArray();
        boolean more = false;
        long last = 0;
        for (Pack p : packs.values()) {
            if ((after > 0 && p.id >= after) || !filter.test(p)) continue;
            if (out.size() == PAGE_SIZE) {
                more = true;
                break;
            }
            out.add(view(p, r.user));
            last = p.id;
        }
        JsonObject res = new JsonObject();
        res.addProperty("has_more", more);
        res.addProperty("last_pack_id", last);
        res.add("output", out);
        return reply(true, "SUCCESS", res);
    }

    /** Puts one ad item at the top of a catalogue page when prefs.json switches ads on: the local ad, else a network banner. */
    private JsonObject withAd(JsonObject reply) throws IOException {
        JsonArray out = reply.getAsJsonObject("result").getAsJsonArray("output");
        JsonObject prefs = prefs();
        if (prefs == null || out.isEmpty() || !prefs.get("is_ad_show_enabled").getAsBoolean()) return reply;
        boolean local = prefs.get("is_local_ad_enabled").getAsBoolean();
        JsonObject ad = local ? prefs.getAsJsonObject("ads") : new JsonObject();
        ad.addProperty("type", local ? "LOCAL_AD" : "AD");
        JsonArray withAd = new JsonArray();
        withAd.add(ad);
        withAd.addAll(out);
        reply.getAsJsonObject("result").add("output", withAd);
        return reply;
    }

    /** The remote settings in the data folder's prefs.json, read anew each call; null when there is none. */
    private JsonObject prefs() throws IOException {
        File f = file("prefs.json");
        return f.isFile() ? JsonParser.parseString(Files.readString(f.toPath())).getAsJsonObject() : null;
    }

    private JsonObject view(Pack p, User u) {
        JsonObject o = gson.toJsonTree(p).getAsJsonObject();
        o.remove("owner");
        o.addProperty("type", "PACK");
        o.addProperty("liked_by_user", u != null && u.likes.contains(p.id));
        return o;
    }

    private static JsonObject reply(boolean ok, String msg, JsonElement result) {
        JsonObject o = new JsonObject();
        o.addProperty("status", ok ? "success" : "fail");
        o.addProperty("msg", msg);
        if (result != null) o.add("result", result);
        return o;
    }

    /** The Telegram Bot API answer inside the envelope. */
    private static JsonObject tg(boolean ok) {
        JsonObject res = new JsonObject();
        res.addProperty("ok", ok);
        res.addProperty("result", ok);
        return reply(ok, ok ? "SUCCESS" : "STICKER_SET_INVALID", res);
    }

    private Req parse(HttpExchange ex) throws IOException {
        Req r = new Req();
        byte[] body = ex.getRequestBody().readAllBytes();
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        form(r, ex.getRequestURI().getRawQuery());
        if (type.startsWith("application/json") && body.length > 0) {
            for (Map.Entry<String, JsonElement> e : JsonParser.parseString(new String(body, UTF_8)).getAsJsonObject().entrySet())
                if (!e.getValue().isJsonNull())
                    r.p.put(e.getKey(), e.getValue().isJsonPrimitive() ? e.getValue().getAsString() : e.getValue().toString());
        } else if (type.startsWith("application/x-www-form-urlencoded")) {
            form(r, new String(body, UTF_8));
        } else if (type.startsWith("multipart/form-data")) {
            String boundary = type.replaceFirst(".*boundary=\"?([^\";]+).*", "$1");
            for (String part : new String(body, ISO_8859_1).split(Pattern.quote("--" + boundary))) {
                int h = part.indexOf("\r\n\r\n");
                if (h < 0 || part.length() < h + 6) continue;
                String head = part.substring(0, h), name = attr(head, "name"), fileName = attr(head, "filename");
                byte[] content = part.substring(h + 4, part.length() - 2).getBytes(ISO_8859_1); // less the CRLF before the boundary
                if (fileName != null) r.files.put(name, content);
                r.p.put(name, fileName != null ? fileName : new String(content, UTF_8));
            }
        }
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth != null && auth.startsWith("Bearer ")) r.user = tokens.get(auth.substring(7).trim());
        return r;
    }

    private static void form(Req r, String s) {
        if (s != null)
            for (String kv : s.split("&"))
                if (kv.indexOf('=') > 0)
                    r.p.put(URLDecoder.decode(kv.substring(0, kv.indexOf('=')), UTF_8), URLDecoder.decode(kv.substring(kv.indexOf('=') + 1), UTF_8));
    }

    private static String attr(String head, String key) {
        Matcher m = Pattern.compile("[; ]" + key + "=\"([^\"]*)\"").matcher(head);
        return m.find() ? m.group(1) : null;
    }

    private static void send(HttpExchange ex, int code, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length); // a length gives Content-Length
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String type(String name) {
        String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
        switch (ext) {
            case "webp": case "png": case "gif":
                return "image/" + ext;
            case "jpg": case "jpeg":
                return "image/jpeg";
            case "html":
                return "text/html; charset=utf-8";
            case "json":
                return "application/json";
            case "zip":
                return "application/zip";
            default:
                return "application/octet-stream";
        }
    }

    /** A file under the data folder, or null for a path that leaves it. */
    private File file(String relative) {
        Path p = root.resolve(String.valueOf(relative).replaceFirst("^/+", "")).normalize();
        return p.startsWith(root) ? p.toFile() : null;
    }

    private File[] list(String relative) {
        File[] files = file(relative).listFiles();
        if (files == null) return new File[0];
        Arrays.sort(files);
        return files;
    }

    private void save(Pack p) throws IOException {
        write(file("packs/" + p.identifier + "/pack.json"), gson.toJson(p).getBytes(UTF_8));
    }

    private static void write(File f, byte[] bytes) throws IOException {
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), bytes);
    }

    private static void delete(File f) {
        File[] children = f.listFiles();
        if (children != null) for (File c : children) delete(c);
        f.delete();
    }

    private static byte[] zip(File[] files) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zout = new ZipOutputStream(bytes)) {
            for (File f : files) {
                zout.putNextEntry(new ZipEntry(f.getName()));
                zout.write(Files.readAllBytes(f.toPath()));
            }
        }
        return bytes.toByteArray();
    }

    private static long num(String s) {
        try {
            return Long.parseLong(s.trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }

    private static String lower(String s) {
        return s == null ? "" : s.trim().toLowerCase();
    }

    private static boolean blank(String s) {
        return s == null || s.trim().isEmpty();
    }
}
