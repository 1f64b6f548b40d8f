package ir.dorrevo.stickersaz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.view.ViewGroup;
import android.widget.SeekBar;

import com.arthenica.ffmpegkit.FFmpegKit;
import com.arthenica.ffmpegkit.FFmpegKitConfig;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The animated-sticker paths, with media made by ffmpeg at test time. The FFmpeg argument lists
 * are those PackManagerActivity (buildGifFfmpegArgs, buildVideoFfmpegArgs) and
 * NewCustomGifActivity (buildStickerArgs, buildPaletteGifArgs, buildWebpArgs) build; those classes
 * do not compile on this branch yet, so the lists are repeated here until the tests can go
 * through the activities.
 */
@RunWith(RobolectricTestRunner.class)
public class AnimatedStickerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final List<String> log = new ArrayList<>();

    @Before
    public void collectLog() {
        FFmpegKitConfig.enableLogCallback(line -> log.add(line.getMessage()));
    }

    private File media(String name, String... args) {
        File file = new File(tmp.getRoot(), name);
        String[] command = new String[args.length + 2];
        command[0] = "-y";
        System.arraycopy(args, 0, command, 1, args.length);
        command[args.length + 1] = file.getPath();
        FFmpegKit.executeWithArguments(command);
        return file;
    }

    /** A 512x512 animated WebP with at least minFrames frames and at most 512,000 bytes. */
    private static void assertSticker(File file, int minFrames) throws Exception {
        byte[] b = Files.readAllBytes(file.toPath());
        String head = new String(b, 0, 16, "ISO-8859-1");
        assertEquals("RIFF....WEBPVP8X", head.substring(0, 4) + "...." + head.substring(8));
        assertTrue("animated", (b[20] & 2) != 0);
        assertEquals(512, 1 + (b[24] & 0xff) + ((b[25] & 0xff) << 8));
        assertEquals(512, 1 + (b[27] & 0xff) + ((b[28] & 0xff) << 8));
        int frames = new String(b, "ISO-8859-1").split("ANMF", -1).length - 1;
        assertTrue(frames + " frames", frames >= minFrames);
        assertTrue(b.length + " bytes", b.length <= 512000);
    }

    private static String[] gifArgs(String src, String dest, boolean cropToFit) {
        String fit = cropToFit ? "crop=w='min(iw,ih)':h='min(iw,ih)',scale=512:512,setsar=1"
                : "scale=512:512:force_original_aspect_ratio=decrease,pad=512:512:-1:-1:color=black@0";
        return new String[]{"-y", "-i", src, "-vcodec", "webp", "-vf", "fps=12," + fit, "-quality", "50", "-loop", "0", dest};
    }

    @Test
    public void gifsBecomeStickersWithEitherFit() throws Exception {
        File square = media("square.gif", "-f", "lavfi", "-i", "testsrc=size=240x240:rate=10", "-t", "2");
        File wide = media("wide.gif", "-f", "lavfi", "-i", "testsrc=size=320x180:rate=10", "-t", "2");
        File out = new File(tmp.getRoot(), "01_pack.webp");
        FFmpegKit.executeWithArguments(gifArgs(square.getPath(), out.getPath(), false));
        assertSticker(out, 2);
        for (boolean cropToFit : new boolean[]{false, true}) {
            log.clear();
            FFmpegKit.executeWithArguments(gifArgs(wide.getPath(), out.getPath(), cropToFit));
            assertSticker(out, 2);
            // PackManagerActivity's size check waits for this line
            assertTrue(log.stream().anyMatch(l -> l.startsWith("video:")));
        }
    }

    @Test
    public void trimmedVideoBecomesSticker() throws Exception {
        File video = media("clip.mp4", "-f", "lavfi", "-i", "testsrc=size=640x360:rate=25", "-t", "8", "-pix_fmt", "yuv420p");
        ShadowMediaMetadataRetriever.addMetadata(video.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "8000");
        Activity trimmer = Robolectric.buildActivity(VideoTrimmerActivity.class,
                new Intent().putExtra("path", video.getPath())).setup().get();
        ViewGroup column = (ViewGroup) ((ViewGroup) trimmer.findViewById(R.id.timeLine)).getChildAt(0);
        // dragging the end to 8 s pulls the start along to keep the range at 5 s
        ((SeekBar) column.getChildAt(3)).setProgress(8000);
        shadowOf(trimmer).clickMenuItem(R.id.action_crop);
        Intent range = shadowOf(trimmer).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(trimmer).getResultCode());
        long start = range.getLongExtra("startTime", -1), end = range.getLongExtra("endTime", -1);
        assertEquals(3000, start);
        assertEquals(8000, end);

        File out = new File(tmp.getRoot(), "02_pack.webp");
        FFmpegKit.executeWithArguments(new String[]{"-y", "-ss", String.format(Locale.ENGLISH, "%.03f", start / 1000.0f),
                "-t", String.format(Locale.ENGLISH, "%.03f", (end - start) / 1000.0f), "-i", range.getStringExtra("path"),
                "-vf", "fps=12,scale=512:512:force_original_aspect_ratio=decrease,format=rgba,pad=512:512:-1:-1:color=black@0",
                "-vcodec", "libwebp", "-lossless", "0", "-compression_level", "2", "-q:v", "50", "-loop", "0", "-preset", "photo", "-an", "-vsync", "0", out.getPath()});
        assertSticker(out, 12);
        // the progress label reads the output time from the "frame=" lines
        assertTrue(log.stream().anyMatch(l -> l.startsWith("frame=") && l.contains("time=00:00:0")));
    }

    @Test
    public void framesBecomeSticker() throws Exception {
        // an opaque cropped picture between blank frames: every frame must reach the GIF
        File cropped = media("temp.png", "-f", "lavfi", "-i", "testsrc=size=300x200", "-frames:v", "1");
        File frames = tmp.newFolder("frames");
        FFmpegKit.executeWithArguments(new String[]{"-i", cropped.getPath(),
                "-vf", "format=rgba,scale=512:512:force_original_aspect_ratio=decrease,pad=512:512:-1:-1:color=black@0",
                "-fs", "100K", new File(frames, "frame_002.png").getPath()});
        for (String name : new String[]{"frame_001.png", "frame_003.png"})
            try (InputStream blank = RuntimeEnvironment.getApplication().getAssets().open("blank_frame.png")) {
                Files.copy(blank, new File(frames, name).toPath());
            }
        File gif = new File(tmp.getRoot(), "output.gif"), out = new File(tmp.getRoot(), "03_pack.webp");
        FFmpegKit.executeWithArguments(new String[]{"-framerate", "12", "-i", frames.getPath() + "/frame_%03d.png",
                "-filter_complex", "fps=12,split=2[palette_in][gif];[palette_in]palettegen[palette_out];[gif]fifo[gif_fifo]; [gif_fifo][palette_out]paletteuse",
                "-y", gif.getPath()});
        FFmpegKit.executeWithArguments(new String[]{"-y", "-i", gif.getPath(), "-vcodec", "webp", "-vf",
                "scale=512:512:force_original_aspect_ratio=decrease,pad=512:512:-1:-1:color=black@0",
                "-quality", "50", "-loop", "0", out.getPath()});
        assertSticker(out, 3);
    }
}
