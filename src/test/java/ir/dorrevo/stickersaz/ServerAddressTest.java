/*
 * Sends list and like requests through the app's StickerApi client after signing in with
 * TestBackend, and checks that the like reaches the server. The first pack's like count rises by
 * one and it comes back marked as liked. The list is fetched twice and compared by identifier, so
 * the first pack must stay first across the like.
 */
package ir.dorrevo.stickersaz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ServerAddressTest {

    @Test
    public void listAndLikeThroughStickerApiReachTheStandInAtTheSetAddress() throws Exception {
        Controller app = (Controller) RuntimeEnvironment.getApplication();
        TestBackend.signIn(app, "liker@example.com");

        StickerApi api = app.getApiService();
        StickerPack first = api.getPackList(new ServerRequest(0)).execute().body().getResult().getPackList().get(0);
        int likes = first.likeCount;
        BaseResponse like = api.doAction(new ServerRequest(ServerRequest.ACTION_LIKE, first.id, 0, "d", first.identifier)).execute().body();
        assertEquals("SUCCESS", like.getMsg());
        StickerPack liked = api.getPackList(new ServerRequest(0)).execute().body().getResult().getPackList().get(0);
        assertEquals(first.identifier, liked.identifier);
        assertEquals(likes + 1, liked.likeCount);
        assertTrue(liked.likedByUser);
    }
}
