/*
 * Drives the watermark screens under Robolectric as a user would and checks the exported video's
 * pixels. Each test makes a grey clip with a red square and opens a screen from the main screen's
 * tools tab. It then places text or image stickers, or a removal box, with synthetic touches and
 * exports. The first frame of input and output is decoded to RGB and compared: the change must
 * stay inside the sticker's or box's area, mapped from view to video pixels. The looper is paused,
 * so tests wait for or idle posted work before asserting.
 */
package com.galravia.videoediter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import stubserver.StubServer;
import unnamed.StickerItem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Add watermark (text and image stickers) and remove watermark, checked on the exported frames. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WatermarkTest {
    /**
     * Frame size in video pixels; frame and px assume every decoded frame is exactly W by H, so
     * any clip passed to frame must be 640x360.
     */
    static final int W = 640, H = 360;
    /** The red square burned into the grey test video, in video pixels, near its right edge. */
    static final int SX = 570, SY = 270, SS = 50;
    /**
     * Relative to the working directory; generated clips, images and the config server's files
     * live here.
     */
    static final File dir = new File("target/watermark");
    /**
     * Shared by all tests: set once before the first and stopped after the last.
     */
    static StubServer server;

    /** The main screen fetches its config at start: from the stand-in server. */
    @BeforeClass
    public static void startServer() throws Exception {
        server = TestSupport.hosts(dir);
    }

    @AfterClass
    public static void stopServer() {
        TestSupport.stopHosts(server);
    }

    /** Its name has a space, as a gallery video's name may have. */
    File video() throws Exception {
        // The first drawbox fills the frame grey and the second fills an SS square red at SX,SY,
        // so the square spans x 570..619 and y 270..319, 20 px from the right edge and 40 px from
        // the bottom.
        return TestSupport.video(dir, "square video.mp4", 2, W + "x" + H, "drawbox=x=0:y=0:w=iw:h=ih:color=gray:t=fill,"
                + "drawbox=x=" + SX + ":y=" + SY + ":w=" + SS + ":h=" + SS + ":color=red:t=fill");
    }

    /** Opens a tools-tab entry as a user does: tools tab, the entry, the video picked in the gallery. */
    <T extends Activity> T open(Class<T> screen, int label, File video) throws Exception {
        // Every open starts a fresh main screen, so two opens in one test each go through the
        // whole path.
        MoneyMainActivity main = StartTest.startMain();
        StartTest.tapTab(main, 1);
        ArrayList<View> entry = new ArrayList<>();
        // The entry is found by its label text inside the shown tab's view; the first match is
        // taken.
        StartTest.shown(main).requireView().findViewsWithText(entry, main.getString(label), View.FIND_VIEWS_WITH_TEXT);
        entry.get(0).performClick();
        Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // The entry's gallery pick is answered with the clip's file Uri, as the gallery would
        // return it.
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(video)));
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(screen.getName(), started.getComponent().getClassName());
        // Built from the intent the main screen started, so the screen gets exactly the extras it
        // was sent.
        T activity = Robolectric.buildActivity(screen, started).setup().get();
        View preview = activity.findViewById(R.id.textureView), box = (View) preview.getParent();
        // The preview shows a frame only once its drawable is set, which can take up to 5000 ms.
        TestSupport.waitFor(() -> ((ImageView) preview).getDrawable() != null, 5000);
        // the whole frame shows inside the preview box, and fills its width or its height
        assertTrue(preview.getWidth() <= box.getWidth() && preview.getHeight() <= box.getHeight());
        // Fitting one side exactly plus the check above means the frame keeps its aspect ratio and
        // fits the box.
        assertTrue(preview.getWidth() == box.getWidth() || preview.getHeight() == box.getHeight());
        return activity;
    }

    /** The screen as the display would draw it (Robolectric draws nothing by itself). */
    static void draw(Activity activity) {
        View root = activity.getWindow().getDecorView();
        // Draws into an off-screen bitmap so onDraw runs; tests call this after each sticker
        // change before reading the sticker's points.
        root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    /**
     * xy holds one x,y pair per pointer, pointer i getting id i; a trailing odd value is ignored
     * because n rounds down.
     */
    static void touch(View view, int action, float... xy) {
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        // Sent straight to the given view, so only a decor view target goes through the window's
        // normal dispatch.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    /**
     * A single move between down and up, so the view sees one jump to the end point.
     */
    static void drag(View view, float x, float y, float toX, float toY) {
        touch(view, MotionEvent.ACTION_DOWN, x, y);
        touch(view, MotionEvent.ACTION_MOVE, toX, toY);
        touch(view, MotionEvent.ACTION_UP, toX, toY);
    }

    /** Exports and returns the MP4 the screen reports. */
    static File export(Activity activity) throws Exception {
        activity.findViewById(R.id.export).performClick();
        // comLi becomes visible when the export has finished; a slow ffmpeg gets up to 60000 ms.
        TestSupport.waitFor(() -> activity.findViewById(R.id.comLi).getVisibility() == View.VISIBLE, 60000);
        File out = new File(((TextView) activity.findViewById(R.id.pathTv)).getText().toString());
        // The exported file must land directly in the public DCIM directory.
        assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), out.getParentFile());
        return out;
    }

    /** The first frame as RGB bytes. */
    static byte[] frame(File media) throws Exception {
        // Decodes only the first frame to raw rgb24 on stdout; -nostdin keeps ffmpeg from reading
        // the test's input.
        Process p = new ProcessBuilder("ffmpeg", "-nostdin", "-v", "error", "-i", media.getPath(), "-frames:v", "1",
                "-f", "rawvideo", "-pix_fmt", "rgb24", "-").start();
        // Read to the end before waitFor so the process never blocks on a full pipe.
        byte[] rgb = p.getInputStream().readAllBytes();
        assertEquals(0, p.waitFor());
        // 640 * 360 * 3 = 691200 bytes, one byte per channel.
        assertEquals(W * H * 3, rgb.length);
        return rgb;
    }

    static int px(byte[] rgb, int x, int y, int c) {
        // c is 0 red, 1 green, 2 blue; & 0xff turns the signed byte into 0..255. For x=1, y=0, c=1
        // the index is 4.
        return rgb[(y * W + x) * 3 + c] & 0xff;
    }

    static boolean inside(int x, int y, int[] box, int margin) {
        // box is {left, top, right, bottom} with right and bottom exclusive, widened by margin on
        // every side.
        return x >= box[0] - margin && x < box[2] + margin && y >= box[1] - margin && y < box[3] + margin;
    }

    /** Outside the box (and a small margin) the output frame is the input frame. */
    static void unchangedOutside(byte[] in, byte[] out, int[] box) {
        // The 3 px margin and the 40 step tolerance per channel absorb compression blur and
        // rounding along the box's edges.
        for (int y = 0; y < H; y++)
            for (int x = 0; x < W; x++)
                if (!inside(x, y, box, 3))
                    for (int c = 0; c < 3; c++)
                        assertTrue("changed at " + x + "," + y, Math.abs(px(in, x, y, c) - px(out, x, y, c)) < 40);
    }

    /** The sticker's bounding box in video pixels: view pixels times video width over preview width. */
    static int[] videoBox(Activity activity, StickerItem sticker) {
        // Scale from view to video pixels: a 320 px wide preview gives 2, so a sticker edge at
        // view x 100 is video x 200.
        float s = W * 1f / activity.findViewById(R.id.textureView).getWidth();
        float[] p = sticker.points();
        // The points are read as four corners clockwise from top left: x at even and y at odd
        // indexes, so left is min(p0, p6), top min(p1, p3), right max(p2, p4), bottom max(p5, p7).
        return new int[]{Math.round(Math.min(p[0], p[6]) * s), Math.round(Math.min(p[1], p[3]) * s),
                Math.round(Math.max(p[2], p[4]) * s), Math.round(Math.max(p[5], p[7]) * s)};
    }

    @Test
    public void textStickerIsBurnedInAtItsPlace() throws Exception {
        File video = video();
        TransActionAddActivity add = open(TransActionAddActivity.class, R.string.action_add_mark, video);
        MarkStickerView stickers = add.findViewById(R.id.stickerView);
        add.findViewById(R.id.addText).performClick();
        draw(add);
        StickerItem sticker = stickers.getStickers().get(0);
        float[] p = sticker.points();
        // moved to end just inside the preview's right edge, half way down
        View preview = add.findViewById(R.id.textureView);
        // The centre lies halfway between opposite corners; dx moves the sticker's right edge to 6
        // px inside the preview's right edge.
        float cx = (p[0] + p[4]) / 2, cy = (p[1] + p[5]) / 2, dx = preview.getWidth() - 6 - Math.max(p[2], p[4]);
        drag(stickers, cx, cy, cx + dx, preview.getHeight() / 2f);
        cx += dx;
        cy = preview.getHeight() / 2f;
        // Keeps the drag apart from the two quick taps that follow, which open the text dialog
        // read next.
        Thread.sleep(350);
        touch(stickers, MotionEvent.ACTION_DOWN, cx, cy);
        touch(stickers, MotionEvent.ACTION_UP, cx, cy);
        touch(stickers, MotionEvent.ACTION_DOWN, cx, cy);
        touch(stickers, MotionEvent.ACTION_UP, cx, cy);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) shadowOf(dialog).getView()).setText("HIH");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // With the looper paused, this runs the work posted by the dialog's button before the
        // selection is checked.
        shadowOf(Looper.getMainLooper()).idle();
        // a tap on the preview away from the sticker, as the window delivers it, clears the selection
        assertEquals(sticker, stickers.getCurrentSticker());
        int[] at = new int[2];
        stickers.getLocationInWindow(at);
        // Window coordinates 5 px into the sticker view's top left corner, away from the sticker
        // now at the right edge.
        touch(add.getWindow().getDecorView(), MotionEvent.ACTION_DOWN, at[0] + 5, at[1] + 5);
        touch(add.getWindow().getDecorView(), MotionEvent.ACTION_UP, at[0] + 5, at[1] + 5);
        assertEquals(null, stickers.getCurrentSticker());
        draw(add);
        int[] box = videoBox(add, sticker);

        byte[] in = frame(video), out = frame(export(add));
        unchangedOutside(in, out, box);
        // white counts near-white pixels (every channel over 200) and sums their coordinates to
        // find the text's centre; same counts pixels whose green moved less than 40 from the
        // input.
        long sumX = 0, sumY = 0, white = 0, same = 0;
        for (int y = box[1]; y < box[3]; y++)
            for (int x = box[0]; x < box[2]; x++) {
                if (px(out, x, y, 0) > 200 && px(out, x, y, 1) > 200 && px(out, x, y, 2) > 200) {
                    white++;
                    sumX += x;
                    sumY += y;
                }
                if (Math.abs(px(out, x, y, 1) - px(in, x, y, 1)) < 40) same++;
            }
        assertTrue("text pixels: " + white, white > 30);
        // the text sits in the middle of the sticker; the rest of the sticker stays see-through
        assertEquals((box[0] + box[2]) / 2f, sumX / (float) white, 4);
        assertEquals((box[1] + box[3]) / 2f, sumY / (float) white, 4);
        // At least 70 percent of the box's area must show the video unchanged.
        assertTrue(same > (box[2] - box[0]) * (box[3] - box[1]) * 0.7);
    }

    @Test
    public void imageStickerPinchedLargerIsBurnedInAtItsPlace() throws Exception {
        File video = video();
        File image = new File(dir, "green.png");
        // A 200x120 solid green PNG made with ffmpeg's lavfi colour source.
        TestSupport.run("ffmpeg", "-nostdin", "-y", "-f", "lavfi", "-i", "color=c=0x00ff00:s=200x120", "-frames:v", "1", image.getPath());
        TransActionAddActivity add = open(TransActionAddActivity.class, R.string.action_add_mark, video);
        // Granted before the add button is tapped, so the screen goes straight to its gallery
        // pick.
        shadowOf(add.getApplication()).grantPermissions(android.Manifest.permission.READ_MEDIA_AUDIO,
                android.Manifest.permission.READ_MEDIA_VIDEO, android.Manifest.permission.READ_MEDIA_IMAGES);
        add.findViewById(R.id.add).performClick();
        Intent pick = shadowOf(add).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(add).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
        MarkStickerView stickers = add.findViewById(R.id.stickerView);
        draw(add);
        StickerItem sticker = stickers.getStickers().get(0);
        float[] p = sticker.points();
        // width is the top edge's length, p2 minus p0.
        float cx = (p[0] + p[4]) / 2, cy = (p[1] + p[5]) / 2, width = p[2] - p[0];
        // moved to the middle of the preview first
        View preview = add.findViewById(R.id.textureView);
        drag(stickers, cx, cy, preview.getWidth() / 2f, preview.getHeight() / 2f);
        cx = preview.getWidth() / 2f;
        cy = preview.getHeight() / 2f;
        // two fingers on the sticker move apart to twice their distance: the sticker doubles
        touch(stickers, MotionEvent.ACTION_DOWN, cx - 20, cy);
        // The second finger goes down as pointer index 1, 40 px from the first.
        touch(stickers, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), cx - 20, cy, cx + 20, cy);
        // The fingers end 80 px apart, twice the 40 they started at.
        touch(stickers, MotionEvent.ACTION_MOVE, cx - 40, cy, cx + 40, cy);
        touch(stickers, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), cx - 40, cy, cx + 40, cy);
        touch(stickers, MotionEvent.ACTION_UP, cx - 40, cy);
        draw(add);
        // The sticker's top edge must be twice as long, within 1 px.
        assertEquals(2 * width, sticker.points()[2] - sticker.points()[0], 1);
        int[] box = videoBox(add, sticker);

        byte[] in = frame(video), out = frame(export(add));
        unchangedOutside(in, out, box);
        // Inset 3 px from each edge, every pixel must be bright green with little red.
        for (int y = box[1] + 3; y < box[3] - 3; y++)
            for (int x = box[0] + 3; x < box[2] - 3; x++)
                assertTrue("not green at " + x + "," + y, px(out, x, y, 1) > 200 && px(out, x, y, 0) < 60);
    }

    @Test
    public void stickerPartlyOffTheLeftEdgeBurnsInNoBorder() throws Exception {
        File video = video();
        TransActionAddActivity add = open(TransActionAddActivity.class, R.string.action_add_mark, video);
        MarkStickerView stickers = add.findViewById(R.id.stickerView);
        add.findViewById(R.id.addText).performClick();
        draw(add);
        // Sets the text's size and content directly, without the dialog.
        stickers.updateTextSticker(30f, "HIH");
        StickerItem sticker = stickers.getStickers().get(0);
        float[] p = sticker.points();
        float cx = (p[0] + p[4]) / 2, cy = (p[1] + p[5]) / 2;
        // dragged so its left 20 px lie beyond the preview's left edge
        drag(stickers, cx, cy, cx - Math.min(p[0], p[6]) - 20, cy);
        draw(add);
        int[] box = videoBox(add, sticker);
        // The visible part starts at the frame's left edge, so that is where the compared area
        // begins.
        box[0] = 0;
        // only the sticker's visible part is burned in: no line of the border drawn around it
        unchangedOutside(frame(video), frame(export(add)), box);
    }

    @Test
    public void removedBoxLeavesNoSquare() throws Exception {
        File video = video();
        TransActionMarkActivity mark = open(TransActionMarkActivity.class, R.string.action_remove_mark, video);
        // Same view to video scale as videoBox.
        float s = W * 1f / mark.findViewById(R.id.textureView).getWidth();
        View box = mark.findViewById(R.id.scanLayout);
        // the box is narrowed to the square's width and a margin, then moved just left of and above
        // the square; its height reaches past the video's bottom edge
        drag(mark.findViewById(R.id.scanImageView), 0, 0, Math.round((SS + 22) / s) - box.getLayoutParams().width, 80);
        int left = Math.round((SX - 10) / s), top = Math.round((SY - 10) / s);
        // Moves the box by left,top from where it starts, leaving it 10 video px left of and above
        // the square.
        drag(box, 0, 0, left, top);
        // a user's finger reaches it: the box, placed over the square, lies inside the preview
        assertTrue(left + box.getLayoutParams().width <= ((View) box.getParent()).getWidth());
        byte[] in = frame(video), out = frame(export(mark));
        // The box ends at SX - 10 + 72 = SX + SS + 12 on the right and reaches the frame's bottom,
        // H.
        int[] area = {Math.round(left * s), Math.round(top * s), SX + SS + 12, H};
        unchangedOutside(in, out, area);
        // Where the square was, red may exceed green by less than 40, so no red remains.
        for (int y = SY; y < SY + SS; y++)
            for (int x = SX; x < SX + SS; x++)
                assertTrue("red left at " + x + "," + y, px(out, x, y, 0) - px(out, x, y, 1) < 40);
    }

    @Test
    public void portraitPreviewFitsItsBox() throws Exception {
        File video = TestSupport.video(dir, "portrait.mp4", 1, "360x640", null);
        // The checks are open's own asserts: the 360x640 frame must fit each screen's preview box.
        open(TransActionAddActivity.class, R.string.action_add_mark, video);
        open(TransActionMarkActivity.class, R.string.action_remove_mark, video);
    }

    @Test
    public void failedExportHidesProgressAndShowsTip() throws Exception {
        for (Class<? extends Activity> screen : Arrays.asList(TransActionAddActivity.class, TransActionMarkActivity.class)) {
            // Made anew in each round, because the previous round deleted it.
            File video = TestSupport.video(dir, "gone.mp4", 1, W + "x" + H, null);
            Activity activity = open(screen, screen == TransActionAddActivity.class ? R.string.action_add_mark
                    : R.string.action_remove_mark, video);
            // The add screen needs a sticker, or export stops with a tip before ffmpeg runs.
            if (activity instanceof TransActionAddActivity) {
                activity.findViewById(R.id.addText).performClick();
                draw(activity);
                ((MarkStickerView) activity.findViewById(R.id.stickerView)).updateTextSticker(30f, "HIH");
            }
            // the video is deleted from the gallery before the export, so ffmpeg fails
            assertTrue(video.delete());
            activity.findViewById(R.id.export).performClick();
            View progress = activity.findViewById(R.id.proLi);
            TestSupport.waitFor(() -> progress.getVisibility() == View.VISIBLE, 5000);
            // The progress view must first appear, then hide within 20000 ms once ffmpeg fails.
            TestSupport.waitFor(() -> progress.getVisibility() == View.GONE, 20000);
            assertEquals(activity.getString(R.string.process_fail_tip), ShadowToast.getTextOfLatestToast());
            // The completion view stays hidden after a failed export.
            assertEquals(View.GONE, activity.findViewById(R.id.comLi).getVisibility());
        }
    }

    @Test
    public void unreadableVideoEndsScreenWithTip() throws Exception {
        dir.mkdirs();
        File broken = new File(dir, "broken.mp4");
        Files.write(broken.toPath(), "not a video".getBytes());
        for (Class<? extends Activity> screen : Arrays.asList(TransActionAddActivity.class, TransActionMarkActivity.class)) {
            // Cleared each round so the latest toast comes from this screen alone.
            ShadowToast.reset();
            // Built directly with the file path in the url extra, skipping the main screen.
            Activity activity = Robolectric.buildActivity(screen, new Intent().putExtra("url", broken.getPath())).setup().get();
            // The screen ends during setup when it cannot read the clip.
            assertTrue(activity.isFinishing());
            assertEquals(activity.getString(R.string.process_fail_tip), ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void exportWithNothingToBurnShowsTipAndWritesNothing() throws Exception {
        TransActionAddActivity add = open(TransActionAddActivity.class, R.string.action_add_mark, video());
        File dcim = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        add.findViewById(R.id.export).performClick();
        assertEquals(add.getString(R.string.m_laser_create_no_tip), ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        add.findViewById(R.id.addText).performClick();
        draw(add);
        add.findViewById(R.id.export).performClick();
        // A text sticker just added and left unedited still counts as nothing to burn in.
        assertEquals(add.getString(R.string.m_laser_create_no_tip), ShadowToast.getTextOfLatestToast());
        TestSupport.waitFor(() -> true, 0);
        assertEquals(View.GONE, add.findViewById(R.id.proLi).getVisibility());
        // No exported file may be written into DCIM.
        assertTrue(!dcim.exists() || dcim.list().length == 0);
    }
}
