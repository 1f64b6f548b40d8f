/*
 * Sets up one local BackendServer per test JVM. It copies stubs/server/data into a temporary
 * folder, adds generated catalogue packs and the user01 pack, and starts the server once. The
 * address stays in a static field, so every test in the JVM shares the same server and data
 * folder, and files a test changes there stay. Each use() call writes that address into the app's
 * settings and rebuilds Controller's static Retrofit so its callbacks run on the main looper.
 * useErrorStatus and signIn both start with use(). image() draws the solid pictures for packs and
 * tests.
 */
package ir.dorrevo.stickersaz;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import server.BackendServer;

/**
 * One stand-in server a test sandbox (Controller keeps its Retrofit, and so the address, in a static
 * field): a copy of stubs/server/data plus 12 catalogue packs, pack01 .. pack12, of three 512x512 webp
 * stickers each, and user01, a sent pack of OWNER. use() points the app's server-address setting at it;
 * tests need GraphicsMode NATIVE.
 */
public class TestBackend {
    static final int PACK_COUNT = 12;
    /** Owner of user01, a sent pack that starts INACTIVE (so out of the catalogue). */
    static final String OWNER = "owner@example.com";
    /**
     * Public so tests can read files the server writes into its data folder, such as sign-in
     * codes.
     */
    public static File data;
    /**
     * Stays null until the first use(). A non-null value means the data is copied and the server
     * is running.
     */
    private static String address;

    public static String use(Context context) throws IOException {
        if (address == null) {
            data = Files.createTempDirectory("backend").toFile();
            // The relative source path resolves against the process working folder, so tests must
            // run from the project folder. Each file keeps its relative path under data.
            try (Stream<Path> files = Files.walk(Path.of("stubs/server/data"))) {
                for (Path p : (Iterable<Path>) files::iterator) {
                    Path to = data.toPath().resolve(Path.of("stubs/server/data").relativize(p).toString());
                    if (Files.isDirectory(p)) Files.createDirectories(to);
                    else Files.copy(p, to, StandardCopyOption.REPLACE_EXISTING);
                }
            }
            for (int i = 1; i <= PACK_COUNT; i++) {
                String id = String.format("pack%02d", i);
                File webp = new File(data, "packs/" + id + "/webp");
                webp.mkdirs();
                // Each pack gets three 512 px webp stickers and a 96 px PNG tray image.
                for (int s = 1; s <= 3; s++) image(new File(webp, s + ".webp"), 512, Bitmap.CompressFormat.WEBP);
                image(new File(webp, "tray_image.png"), 96, Bitmap.CompressFormat.PNG);
                Files.writeString(new File(data, "packs/" + id + "/pack.json").toPath(), "{\"name\":\"Pack " + i
                        + "\",\"publisher\":\"Publisher " + i + "\",\"tray_image_file\":\"tray_image.png\",\"stickers\":["
                        + "{\"image_file\":\"1.webp\"},{\"image_file\":\"2.webp\"},{\"image_file\":\"3.webp\"}]}");
            }
            new File(data, "packs/user01").mkdirs();
            Files.writeString(new File(data, "packs/user01/pack.json").toPath(), "{\"name\":\"Own pack\",\"publisher\":\"Owner\","
                    + "\"owner\":\"" + OWNER + "\",\"status\":\"INACTIVE\",\"stickers\":[{\"image_file\":\"1.webp\"}]}");
            // Port 0 lets the server choose a free port. The value start returns becomes the port
            // in the address.
            address = "http://127.0.0.1:" + BackendServer.start(0, data.getPath());
        }
        // Written on every call, because each test's app has fresh settings.
        new SettingsStore(context).setServerAddress(address);
        callBackOnMainThread((Controller) context.getApplicationContext());
        return address;
    }

    /** Points the app at a path of the stand-in where every API call answers 404 "not found" (no JSON body). */
    static void useErrorStatus(Context context) throws IOException {
        use(context);
        // Any call under this prefix gets the error reply described above, while the server itself
        // stays up.
        new SettingsStore(context).setServerAddress(address + "/gone");
        callBackOnMainThread((Controller) context.getApplicationContext());
    }

    /**
     * Retrofit picks its platform by java.vm.name, so off a device it runs enqueue callbacks on
     * OkHttp's thread. Here they go to the main looper, as on a device: Controller's own Retrofit
     * with a main-thread callback executor (tests idle the main looper to deliver them). It is built
     * again for each test's Controller, whose settings its token interceptor reads.
     */
    private static void callBackOnMainThread(Controller app) throws IOException {
        try {
            // Reflection reaches Controller's private static retrofit and apiService fields.
            Field retrofit = Controller.class.getDeclaredField("retrofit"), api = Controller.class.getDeclaredField("apiService");
            retrofit.setAccessible(true);
            api.setAccessible(true);
            Handler main = new Handler(Looper.getMainLooper());
            // Nulling the field first makes getRetrofit build a client for this Controller and its
            // settings. That client is copied with the main-thread executor. apiService is cleared
            // so it is built again from the new Retrofit.
            retrofit.set(null, null);
            retrofit.set(null, app.getRetrofit().newBuilder().callbackExecutor(main::post).build());
            api.set(null, null);
        } catch (ReflectiveOperationException e) {
            // Wrapped so callers need only their existing IOException clause.
            throw new IOException(e);
        }
    }

    /**
     * Red is size % 256, so a 512 px sticker has red 0 and a 96 px tray has red 96, which keeps
     * the two apart. Quality is 80 for both formats.
     */
    static void image(File file, int size, Bitmap.CompressFormat format) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(size % 256, 120, 200));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(format, 80, out);
        }
    }

    /** Signs in as the given user with the code the stand-in "mails" to its data folder; stores the token. */
    static void signIn(Context context, String email) throws IOException {
        String address = use(context);
        OkHttpClient http = new OkHttpClient();
        // The code request's reply is closed unread. The server writes the code to otp/<email>.txt
        // under data, which is read next.
        http.newCall(new Request.Builder().url(address + "/v6/main/get_OTP")
                .post(new FormBody.Builder().add("email", email).build()).build()).execute().close();
        String otp = Files.readString(new File(data, "otp/" + email + ".txt").toPath()).trim();
        String reply = http.newCall(new Request.Builder().url(address + "/v6/main/signin")
                .post(new FormBody.Builder().add("email", email).add("otp", otp).build()).build()).execute().body().string();
        // The token is read from result.authorization_token in the sign-in reply.
        new SettingsStore(context).setAuthorizationToken(JsonParser.parseString(reply).getAsJsonObject()
                .getAsJsonObject("result").get("authorization_token").getAsString());
    }

    /** FileProvider caches its roots statically, while each Robolectric test has a new data folder. */
    static void forgetFileProviderRoots() {
        try {
            java.lang.reflect.Field cache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
            // sCache is FileProvider's private static map of roots. If that field is missing, the
            // test fails with an AssertionError.
            cache.setAccessible(true);
            ((java.util.Map<?, ?>) cache.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
