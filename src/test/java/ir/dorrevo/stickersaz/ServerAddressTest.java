package ir.dorrevo.stickersaz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonParser;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import server.BackendServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = Controller.class)
public class ServerAddressTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void listAndLikeThroughStickerApiReachTheStandInAtTheSetAddress() throws Exception {
        File data = tmp.newFolder();
        new File(data, "packs/cats").mkdirs();
        Files.writeString(new File(data, "packs/cats/pack.json").toPath(),
                "{\"name\":\"Cats\",\"publisher\":\"Ann\",\"stickers\":[{\"image_file\":\"01.webp\"}]}");
        String address = "http://127.0.0.1:" + BackendServer.start(0, data.getPath());
        Controller app = (Controller) RuntimeEnvironment.getApplication();
        SettingsStore settings = new SettingsStore(app);
        settings.setServerAddress(address);

        // a token for the like, signed in with the code the stand-in "mails" to its data folder
        OkHttpClient http = new OkHttpClient();
        http.newCall(new Request.Builder().url(address + "/v6/main/get_OTP")
                .post(new FormBody.Builder().add("email", "a@b.io").build()).build()).execute().close();
        String otp = Files.readString(new File(data, "otp/a@b.io.txt").toPath());
        String reply = http.newCall(new Request.Builder().url(address + "/v6/main/signin")
                .post(new FormBody.Builder().add("email", "a@b.io").add("otp", otp).build()).build()).execute().body().string();
        settings.setAuthorizationToken(JsonParser.parseString(reply).getAsJsonObject()
                .getAsJsonObject("result").get("authorization_token").getAsString());

        StickerApi api = app.getApiService();
        StickerPack cats = api.getPackList(new ServerRequest(0)).execute().body().getResult().getPackList().get(0);
        assertEquals("Cats", cats.name);
        BaseResponse like = api.doAction(new ServerRequest(ServerRequest.ACTION_LIKE, cats.id, 0, "d", cats.identifier)).execute().body();
        assertEquals("SUCCESS", like.getMsg());
        StickerPack liked = api.getPackList(new ServerRequest(0)).execute().body().getResult().getPackList().get(0);
        assertEquals(1, liked.likeCount);
        assertTrue(liked.likedByUser);
    }
}
