package com.galravia.videoediter;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.os.Looper;

import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part for the tests: test media made by ffmpeg, Robolectric's media shadows seeded for
 * it, and waiting for work that finishes on other threads.
 */
public class TestSupport {
    /** Runs a command and returns its standard output; fails on a non-zero exit. */
    public static String run(String... command) throws Exception {
        Process p = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.DISCARD).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0) throw new IllegalStateException("failed: " + String.join(" ", command));
        return out;
    }

    /** An MP4 of the given length and size (testsrc picture, a tone), with extra -vf filters if given. */
    public static File video(File dir, String name, int seconds, String size, String filter) throws Exception {
        dir.mkdirs();
        File out = new File(dir, name);
        List<String> cmd = new ArrayList<>(Arrays.asList("ffmpeg", "-nostdin", "-y", "-f", "lavfi", "-i",
                "testsrc=duration=" + seconds + ":size=" + size + ":rate=10", "-f", "lavfi", "-i",
                "sine=frequency=440:duration=" + seconds));
        if (filter != null) cmd.addAll(Arrays.asList("-vf", filter));
        cmd.addAll(Arrays.asList("-pix_fmt", "yuv420p", "-c:v", "libx264", "-c:a", "aac", "-shortest", out.getPath()));
        run(cmd.toArray(new String[0]));
        seed(out);
        return out;
    }

    /** Seeds MediaMetadataRetriever (duration, size, one frame a second) and MediaPlayer for a media file. */
    public static void seed(File media) throws Exception {
        String path = media.getAbsolutePath();
        DataSource source = DataSource.toDataSource(path);
        String[] info = run("ffprobe", "-v", "error", "-select_streams", "v:0", "-show_entries",
                "stream=width,height:format=duration", "-of", "default=nw=1:nk=1", path).trim().split("\\s+");
        int durationMs = (int) Math.round(Double.parseDouble(info[info.length - 1]) * 1000);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(durationMs));
        ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(durationMs, 0));
        if (info.length < 3) return;
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, info[0]);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, info[1]);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, "0");
        File frames = new File(media.getParentFile(), media.getName() + ".frames");
        frames.mkdirs();
        run("ffmpeg", "-nostdin", "-y", "-i", path, "-vf", "fps=1", frames + "/f%d.png");
        for (int s = 0; new File(frames, "f" + (s + 1) + ".png").exists(); s++) {
            Bitmap frame = BitmapFactory.decodeFile(new File(frames, "f" + (s + 1) + ".png").getPath());
            for (long us = s * 1_000_000L; us < (s + 1) * 1_000_000L; us += 100_000L) {
                ShadowMediaMetadataRetriever.addFrame(source, us, frame);
            }
        }
    }

    /** Idles the main looper until the condition holds, for at most timeoutMs. */
    public static void waitFor(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            Thread.sleep(50);
        }
    }
}
