/*
 * Exercises the tools tab's ffmpeg screens under Robolectric. Most tests make a video with
 * TestSupport.video, open a screen with its path in the "url" extra, tap an export button, wait
 * for the result panel and inspect the file it names in DCIM with ffprobe. Helpers compare
 * pictures by a sampled red-channel difference and check that the preview keeps the video's shape
 * inside its container. Further tests cover a picked video from the main screen, inputs under a
 * second, audio-only input, and exports that fail because folders already take the output names.
 */
package com.galravia.videoediter;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;

import unnamed.AppUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The tools tab's ffmpeg screens, each run on a test video until its file is in DCIM. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VideoToolsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * setup() takes the screen through creation to resumed and visible; the screens read the input
     * path from the "url" extra.
     */
    static <T extends Activity> T open(Class<T> screen, File video) {
        return Robolectric.buildActivity(screen, new Intent().putExtra("url", video.getPath())).setup().get();
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Taps export and waits for the result panel; returns the file it names, in DCIM. */
    static File export(Activity screen, int button) throws Exception {
        screen.findViewById(button).performClick();
        return result(screen);
    }

    /**
     * Waits up to a minute for the result panel; the path label must name a non-empty file
     * directly in the public DCIM directory.
     */
    static File result(Activity screen) throws Exception {
        TestSupport.waitFor(() -> screen.findViewById(R.id.comLi).getVisibility() == View.VISIBLE, 60000);
        File out = new File(text(screen, R.id.pathTv));
        assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), out.getParentFile());
        assertTrue(out.length() > 0);
        return out;
    }

    /**
     * default=nw=1 prints bare key=value lines such as "codec_name=h264", which the tests match as
     * strings.
     */
    static String probe(File media, String entries) throws Exception {
        return TestSupport.run("ffprobe", "-v", "error", "-show_entries", entries, "-of", "default=nw=1", media.getPath());
    }

    /** The preview keeps the video's shape and fits its container, filling it on one side. */
    static void assertPreviewFits(Activity screen) throws Exception {
        View box = screen.findViewById(R.id.imageFl);
        ViewGroup.LayoutParams image = screen.findViewById(R.id.textureView).getLayoutParams();
        // The preview's size is set after layout, so this waits up to 5 s for a positive width.
        TestSupport.waitFor(() -> image.width > 0, 5000);
        String size = image.width + "x" + image.height + " in " + box.getWidth() + "x" + box.getHeight();
        assertTrue(size, image.width <= box.getWidth() && image.height <= box.getHeight());
        // Filling one side allows 1 px for rounding: a 320x240 video in a 1080x600 box fits as
        // 800x600, filling the height.
        assertTrue(size, box.getWidth() - image.width <= 1 || box.getHeight() - image.height <= 1);
    }

    /** Mean difference of the red channel on a grid of points, the bitmaps scaled to one size. */
    static int difference(Bitmap a, Bitmap b) {
        // b is scaled with filtering to a's size so both are sampled at the same points.
        b = Bitmap.createScaledBitmap(b, a.getWidth(), a.getHeight(), true);
        long sum = 0;
        for (int x = 0; x < a.getWidth(); x += 8) {
            for (int y = 0; y < a.getHeight(); y += 8) {
                // Bits 16–23 of an ARGB pixel hold red, so each term is between 0 and 255.
                sum += Math.abs(((a.getPixel(x, y) >> 16) & 0xff) - ((b.getPixel(x, y) >> 16) & 0xff));
            }
        }
        // Divides by (w/8+1)·(h/8+1), 41·31 for 320x240; the value is only compared between two
        // differences against the same bitmap.
        return (int) (sum / ((a.getWidth() / 8 + 1) * (a.getHeight() / 8 + 1)));
    }

    @Test
    public void coverIsAttachedToTheVideo() throws Exception {
        File video = TestSupport.video(tmp.getRoot(), "in.mp4", 5, "320x240", null);
        TransActionEditCoverActivity screen = open(TransActionEditCoverActivity.class, video);
        // Waits until the frame list holds one entry more than the screen's time field.
        TestSupport.waitFor(() -> screen.frames.size() == screen.time + 1, 10000);
        RecyclerView strip = screen.findViewById(R.id.recyclerView);
        // Strip items are 50 dp wide, so scrolling two widths moves the selection to index 2.
        strip.scrollBy(AppUtils.dpToPx(50f) * 2, 0);
        assertEquals(2, screen.selectedFrameIndex);

        File out = export(screen, R.id.saveTv);
        // The chosen cover is written to imagePath and must decode as an image.
        assertTrue(BitmapFactory.decodeFile(screen.imagePath) != null);
        String streams = probe(out, "stream=codec_name:stream_disposition=attached_pic");
        assertTrue(streams, streams.contains("codec_name=h264\nDISPOSITION:attached_pic=0"));
        // The output holds the h264 video stream plus an mjpeg stream marked as attached picture,
        // the cover.
        assertTrue(streams, streams.contains("codec_name=mjpeg\nDISPOSITION:attached_pic=1"));
    }

    @Test
    public void frameGrabSavesTheChosenFrameAndPlays() throws Exception {
        File video = TestSupport.video(tmp.getRoot(), "in.mp4", 5, "320x240", null);
        TransActionScreenActivity screen = open(TransActionScreenActivity.class, video);
        RecyclerView strip = screen.findViewById(R.id.recyclerView);
        TestSupport.waitFor(() -> strip.getAdapter().getItemCount() >= 5, 10000);
        // Three item widths select index 3, the frame at 3 s, which ffmpeg numbered f4.png since
        // its numbering starts at 1.
        strip.scrollBy(AppUtils.dpToPx(50f) * 3, 0);

        File out = export(screen, R.id.export);
        Bitmap saved = BitmapFactory.decodeFile(out.getPath());
        File frames = new File(video.getPath() + ".frames");
        // The saved image must be closer to the frame at 3 s than to the one at 0 s.
        assertTrue(difference(saved, BitmapFactory.decodeFile(frames + "/f4.png"))
                < difference(saved, BitmapFactory.decodeFile(frames + "/f1.png")));

        // A save that fails is not reported as saved.
        assertTrue(out.delete());
        // Directories named image_<second>.jpg for this second and the next two take the names a
        // save in that window would write.
        for (long s = System.currentTimeMillis() / 1000; s < System.currentTimeMillis() / 1000 + 3; s++) {
            new File(out.getParentFile(), "image_" + s + ".jpg").mkdir();
        }
        // The panel is hidden first, so seeing it again would mean the failed save was reported as
        // saved.
        screen.findViewById(R.id.comLi).setVisibility(View.GONE);
        screen.findViewById(R.id.saveTv).performClick();
        assertEquals(View.GONE, screen.findViewById(R.id.comLi).getVisibility());

        // The play button plays the video's sound and runs the time label.
        screen.findViewById(R.id.playIv).performClick();
        // Advancing the paused main looper 1.1 s lets the time label tick past one second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertTrue(text(screen, R.id.time), text(screen, R.id.time).startsWith("00:01"));
    }

    @Test
    public void gifOfThreeSecondsFromTheMiddle() throws Exception {
        File video = TestSupport.video(tmp.getRoot(), "in.mp4", 5, "320x240", null);
        TransActionGifActivity screen = open(TransActionGifActivity.class, video);
        assertPreviewFits(screen);
        screen.findViewById(R.id.export).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // After one idle the progress panel shows while the gif is still being made.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.proLi).getVisibility());

        File out = result(screen);
        assertEquals(View.GONE, screen.findViewById(R.id.proLi).getVisibility());
        // The 2.5 s left after the middle of the 5 s video, and the progress counted against them.
        assertTrue(Integer.parseInt(text(screen, R.id.recProgress).replace("%", "")) > 75);
        String info = probe(out, "stream=codec_name,width,height:format=duration");
        // The gif comes out at 180x180 whatever the source size.
        assertTrue(info, info.startsWith("codec_name=gif\nwidth=180\nheight=180\n"));
        // (?s) lets .* cross newlines, dropping everything up to the last "duration=".
        double seconds = Double.parseDouble(info.replaceAll("(?s).*duration=", "").trim());
        // Half of 5 s is 2.5 s; the bounds allow for frame rounding.
        assertTrue(info, seconds > 2 && seconds <= 3.1);
    }

    @Test
    public void mp3FromTheToolsTabOfAPickedVideo() throws Exception {
        File video = TestSupport.video(tmp.getRoot(), "in.mp4", 5, "320x240", null);
        MoneyMainActivity main = StartTest.startMain();
        StartTest.tapTab(main, 1);
        ViewGroup entries = (ViewGroup) ((ViewGroup) StartTest.shown(main).getView()).getChildAt(0);
        View mp3 = null;
        for (int i = 0; i < entries.getChildCount(); i++) {
            if (((TextView) entries.getChildAt(i)).getText().equals(main.getString(R.string.tool_mp3))) mp3 = entries.getChildAt(i);
        }
        // A cancelled pick and one that can't be read start nothing.
        Intent picked = new Intent().setData(Uri.fromFile(video));
        // Three rounds: a cancelled pick with no data, an unreadable content URI, and the real
        // file.
        for (Intent result : new Intent[]{null, new Intent().setData(Uri.parse("content://nothing/1")), picked}) {
            mp3.performClick();
            Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
            assertEquals(Intent.ACTION_PICK, pick.getAction());
            shadowOf(main).receiveResult(pick, result == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, result);
            // The next started activity still being the pick itself shows that the result started
            // nothing after it.
            if (result != picked) assertSame(pick, shadowOf(main).getNextStartedActivity());
        }
        Intent start = shadowOf(main).getNextStartedActivity();
        assertEquals(TransActionMp3Activity.class.getName(), start.getComponent().getClassName());
        assertEquals(video.getPath(), start.getStringExtra("url"));

        // The mp3 screen is built from the intent the main screen started, carrying the picked
        // path.
        TransActionMp3Activity screen = Robolectric.buildActivity(TransActionMp3Activity.class, start).setup().get();
        File out = export(screen, R.id.export);
        assertTrue(out.getName().endsWith(".mp3"));
        // Exactly one stream, mp3 audio.
        assertEquals("codec_name=mp3\ncodec_type=audio\n", probe(out, "stream=codec_name,codec_type"));
    }

    @Test
    public void compressAtThePickedBitrate() throws Exception {
        // Strong noise that changes in time keeps the source's bitrate high, so the drop after
        // compression is plain.
        File video = TestSupport.video(tmp.getRoot(), "noisy.mp4", 5, "640x360", "noise=alls=60:allf=t+u");
        TransActionYasuoActivity screen = open(TransActionYasuoActivity.class, video);
        ((SeekBar) screen.findViewById(R.id.textSizeSeekBar)).setProgress(1);
        File out = export(screen, R.id.export);
        // substring(9) drops the nine characters of "bit_rate=" from the first stream's line.
        long before = Long.parseLong(probe(video, "stream=bit_rate").split("\n")[0].substring(9));
        long after = Long.parseLong(probe(out, "stream=bit_rate").split("\n")[0].substring(9));
        assertTrue(before + " -> " + after, after < before / 2);
    }

    @Test
    public void md5TaggedCopyOfAPortraitVideo() throws Exception {
        // A portrait 360x640 source checks the fit in the other direction from the landscape ones.
        File video = TestSupport.video(tmp.getRoot(), "tall.mp4", 5, "360x640", null);
        TransActionMd5Activity screen = open(TransActionMd5Activity.class, video);
        assertPreviewFits(screen);
        File out = export(screen, R.id.export);
        assertEquals("TAG:md5=123456789\n", probe(out, "format_tags=md5"));
        // The md5 sums must differ, so the output is not a byte-for-byte copy of the source.
        assertNotEquals(TestSupport.run("md5sum", video.getPath()).split(" ")[0], TestSupport.run("md5sum", out.getPath()).split(" ")[0]);
    }

    @Test
    public void subSecondAndAudioOnlyInputsStillExport() throws Exception {
        // trim cuts the one-second clip to 0.5 s.
        File clip = TestSupport.video(tmp.getRoot(), "short.mp4", 1, "320x240", "trim=duration=0.5");
        export(open(TransActionYasuoActivity.class, clip), R.id.export);

        File audio = new File(tmp.getRoot(), "audio.m4a");
        TestSupport.run("ffmpeg", "-nostdin", "-y", "-f", "lavfi", "-i", "sine=duration=2", "-c:a", "aac", audio.getPath());
        // With no video stream, ffprobe reports only the duration, so seeding registers no size or
        // frames.
        TestSupport.seed(audio);
        File out = export(open(TransActionMp3Activity.class, audio), R.id.export);
        assertEquals("codec_name=mp3\n", probe(out, "stream=codec_name"));
    }

    @Test
    public void failedExportsHideTheProgressAndSaySo() throws Exception {
        File video = TestSupport.video(tmp.getRoot(), "in.mp4", 2, "320x240", null);
        // Folders where the outputs would go make every export in the next minute fail.
        File dcim = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        // VID_<second> names with each extension are taken for the next 60 seconds.
        for (long s = System.currentTimeMillis() / 1000; s < System.currentTimeMillis() / 1000 + 60; s++) {
            for (String ext : new String[]{"gif", "mp4", "mp3"}) new File(dcim, "VID_" + s + "." + ext).mkdirs();
        }
        for (Class<? extends Activity> tool : Arrays.asList(TransActionGifActivity.class, TransActionYasuoActivity.class,
                TransActionMd5Activity.class, TransActionMp3Activity.class, TransActionEditCoverActivity.class)) {
            // Reset so a toast left by the previous tool can't satisfy the wait below.
            ShadowToast.reset();
            Activity screen = open(tool, video);
            // Idling lets the screen's posted startup work run before export is tapped.
            shadowOf(Looper.getMainLooper()).idle();
            screen.findViewById(R.id.export).performClick();
            TestSupport.waitFor(() -> ShadowToast.getLatestToast() != null, 20000);
            assertEquals(screen.getString(R.string.process_fail_tip), ShadowToast.getTextOfLatestToast());
            assertEquals(View.GONE, screen.findViewById(R.id.comLi).getVisibility());
            // The cover screen is left out of the progress-panel check.
            if (tool != TransActionEditCoverActivity.class) assertEquals(View.GONE, screen.findViewById(R.id.proLi).getVisibility());
        }
    }
}
