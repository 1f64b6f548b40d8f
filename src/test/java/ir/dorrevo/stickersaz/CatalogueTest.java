/*
 * Drives the online catalogue screens end to end under Robolectric. Each test hosts a fragment or
 * builds an activity, lets its network calls reach the backend set up by TestBackend, then pumps
 * the main looper until the list, error view or toast reaches the expected state. setUp binds the
 * application to that backend before any screen exists and keeps its StickerApi. Tests also call
 * that API directly, to seed likes or to read back server state that a click should have changed.
 * Small helpers cover the repeated moves: polling, hosting a fragment, counting rows, clicking
 * dialog items, following a started activity and firing a pull-to-refresh.
 */
package ir.dorrevo.stickersaz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.preference.SwitchPreferenceCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The online catalogue screens against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CatalogueTest {
    /**
     * The Robolectric application cast to Controller, so TestBackend can configure it and tests
     * can reach its API service.
     */
    private Controller app;
    /**
     * Read only after TestBackend.use has run, so direct calls are made on the service as
     * configured for this test.
     */
    private StickerApi api;

    @Before
    public void setUp() throws Exception {
        app = (Controller) RuntimeEnvironment.getApplication();
        // Must run before any screen or API object is created in a test.
        // listLikedAndSentPacksFromTheFavouritesTab calls it again for the address it returns.
        TestBackend.use(app);
        api = app.getApiService();
    }

    /**
     * Polls up to 400 times, sleeping 25 ms and then draining the main looper each round, so
     * replies from background calls get their main-thread callbacks run. That caps a wait at about
     * 10 seconds (400 × 25 ms) plus looper work. If the condition is still false after the loop,
     * the final assertTrue fails the test rather than returning quietly.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * Builds a bare AppCompatActivity through its full lifecycle and adds the fragment into its
     * content frame with commitNow. Once this returns, the fragment's views can be found through
     * the host.
     */
    private static AppCompatActivity host(Fragment fragment) {
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        return host;
    }

    /**
     * Returns -1 while no adapter is attached, so waiting on a row count keeps polling instead of
     * throwing before the screen has set its adapter.
     */
    private static int rows(RecyclerView list) {
        return list.getAdapter() == null ? -1 : list.getAdapter().getItemCount();
    }

    /**
     * Works only for a position whose view holder is laid out. findViewHolderForAdapterPosition
     * returns null otherwise and the itemView access throws, which is why callers first wait for
     * the holder to exist.
     */
    private static View row(RecyclerView list, int position, int id) {
        return list.findViewHolderForAdapterPosition(position).itemView.findViewById(id);
    }

    /**
     * Takes the intent the source activity started for a result and checks that it targets the
     * expected class. It then builds that class with the same intent, so its extras reach the new
     * screen. It throws if nothing was started for a result.
     */
    private static <T extends Activity> T start(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivityForResult().intent;
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /**
     * Clicks a row in the latest dialog's list by building that row's view from the adapter and
     * passing the index as both position and id. Assumes the latest dialog is an AlertDialog with
     * a list.
     */
    private static void choose(int item) {
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        items.performItemClick(items.getAdapter().getView(item, null, items), item, item);
    }

    /**
     * SwipeRefreshLayout has no public way to fire its listener, so this reads the private
     * mListener field by reflection and calls onRefresh directly, without any gesture or spinner.
     */
    private static void refresh(Activity screen) throws Exception {
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(screen.findViewById(R.id.swipe_refresh_layout))).onRefresh();
    }

    /**
     * Reads a pack's server-side state by id straight from the API, bypassing the screens. The
     * other request fields are left null or zero.
     */
    private StickerPack details(long id) throws Exception {
        return api.getPackDetails(new ServerRequest(null, id, 0, null, null)).execute().body().result.pack;
    }

    @Test
    public void browseRefreshAndPageTheCatalogue() throws Exception {
        AppCompatActivity host = host(new ExploreFragment());
        RecyclerView list = host.findViewById(R.id.recycler_view);
        // The first page shows 10 rows. Scrolling to the last one loads the rest, and one row more
        // than PACK_COUNT then appears.
        waitFor(() -> rows(list) == 10);
        list.scrollToPosition(9);
        waitFor(() -> rows(list) == TestBackend.PACK_COUNT + 1);
        // After all PACK_COUNT packs, the single extra row sits at index PACK_COUNT and is checked
        // by its view type.
        assertEquals(5, list.getAdapter().getItemViewType(TestBackend.PACK_COUNT));

        // A refresh must drop back to the first page of 10, and paging must work again from there.
        refresh(host);
        waitFor(() -> rows(list) == 10);
        list.scrollToPosition(9);
        waitFor(() -> rows(list) == TestBackend.PACK_COUNT + 1);
    }

    @Test
    public void searchRestartsPagingAndTellsWhenNothingIsFound() throws Exception {
        AppCompatActivity host = host(new SearchFragment());
        RecyclerView list = host.findViewById(R.id.recycler_view);
        SearchView search = host.findViewById(R.id.search_view);
        // Typed fast: the reply for "pack" comes in after "pack 1" is typed, and must not show.
        search.setQuery("pack", false);
        // The pause lets the request for "pack" go out before the query changes, so its reply
        // arrives while "pack 1" is current.
        Thread.sleep(500);
        search.setQuery("pack 1", false);
        // Runs main-thread tasks one at a time and checks after each one that no 10-row list
        // appears. Such a list would mean the stale reply for "pack" was shown.
        for (ShadowLooper main = shadowOf(Looper.getMainLooper()); !main.isIdle(); ) {
            main.runOneTask();
            assertNotEquals(10, rows(list));
        }
        waitFor(() -> rows(list) == 4);
        search.setQuery("pack", false);
        waitFor(() -> rows(list) == 10);
        // Pack 1, 10, 11 and 12: one last page, so no scroll loads more of the earlier query.
        search.setQuery("pack 1", false);
        waitFor(() -> rows(list) == 4);
        // Waits and drains the looper again. The four results were one last page, so nothing may
        // be appended and the count must stay 4.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4, rows(list));

        // A query with no matches shows the error view with the no_result_found header instead of
        // an empty list.
        search.setQuery("no such pack", false);
        LoadErrorView error = host.findViewById(R.id.error_view);
        waitFor(() -> error.getVisibility() == View.VISIBLE);
        assertEquals(host.getString(R.string.no_result_found), ((TextView) error.findViewById(R.id.header_label)).getText().toString());
    }

    @Test
    public void errorStatusRepliesShowTheErrorViewOrAnErrorRow() throws Exception {
        // Signs in and likes every pack from the first two pages, so the liked-packs screen also
        // gets a full first page of 10.
        TestBackend.signIn(app, "pager@example.com");
        PackListResultModel first = api.getPackList(new ServerRequest(0)).execute().body().getResult();
        List<StickerPack> all = new ArrayList<>(first.getPackList());
        // The second page is requested after first.lastPackId.
        all.addAll(api.getPackList(new ServerRequest(null, 0L, first.lastPackId, "d", null)).execute().body().getResult().getPackList());
        for (StickerPack p : all) api.doAction(new ServerRequest(ServerRequest.ACTION_LIKE, p.id, 0, "d", p.identifier)).execute();
        AppCompatActivity explore = host(new ExploreFragment()), search = host(new SearchFragment());
        ((SearchView) search.findViewById(R.id.search_view)).setQuery("pack", false);
        // The userLikedPacks extra selects the liked list. deactivateRenameAndDeleteASentPack
        // builds the same activity without it to list sent packs.
        Intent likedPacks = new Intent(app, UserPacksActivity.class).putExtra("userLikedPacks", true);
        Activity liked = Robolectric.buildActivity(UserPacksActivity.class, likedPacks).setup().get();
        for (Activity screen : new Activity[]{explore, search, liked}) waitFor(() -> rows(screen.findViewById(R.id.recycler_view)) == 10);

        // Next pages get an error row, first pages (a refresh, a new query, a new screen) the error view.
        TestBackend.useErrorStatus(app);
        // With errors switched on, scrolling each screen must append exactly one row at index 10,
        // checked by its view type.
        for (Activity screen : new Activity[]{explore, search, liked}) {
            RecyclerView list = screen.findViewById(R.id.recycler_view);
            list.scrollToPosition(9);
            waitFor(() -> rows(list) == 11);
            assertEquals(2, list.getAdapter().getItemViewType(10));
        }
        // Refreshes, a new query and two freshly built screens all load a first page. All five
        // screens must end on the error view.
        refresh(explore);
        refresh(liked);
        ((SearchView) search.findViewById(R.id.search_view)).setQuery("pack 1", false);
        for (Activity screen : new Activity[]{explore, search, liked, host(new ExploreFragment()),
                Robolectric.buildActivity(UserPacksActivity.class, likedPacks).setup().get()}) {
            View error = screen.findViewById(R.id.error_view);
            waitFor(() -> error.getVisibility() == View.VISIBLE);
        }
    }

    @Test
    public void openAPackLikeUnlikeAndDownloadIt() throws Exception {
        // Opens the details screen with the first catalogue pack passed as the stickerPack extra.
        StickerPack pack = api.getPackList(new ServerRequest(0)).execute().body().getResult().getPackList().get(0);
        Intent intent = new Intent(app, PackDetailsActivity.class).putExtra("stickerPack", pack);
        PackDetailsActivity screen = Robolectric.buildActivity(PackDetailsActivity.class, intent).setup().get();
        RecyclerView list = screen.findViewById(R.id.recycler_view);
        // The holder check makes sure row 0 is laid out before its like control is clicked.
        waitFor(() -> rows(list) == 4 && list.findViewHolderForAdapterPosition(0) != null);

        // While signed out, a like tap must open LoginActivity for a result, carrying the pack id
        // as packId.
        row(list, 0, R.id.like_icon_wrapper).performClick();
        Intent login = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertEquals(pack.id, login.getLongExtra("packId", 0));

        TestBackend.signIn(app, "details@example.com");
        // After sign-in, the same tap toggles the like. Each state is checked both on the checkbox
        // and on the server through details.
        row(list, 0, R.id.like_icon_wrapper).performClick();
        waitFor(() -> ((CheckBox) row(list, 0, R.id.like_icon_cb)).isChecked());
        assertTrue(details(pack.id).likedByUser);
        row(list, 0, R.id.like_icon_wrapper).performClick();
        waitFor(() -> !((CheckBox) row(list, 0, R.id.like_icon_cb)).isChecked());
        assertFalse(details(pack.id).likedByUser);

        // The count is read before the tap, so the wait looks for exactly one more download on the
        // server. A failed lookup counts as not yet.
        int downloads = details(pack.id).downloadCount;
        screen.findViewById(R.id.download_btn).performClick();
        waitFor(() -> {
            try {
                return details(pack.id).downloadCount == downloads + 1;
            } catch (Exception e) {
                return false;
            }
        });
        String folder = new StorageHelper(app).getSubdirectoryPath(pack.identifier);
        // Every sticker file of the pack must now exist in the pack's storage folder.
        for (Sticker s : pack.getStickers()) assertTrue(new File(folder + s.fileName).isFile());
        // Counts sticker rows joined to this pack's row with is_download set to 1. The result 3
        // means the pack was stored as downloaded together with three stickers.
        try (Cursor c = new StickerDatabaseHelper(app).getReadableDatabase().rawQuery("SELECT COUNT(*) FROM packs p JOIN stickers s"
                + " ON s.packId = p._id WHERE p.identifier = ? AND p.is_download = 1", new String[]{pack.identifier})) {
            c.moveToFirst();
            assertEquals(3, c.getInt(0));
        }

        screen.finish();
        // Finishing must return RESULT_OK and the pack in its current state. likedByUser is false
        // because the pack was unliked above.
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        StickerPack returned = shadowOf(screen).getResultIntent().getParcelableExtra("stickerPack");
        assertEquals(pack.identifier, returned.identifier);
        assertFalse(returned.likedByUser);
    }

    @Test
    public void signInWithTheMailedCodeAfterChangingTheEmail() throws Exception {
        LoginActivity screen = Robolectric.buildActivity(LoginActivity.class).setup().get();
        View form = screen.findViewById(R.id.login_form_layout), confirm = screen.findViewById(R.id.login_confirm_layout);
        ((EditText) screen.findViewById(R.id.email_et)).setText("first@example.com");
        screen.findViewById(R.id.send_otp_btn).performClick();
        waitFor(() -> confirm.getVisibility() == View.VISIBLE);
        // Advances the looper clock by 61 seconds, running any task posted with a delay up to that
        // long, before the change-email label is clicked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        screen.findViewById(R.id.email_change_label).performClick();
        assertEquals(View.VISIBLE, form.getVisibility());
        ((EditText) screen.findViewById(R.id.email_et)).setText("signin@example.com");
        screen.findViewById(R.id.send_otp_btn).performClick();
        waitFor(() -> confirm.getVisibility() == View.VISIBLE && form.getVisibility() == View.GONE);

        ((EditText) screen.findViewById(R.id.otp_et)).setText("wrong");
        // A wrong code must only toast invalid_otp and leave the screen open.
        screen.findViewById(R.id.confirm_btn).performClick();
        waitFor(() -> screen.getString(R.string.invalid_otp).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(screen.isFinishing());

        // The backend writes each mailed code to a file named after the address, which lets the
        // test type the code a user would receive.
        String code = Files.readString(new File(TestBackend.data, "otp/signin@example.com.txt").toPath()).trim();
        ((EditText) screen.findViewById(R.id.otp_et)).setText(code);
        screen.findViewById(R.id.confirm_btn).performClick();
        waitFor(screen::isFinishing);
        // A correct code finishes with RESULT_OK and stores a token and the second address, not
        // the first.
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertFalse(new SettingsStore(app).getAuthorizationToken().isEmpty());
        assertEquals("signin@example.com", new SettingsStore(app).getEmail());
    }

    @Test
    public void changeTheDisplayName() throws Exception {
        TestBackend.signIn(app, "account@example.com");
        AccountManageActivity screen = Robolectric.buildActivity(AccountManageActivity.class).setup().get();
        ((EditText) screen.findViewById(R.id.name_et)).setText("New Name");
        // The update must toast success_update and store the new name locally.
        screen.findViewById(R.id.update_btn).performClick();
        waitFor(() -> screen.getString(R.string.success_update).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("New Name", new SettingsStore(app).getDisplayName());
    }

    @Test
    public void listLikedAndSentPacksFromTheFavouritesTab() throws Exception {
        // Called again for the base address it returns, which the raw upload below needs.
        String address = TestBackend.use(app);
        TestBackend.signIn(app, "lister@example.com");
        StickerPack liked = api.getPackList(new ServerRequest(0)).execute().body().getResult().getPackList().get(2);
        api.doAction(new ServerRequest(ServerRequest.ACTION_LIKE, liked.id, 0, "d", liked.identifier)).execute();
        // Builds a one-entry zip in memory. The entry name matches image_file in the JSON, so the
        // upload describes and carries the same sticker.
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("1.webp"));
            out.write(1);
        }
        // Posts the multipart form directly to the send endpoint with the signed-in token, so the
        // pack is sent without the app's screens. The response is closed unchecked.
        new OkHttpClient().newCall(new Request.Builder().url(address + "/v6/main/send_pack_to_sticker_world")
                .addHeader("Authorization", "Bearer " + new SettingsStore(app).getAuthorizationToken())
                .post(new MultipartBody.Builder().setType(MultipartBody.FORM)
                        .addFormDataPart("stickerPack", "{\"identifier\":\"d_sent\",\"name\":\"Sent pack\",\"publisher\":\"Me\","
                                + "\"stickers\":[{\"image_file\":\"1.webp\",\"emojis\":[]}]}")
                        .addFormDataPart("file", "d_sent.zip", RequestBody.create(MediaType.parse("application/zip"), zip.toByteArray()))
                        .build()).build()).execute().close();

        AppCompatActivity tab = host(new FavoritePacksFragment());
        RecyclerView cards = tab.findViewById(R.id.recycler_view);
        waitFor(() -> cards.findViewHolderForAdapterPosition(1) != null);
        // Card 0 must open the liked list and card 1 the sent list, each showing a single pack
        // with these names.
        String[] names = {liked.name, "Sent pack"};
        for (int card = 0; card < 2; card++) {
            row(cards, card, R.id.wrapper_card_view).performClick();
            UserPacksActivity screen = start(tab, UserPacksActivity.class);
            RecyclerView list = screen.findViewById(R.id.recycler_view);
            waitFor(() -> rows(list) == 1 && list.findViewHolderForAdapterPosition(0) != null);
            assertEquals(names[card], ((TextView) row(list, 0, R.id.name_label)).getText().toString());
        }
    }

    @Test
    public void deactivateRenameAndDeleteASentPack() throws Exception {
        TestBackend.signIn(app, TestBackend.OWNER);
        UserPacksActivity screen = Robolectric.buildActivity(UserPacksActivity.class).setup().get();
        RecyclerView list = screen.findViewById(R.id.recycler_view);
        waitFor(() -> rows(list) == 1 && list.findViewHolderForAdapterPosition(0) != null);
        // Menu item 0 toggles the status. The first pass must leave an empty status label and the
        // second the inactive text, so the last toast is pack_deactivated.
        for (String status : new String[]{"", screen.getString(R.string.inactive)}) {
            row(list, 0, R.id.user_control_iv).performClick();
            choose(0);
            waitFor(() -> status.equals(((TextView) row(list, 0, R.id.status_label)).getText().toString()));
        }
        assertEquals(screen.getString(R.string.pack_deactivated), ShadowToast.getTextOfLatestToast());

        row(list, 0, R.id.user_control_iv).performClick();
        // Item 1 opens the edit screen. Its result is passed back to the list by hand with
        // receiveResult, and the renamed row is checked after the looper is drained.
        choose(1);
        UserPackDetailsEditActivity edit = start(screen, UserPackDetailsEditActivity.class);
        ((EditText) edit.findViewById(R.id.name_et)).setText("Renamed");
        edit.findViewById(R.id.update_btn).performClick();
        waitFor(() -> shadowOf(edit).getResultCode() == Activity.RESULT_OK);
        shadowOf(screen).receiveResult(edit.getIntent(), Activity.RESULT_OK, shadowOf(edit).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Renamed", ((TextView) row(list, 0, R.id.name_label)).getText().toString());

        row(list, 0, R.id.user_control_iv).performClick();
        // Item 2 asks for confirmation. After the positive button the list must be empty, shown by
        // the error view, and the server must list no sent packs.
        choose(2);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        LoadErrorView empty = screen.findViewById(R.id.error_view);
        waitFor(() -> empty.getVisibility() == View.VISIBLE);
        assertTrue(api.getUserSentPacks(new ServerRequest(0)).execute().body().getResult().getPackList().isEmpty());
    }

    @Test
    public void signOutFromTheUserTab() throws Exception {
        TestBackend.signIn(app, "leaver@example.com");
        UserFragment tab = new UserFragment();
        host(tab);
        SwitchPreferenceCompat login = tab.findPreference("pref_key_login");
        assertTrue(login.isChecked());
        // One click must clear the token and toast signed_out, with no looper draining needed.
        login.performClick();
        assertTrue(new SettingsStore(app).getAuthorizationToken().isEmpty());
        assertEquals(app.getString(R.string.signed_out), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void failedRequestsShowTheErrorTexts() throws Exception {
        // Built while signed out, this screen must show the no_connection header and
        // check_your_internet_connection body.
        UserPacksActivity signedOut = Robolectric.buildActivity(UserPacksActivity.class).setup().get();
        LoadErrorView error = signedOut.findViewById(R.id.error_view);
        waitFor(() -> error.getVisibility() == View.VISIBLE);
        assertEquals(app.getString(R.string.no_connection), ((TextView) error.findViewById(R.id.header_label)).getText().toString());
        assertEquals(app.getString(R.string.check_your_internet_connection), ((TextView) error.findViewById(R.id.body_label)).getText().toString());

        // No reply at all: the toast falls back to the unknown error.
        new SettingsStore(app).setServerAddress("http://127.0.0.1:9");
        // The id and name extras seed the edit screen with a pack to rename.
        Intent intent = new Intent(app, UserPackDetailsEditActivity.class).putExtra("id", 1L).putExtra("name", "Old");
        UserPackDetailsEditActivity edit = Robolectric.buildActivity(UserPackDetailsEditActivity.class, intent).setup().get();
        ((EditText) edit.findViewById(R.id.name_et)).setText("New");
        edit.findViewById(R.id.update_btn).performClick();
        waitFor(() -> app.getString(R.string.unknown_error).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void prefsSwitchOnTheLocalAdRowOrTheBannerRow() throws Exception {
        // Edits prefs.json in place to enable ads and set an ad file and link, restoring the
        // original text in finally so later tests see it unchanged. The replacements only match
        // the file's exact spacing.
        File prefs = new File(TestBackend.data, "prefs.json");
        String original = Files.readString(prefs.toPath());
        new File(TestBackend.data, "ads").mkdirs();
        // Writes an 8x8 GIF as the ad image the edited prefs name.
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "gif", new File(TestBackend.data, "ads/ad.gif"));
        try {
            for (boolean local : new boolean[]{true, false}) {
                Files.writeString(prefs.toPath(), original.replace("\"is_ad_show_enabled\": false", "\"is_ad_show_enabled\": true")
                        .replace("\"is_local_ad_enabled\": false", "\"is_local_ad_enabled\": " + local)
                        .replace("{\"ad_filename\": \"\", \"ad_link\": \"\"}", "{\"ad_filename\": \"ad.gif\", \"ad_link\": \"https://ads.example/plans\"}"));
                AppCompatActivity host = host(new ExploreFragment());
                RecyclerView list = host.findViewById(R.id.recycler_view);
                // With ads on, an extra row at position 0 brings the first page to 11. Its view
                // type is 4 with local ads and 3 without.
                waitFor(() -> rows(list) == 11 && list.findViewHolderForAdapterPosition(0) != null);
                assertEquals(local ? 4 : 3, list.getAdapter().getItemViewType(0));
                if (local) {
                    // Tapping the local banner must open the configured ad link.
                    row(list, 0, R.id.standard_banner).performClick();
                    assertEquals("https://ads.example/plans", shadowOf(host).getNextStartedActivity().getDataString());
                }
            }
        } finally {
            Files.writeString(prefs.toPath(), original);
        }
    }
}
