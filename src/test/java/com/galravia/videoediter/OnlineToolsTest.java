/*
 * Exercises the tools-tab screens that call web APIs: the link downloader, the photo-and-text
 * talking video with its VideoResultActivity, and the anime restyler. A StubServer started once
 * for the class serves a temporary media folder. Each test starts MoneyMainActivity, taps the
 * tool's entry through fromTools, and opens the screen from the intent that entry starts. It then
 * waits with await, which moves the paused looper in step with real time so polling and network
 * callbacks run. Results are checked in DCIM with ffmpeg, ffprobe and espeak-ng run as processes.
 */
package com.galravia.videoediter;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The tools that call outside web APIs (link resolver, talking video, image-to-image), against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class OnlineToolsTest {
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();
    static StubServer server;
    static File media;

    @BeforeClass
    public static void startServer() throws Exception {
        media = tmp.newFolder("media");
        // One server for the whole class, over the media folder; stopServer ends it after the last
        // test.
        server = TestSupport.hosts(media);
    }

    @AfterClass
    public static void stopServer() {
        TestSupport.stopHosts(server);
    }

    static <T extends Activity> T open(Class<T> screen, Intent intent) {
        // Fails early if the entry started a different screen from the one expected.
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Taps the tools-tab entry with this label, answers its video pick (if any) with picked; returns what it starts. */
    static Intent fromTools(int label, File picked) {
        // the user has let the app read media and write storage
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_VIDEO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MoneyMainActivity main = StartTest.startMain();
        StartTest.tapTab(main, 1);
        // Treats every child of the tools fragment's first layout as a TextView; the cast fails on
        // any other view.
        ViewGroup entries = (ViewGroup) ((ViewGroup) StartTest.shown(main).getView()).getChildAt(0);
        for (int i = 0; i < entries.getChildCount(); i++) {
            TextView entry = (TextView) entries.getChildAt(i);
            // Matches by label text, so every entry with that text is clicked.
            if (entry.getText().equals(main.getString(label))) entry.performClick();
        }
        if (picked != null) {
            Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
            // The pick intent is popped from the started list too, so the next started activity
            // returned below is the tool itself.
            assertEquals(Intent.ACTION_PICK, shadowOf(main).getNextStartedActivity().getAction());
            shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        }
        return shadowOf(main).getNextStartedActivity();
    }

    /** Like TestSupport.waitFor, but the looper's clock keeps pace with real time, so delayed messages (polling) run. */
    static void await(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            Thread.sleep(50);
            // Sleeping 50 ms and then advancing the looper 50 ms keeps its clock close to wall
            // time, so delays posted by the screens expire as they would on a device.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    static String toast() {
        // Returns null when no toast has been shown yet.
        return ShadowToast.getTextOfLatestToast() == null ? null : ShadowToast.getTextOfLatestToast().toString();
    }

    static File dcim() {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        // Makes DCIM exist before a tool saves into it, and returns it for comparing parent
        // folders.
        dir.mkdirs();
        return dir;
    }

    /** The picture scaled to 16x12 grey levels, by ffmpeg (a video's first frame for a video). */
    static byte[] thumb(File picture) throws Exception {
        // 16x12 grey pixels give 192 bytes. The file is written into media as name.gray and
        // overwritten on each call by -y.
        File out = new File(media, picture.getName() + ".gray");
        TestSupport.run("ffmpeg", "-nostdin", "-y", "-v", "error", "-i", picture.getPath(), "-frames:v", "1",
                "-vf", "scale=16:12", "-f", "rawvideo", "-pix_fmt", "gray", out.getPath());
        return Files.readAllBytes(out.toPath());
    }

    static double seconds(File media) throws Exception {
        // With no section or key names, ffprobe prints the duration in seconds alone on one line,
        // for example 2.000000.
        return Double.parseDouble(TestSupport.run("ffprobe", "-v", "error", "-show_entries", "format=duration",
                "-of", "default=nw=1:nk=1", media.getPath()).trim());
    }

    @Test
    public void pastedLinkSavesTheVideoInDcim() throws Exception {
        File clip = TestSupport.video(media, "clip.mp4", 2, "320x240", null);
        dcim();
        TransActionTiktokActivity tool = open(TransActionTiktokActivity.class, fromTools(R.string.action_tiktok_title, null));
        TextView link = tool.findViewById(R.id.editTv);

        tool.findViewById(R.id.downTv).performClick();
        // An empty link is refused at once with a tip toast.
        assertEquals(tool.getString(R.string.tiktok_tip), toast());

        link.setText("https://www.tiktok.com/@u/video/missing.mp4");
        tool.findViewById(R.id.downTv).performClick();
        // A link to a file the server does not have ends in the error toast.
        await(() -> tool.getString(R.string.tiktok_tip_error).equals(toast()), 10000);

        link.setText("https://www.tiktok.com/@u/video/clip.mp4");
        // a video address the host does not answer: the progress goes and the screen says so
        tool.proLayout.setVisibility(View.VISIBLE);
        tool.downloadVideo(server.base + "/media/gone.mp4");
        await(() -> tool.getString(R.string.process_fail_tip).equals(toast()), 20000);
        assertEquals(View.GONE, tool.proLayout.getVisibility());
        tool.findViewById(R.id.downTv).performClick();
        await(() -> tool.findViewById(R.id.comLi).getVisibility() == View.VISIBLE, 20000);
        File saved = new File(((TextView) tool.findViewById(R.id.pathTv)).getText().toString());
        assertEquals(dcim(), saved.getParentFile());
        // The saved file is byte-for-byte the clip served from media, so the download is stored
        // unchanged.
        assertArrayEquals(Files.readAllBytes(clip.toPath()), Files.readAllBytes(saved.toPath()));
        await(() -> ((ImageView) tool.findViewById(R.id.coverImageView)).getDrawable() != null, 10000);
    }

    @Test
    public void photoAndTextGiveATalkingVideoPlayedByTheResultScreen() throws Exception {
        File photo = new File(media, "photo.png");
        TestSupport.run("ffmpeg", "-nostdin", "-y", "-v", "error", "-f", "lavfi", "-i", "testsrc=size=320x240",
                "-frames:v", "1", photo.getPath());
        dcim();
        TransActionAIVideoActivity tool = open(TransActionAIVideoActivity.class, fromTools(R.string.action_live_video_title, null));

        tool.findViewById(R.id.downTv).performClick();
        // Without a photo, the tool refuses with a tip toast.
        assertEquals(tool.getString(R.string.image_tip_2), toast());

        tool.findViewById(R.id.emptyImageTv).performClick();
        Intent pick = shadowOf(tool).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, shadowOf(tool).getNextStartedActivity().getAction());
        shadowOf(tool).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        // imageFile is set once the picked photo has been handled.
        await(() -> tool.imageFile != null, 10000);
        tool.findViewById(R.id.downTv).performClick();
        // With a photo but no text, a second tip toast shows.
        assertEquals(tool.getString(R.string.action_live_video_tip_2), toast());

        ((TextView) tool.findViewById(R.id.editTv)).setText("hello there");
        // a result address the host does not answer: the dialog goes and the screen says so
        tool.progressDialog = ProgressDialog.show(tool, "", "");
        tool.downloadVideo(server.base + "/media/gone.mp4");
        await(() -> tool.getString(R.string.process_fail_tip).equals(toast()), 20000);
        assertTrue(!tool.progressDialog.isShowing());
        // the host answers the poll with an error: the dialog goes too
        tool.progressDialog = ProgressDialog.show(tool, "", "");
        // A poll for an id the server rejects must also close the dialog.
        tool.pollVideoResult("tlk_gone");
        await(() -> !tool.progressDialog.isShowing(), 20000);
        tool.findViewById(R.id.downTv).performClick();
        await(() -> shadowOf(tool).peekNextStartedActivity() != null, 60000);
        Intent next = shadowOf(tool).getNextStartedActivity();
        File video = new File(next.getStringExtra("url"));
        assertEquals(dcim(), video.getParentFile());

        File spoken = new File(media, "spoken.wav");
        TestSupport.run("espeak-ng", "-w", spoken.getPath(), "hello there");
        // The video lasts as long as espeak-ng reading the same words, within 0.25 s.
        assertEquals(seconds(spoken), seconds(video), 0.25);
        byte[] expected = thumb(photo), frame = thumb(video);
        long diff = 0;
        for (int i = 0; i < expected.length; i++) diff += Math.abs((expected[i] & 0xff) - (frame[i] & 0xff));
        // A mean grey difference under 12 of 255 over the 192 pixels means the video's first frame
        // shows the photo.
        assertTrue("mean difference " + diff / expected.length, diff / expected.length < 12);

        TestSupport.seed(video);
        VideoResultActivity result = open(VideoResultActivity.class, next);
        int ms = (int) Math.round(seconds(video) * 1000);
        assertEquals("00:00/" + unnamed.TimeFormatter.formatTime(ms), ((TextView) result.findViewById(R.id.time)).getText().toString());
        // Half the screen width at 320x240's aspect, in integer steps: a width of 1080 gives
        // 540*240/320 = 405, within 1.
        assertEquals(result.screenWidth / 2 * 240 / 320, result.findViewById(R.id.textureView).getLayoutParams().height, 1);
        // the host gives the TextureView its surface on first draw
        result.onSurfaceTextureAvailable(new SurfaceTexture(0), 320, 240);
        await(() -> result.mediaPlayer.isPlaying(), 5000);
        result.findViewById(R.id.playIv).performClick();
        // A tap on playIv pauses playback.
        assertTrue(!result.mediaPlayer.isPlaying());
    }

    /** Picks the clip for the anime tool from the tools tab, checks the restyled preview, saves; returns the screen when done. */
    static TransActionAnimeActivity anime(File clip) throws Exception {
        Intent start = fromTools(R.string.action_anime_title, clip);
        assertEquals(clip.getPath(), start.getStringExtra("url"));
        TransActionAnimeActivity tool = open(TransActionAnimeActivity.class, start);
        ImageView preview = tool.findViewById(R.id.textureView);
        // Waits until the preview holds a bitmap 192 high, the restyled frame's height.
        await(() -> ((BitmapDrawable) preview.getDrawable()).getBitmap().getHeight() == 192, 20000);
        Bitmap restyled = ((BitmapDrawable) preview.getDrawable()).getBitmap();
        // The centre pixel must differ from the source frame at time 0.
        assertTrue(restyled.getPixel(160, 96) != tool.retriever.getFrameAtTime(0).getPixel(160, 96));

        tool.findViewById(R.id.saveTv).performClick();
        await(() -> tool.findViewById(R.id.comLi).getVisibility() == View.VISIBLE, 60000);
        return tool;
    }

    @Test
    public void animeFramesThatCannotBeSentAreReported() throws Exception {
        TransActionAnimeActivity tool = open(TransActionAnimeActivity.class,
                fromTools(R.string.action_anime_title, TestSupport.video(media, "anime2.mp4", 2, "320x240", null)));
        ImageView preview = tool.findViewById(R.id.textureView);
        await(() -> ((BitmapDrawable) preview.getDrawable()).getBitmap().getHeight() == 192, 20000);
        // the network goes: no frame reaches the server
        System.setProperty("videoediter.hosts", "http://127.0.0.1:1");
        try {
            tool.findViewById(R.id.saveTv).performClick();
            await(() -> tool.getString(R.string.net_error_tip).equals(toast()), 20000);
            // The progress layout is hidden again after the network error.
            assertEquals(View.GONE, tool.findViewById(R.id.proLi).getVisibility());
        } finally {
            System.setProperty("videoediter.hosts", server.base);
        }
        // saved again in the same screen once the network is back: every frame is sent and the video built
        tool.findViewById(R.id.saveTv).performClick();
        await(() -> tool.findViewById(R.id.comLi).getVisibility() == View.VISIBLE, 60000);
        assertEquals(2, seconds(result(tool)), 0.5);
    }

    static File result(TransActionAnimeActivity tool) {
        File video = new File(((TextView) tool.findViewById(R.id.pathTv)).getText().toString());
        assertEquals(dcim(), video.getParentFile());
        return video;
    }

    @Test
    public void animeToolRebuildsTheVideoFromRestyledFrames() throws Exception {
        dcim();
        // a longer video first, in the same install: none of its frames may reach the next result
        File first = result(anime(TestSupport.video(media, "anime5.mp4", 5, "320x240", null)));
        assertEquals(5, seconds(first), 0.5);

        // one colour a second: red, green, blue
        File clip = TestSupport.video(media, "anime.mp4", 3, "320x240",
                "drawbox=c=red:t=fill:enable='lt(t,1)',drawbox=c=green:t=fill:enable='between(t,1,2)',"
                        + "drawbox=c=blue:t=fill:enable='gte(t,2)'");
        TransActionAnimeActivity tool = anime(clip);
        File video = result(tool);
        // Three frame files for the three-second clip, and exactly three frames in the output.
        assertEquals(3, tool.frameFiles.length);
        assertEquals(3, seconds(video), 0.5);
        assertEquals("3", TestSupport.run("ffprobe", "-v", "error", "-count_frames", "-select_streams", "v:0",
                "-show_entries", "stream=nb_read_frames", "-of", "csv=p=0", video.getPath()).trim());
        String size = TestSupport.run("ffprobe", "-v", "error", "-select_streams", "v:0", "-show_entries",
                "stream=width,height", "-of", "csv=p=0", video.getPath()).trim();
        // A 320x240 source comes back as 320x192.
        assertEquals("320,192", size);
        // the frames keep their order: the three seconds are red, green, blue
        File rgb = new File(media, "frames.rgb");
        // fps=1 keeps one frame a second and scale=1:1 shrinks each frame to one RGB pixel, so the
        // file holds 3 bytes per second.
        TestSupport.run("ffmpeg", "-nostdin", "-y", "-v", "error", "-i", video.getPath(), "-vf", "fps=1,scale=1:1",
                "-f", "rawvideo", "-pix_fmt", "rgb24", rgb.getPath());
        byte[] px = Files.readAllBytes(rgb.toPath());
        for (int s = 0; s < 3; s++) {
            int dominant = 0;
            // Picks the largest of R, G and B. Second s must be led by channel s: red 0, green 1,
            // blue 2.
            for (int c = 1; c < 3; c++) if ((px[s * 3 + c] & 0xff) > (px[s * 3 + dominant] & 0xff)) dominant = c;
            assertEquals("second " + s, s, dominant);
        }
    }
}
