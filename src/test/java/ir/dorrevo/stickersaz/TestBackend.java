package ir.dorrevo.stickersaz;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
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
 * stickers each. use() points the app's server-address setting at it; tests need GraphicsMode NATIVE.
 */
class TestBackend {
    static final int PACK_COUNT = 12;
    static File data;
    private static String address;

    static String use(Context context) throws IOException {
        // Retrofit hands its callbacks to the main thread only on Android, which it tells by java.vm.name
        String vm = System.getProperty("java.vm.name");
        System.setProperty("java.vm.name", "Dalvik");
        try {
            Class.forName("retrofit2.Platform", true, TestBackend.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new IOException(e);
        } finally {
            System.setProperty("java.vm.name", vm);
        }
        // Controller keeps Retrofit in static fields: built again for this test's application, whose
        // settings its auth header reads
        try {
            for (String name : new String[]{"retrofit", "apiService"}) {
                java.lang.reflect.Field field = Controller.class.getDeclaredField(name);
                field.setAccessible(true);
                field.set(null, null);
            }
        } catch (ReflectiveOperationException e) {
            throw new IOException(e);
        }
        if (address == null) {
            data = Files.createTempDirectory("backend").toFile();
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
                for (int s = 1; s <= 3; s++) image(new File(webp, s + ".webp"), 512, Bitmap.CompressFormat.WEBP);
                image(new File(webp, "tray_image.png"), 96, Bitmap.CompressFormat.PNG);
                Files.writeString(new File(data, "packs/" + id + "/pack.json").toPath(), "{\"name\":\"Pack " + i
                        + "\",\"publisher\":\"Publisher " + i + "\",\"tray_image_file\":\"tray_image.png\",\"stickers\":["
                        + "{\"image_file\":\"1.webp\"},{\"image_file\":\"2.webp\"},{\"image_file\":\"3.webp\"}]}");
            }
            address = "http://127.0.0.1:" + BackendServer.start(0, data.getPath());
        }
        new SettingsStore(context).setServerAddress(address);
        return address;
    }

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
        http.newCall(new Request.Builder().url(address + "/v6/main/get_OTP")
                .post(new FormBody.Builder().add("email", email).build()).build()).execute().close();
        String otp = Files.readString(new File(data, "otp/" + email + ".txt").toPath()).trim();
        String reply = http.newCall(new Request.Builder().url(address + "/v6/main/signin")
                .post(new FormBody.Builder().add("email", email).add("otp", otp).build()).build()).execute().body().string();
        new SettingsStore(context).setAuthorizationToken(JsonParser.parseString(reply).getAsJsonObject()
                .getAsJsonObject("result").get("authorization_token").getAsString());
    }
}
