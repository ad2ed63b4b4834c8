/*
 * Drives the subtitle editor TransPlayActivity under Robolectric with a paused looper. Each test
 * builds a short video with TestSupport, opens the editor with three cues, and taps its views and
 * dialogs as a user would. It then checks the preview caption, the .srt text written, the burned
 * video's frames and the screens started. The helpers here build cues, open the editor and give it
 * a SurfaceTexture, step the looper, tap picker rows, move sliders, and compare frames grabbed by
 * ffmpeg. The last test reads .srt files through MyVideoListActivity.parseSrt.
 */
package com.galravia.videoediter;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.os.Environment;
import android.os.Looper;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.skydoves.colorpickerview.ColorPickerView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The subtitle editor, its .srt export, the burn into a video and My videos. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class EditorTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    static TextSrtAn cue(long start, long end, String msg) {
        TextSrtAn cue = new TextSrtAn();
        cue.startTime = start;
        cue.endTime = end;
        cue.msg = msg;
        return cue;
    }

    static ArrayList<TextSrtAn> cues(String... texts) {
        // Needs at least three texts; fewer throw ArrayIndexOutOfBoundsException. The cues run
        // 0–1.5 s, 2–3.5 s and 4–5.5 s with half-second gaps, and the play and frame times used in
        // the tests fall inside or between them.
        return new ArrayList<>(Arrays.asList(cue(0, 1500, texts[0]), cue(2000, 3500, texts[1]), cue(4000, 5500, texts[2])));
    }

    /** Opens the editor; the TextureView's surface comes from the compositor, which the host stands in for. */
    static TransPlayActivity open(Intent intent) {
        TransPlayActivity editor = Robolectric.buildActivity(TransPlayActivity.class, intent).setup().get();
        // Fired by hand with a 320x120 size. The idle that follows runs whatever the editor posts
        // in response.
        editor.textureView.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(false), 320, 120);
        shadowOf(Looper.getMainLooper()).idle();
        return editor;
    }

    TransPlayActivity openEditor(ArrayList<TextSrtAn> cues) throws Exception {
        // A six-second 320x240 clip in the temporary folder, long enough to cover all three cues.
        File video = TestSupport.video(tmp.getRoot(), "six.mp4", 6, "320x240", null);
        return open(new Intent().putExtra("url", video.getPath()).putExtra("data", cues));
    }

    /** Taps play, lets the time pass, taps pause. */
    static void play(TransPlayActivity editor, long ms) {
        editor.playIv.performClick();
        // The caption checks after this rely on the editor's position following the looper clock:
        // 2500 ms falls in the second cue (2000–3500 ms), so "two" shows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        editor.playIv.performClick();
    }

    static Dialog latestDialog() {
        // Idles first, so a dialog shown from a posted message exists before it is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    static void tapRow(Dialog dialog, int recyclerId, int position) {
        RecyclerView wheel = dialog.findViewById(recyclerId);
        // Scrolls first because findViewHolderForAdapterPosition returns null for rows that are
        // not laid out, such as row 8 of a wheel.
        wheel.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        wheel.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    static String read(String path) throws Exception {
        return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void editorShowsEditsDeletesAndExportsCues() throws Exception {
        TransPlayActivity editor = openEditor(cues("one", "two", "three"));
        // Before playing, position 0 lies inside the first cue, so its text is already shown.
        assertEquals("one", editor.subStrokeTv.getText().toString());

        play(editor, 2500);
        assertEquals("two", editor.subTv.getText().toString());
        assertEquals(View.VISIBLE, editor.subStrokeTv.getVisibility());

        editor.subTv.performClick();
        Dialog edit = latestDialog();
        // The start picker confirmed untouched keeps the start time.
        edit.findViewById(R.id.startTv).performClick();
        latestDialog().findViewById(R.id.okTv).performClick();
        // End time: 00:04 on the seconds wheel (rows from 00:02) and 800 ms.
        edit.findViewById(R.id.endTv).performClick();
        Dialog picker = latestDialog();
        tapRow(picker, R.id.recyclerView, 2);
        tapRow(picker, R.id.recyclerView2, 8);
        picker.findViewById(R.id.okTv).performClick();
        ((EditText) edit.findViewById(R.id.editTv)).setText("second");
        edit.findViewById(R.id.saveTv).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The preview picks up the saved text at once, without any further play.
        assertEquals("second", editor.subStrokeTv.getText().toString());

        play(editor, 3100);
        assertEquals("three", editor.subStrokeTv.getText().toString());
        editor.findViewById(R.id.delLi).performClick();
        // After deleting the cue under the playhead, the add button shows and the caption is
        // hidden.
        assertEquals(View.VISIBLE, editor.findViewById(R.id.addLi).getVisibility());
        assertEquals(View.GONE, editor.subStrokeTv.getVisibility());

        editor.findViewById(R.id.export).performClick();
        AlertDialog export = (AlertDialog) latestDialog();
        // The neutral button writes the .srt into Downloads, and pathTv then shows the file's
        // path.
        export.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        String path = editor.pathTv.getText().toString();
        assertTrue(path.startsWith(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath()));
        // Cue two now ends at 00:00:04,800 from the pickers. Cue three was deleted, so only two
        // blocks are written, joined by a blank line, with none at the end.
        assertEquals("1\n00:00:00,000 --> 00:00:01,500\none\n\n2\n00:00:02,000 --> 00:00:04,800\nsecond", read(path));
    }

    @Test
    public void burnedSrtFollowsTranslationOrderAndHiding() throws Exception {
        ArrayList<TextSrtAn> cues = cues("one", "two", "three");
        // 3723004 ms is 1 h 2 min 3 s 4 ms. It checks the hours field and the padded milliseconds
        // as 01:02:03,004.
        cues.get(2).endTime = 3723004;
        TransPlayActivity editor = openEditor(cues);
        editor.findViewById(R.id.transLi).performClick();
        Dialog dialog = latestDialog();
        dialog.findViewById(R.id.turnIv).performClick();
        dialog.findViewById(R.id.lanSelectTv).performClick();
        Intent select = shadowOf(editor).getNextStartedActivityForResult().intent;
        assertEquals(TranslateLanSelectActivity.class.getName(), select.getComponent().getClassName());
        // -1 is Activity.RESULT_OK. The returned cues hold the translated texts at the same times
        // as the first three cues.
        shadowOf(editor).receiveResult(select, -1, new Intent().putExtra("data", cues("uno", "dos", "tres")));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("one\nuno", editor.subStrokeTv.getText().toString());
        // buildTranslatedSrt returns the path of the file it writes. The third block keeps the
        // original's end of 01:02:03,004, not the 5.5 s of the translated cue, so times come from
        // subs.
        assertEquals("1\n00:00:00,000 --> 00:00:01,500\none\nuno\n\n2\n00:00:02,000 --> 00:00:03,500\ntwo\ndos\n\n"
                + "3\n00:00:04,000 --> 01:02:03,004\nthree\ntres", read(editor.buildTranslatedSrt(editor.subs)));

        // Translation on top, then the original hidden.
        dialog.findViewById(R.id.poiTopTv).performClick();
        // poiTopTv moves the translation above the original, in both the preview and the file.
        assertEquals("uno\none", editor.subStrokeTv.getText().toString());
        assertTrue(read(editor.buildTranslatedSrt(editor.subs)).startsWith("1\n00:00:00,000 --> 00:00:01,500\nuno\none\n\n2\n"));
        dialog.findViewById(R.id.turnOriIv).performClick();
        // turnOriIv hides the original, leaving the translation alone.
        assertEquals("uno", editor.subStrokeTv.getText().toString());
        assertTrue(read(editor.buildTranslatedSrt(editor.subs)).startsWith("1\n00:00:00,000 --> 00:00:01,500\nuno\n\n2\n"));

        // Translation off: the original shows and is burned, with no blank line before it.
        dialog.findViewById(R.id.turnIv).performClick();
        assertEquals("one", editor.subStrokeTv.getText().toString());
        assertTrue(read(editor.buildTranslatedSrt(editor.subs)).startsWith("1\n00:00:00,000 --> 00:00:01,500\none\n\n2\n"));

        // Edited now, the shown original changes and the hidden translation stays.
        editor.subTv.performClick();
        Dialog edit = latestDialog();
        ((EditText) edit.findViewById(R.id.editTv)).setText("first");
        edit.findViewById(R.id.saveTv).performClick();
        // The edit changes subs only, and translatedSubs keeps its own text for cue one.
        assertEquals("first", editor.subs.get(0).msg);
        assertEquals("uno", editor.translatedSubs.get(0).msg);
    }

    /** The sliders of a bottom sheet, moved by the user's finger to the given values. */
    static void slide(Dialog sheet, int... values) {
        // Expects the sheet's content to hold one layout whose direct children include the
        // SeekBars. Values are used in the order the bars appear, so pass one per bar.
        ViewGroup content = (ViewGroup) sheet.findViewById(android.R.id.content);
        content = (ViewGroup) content.getChildAt(0);
        for (int i = 0, v = 0; i < content.getChildCount(); i++) {
            if (content.getChildAt(i) instanceof SeekBar) {
                SeekBar bar = (SeekBar) content.getChildAt(i);
                bar.setProgress(values[v]);
                // setProgress alone reaches the listener with fromUser false. This second call,
                // with true, is the one a finger makes.
                shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, values[v++], true);
            }
        }
    }

    @Test
    public void editorStylesPlacesAndSizesCaptionsAsBurned() throws Exception {
        TransPlayActivity editor = openEditor(cues("one", "two", "three"));
        editor.findViewById(R.id.styleLi).performClick();
        Dialog style = latestDialog();
        style.findViewById(R.id.fontValueColorTv).performClick();
        // The colour picker is an AndroidX AlertDialog, not the platform one the export uses.
        androidx.appcompat.app.AlertDialog picker = (androidx.appcompat.app.AlertDialog) latestDialog();
        ColorPickerView colors = picker.findViewById(com.skydoves.colorpickerview.R.id.colorPickerView);
        // What a touch on the palette does: the pure colour, then the listener.
        colors.setPureColor(Color.RED);
        colors.fireColorListener(Color.RED, true);
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Color.RED, editor.subStrokeTv.getCurrentTextColor());
        // libass colours are BBGGRR.
        assertEquals("&H0000FF", editor.primaryColor);
        style.findViewById(R.id.checkIta).performClick();
        // Italic shows in the preview text as a trailing space: "one" becomes "one ".
        assertEquals("one ", editor.subStrokeTv.getText().toString());

        // Right of centre by a quarter of the width, half way up: the same share of libass's
        // 384x288 script as of the preview.
        editor.findViewById(R.id.positionLi).performClick();
        slide(latestDialog(), 75, 50);
        FrameLayout.LayoutParams place = (FrameLayout.LayoutParams) editor.subStrokeTv.getLayoutParams();
        assertEquals(editor.halfWidth / 4, place.leftMargin);
        assertEquals(editor.bottomSpace / 2, place.bottomMargin);
        assertEquals("192", editor.marginL);
        assertEquals("144", editor.marginV);

        editor.findViewById(R.id.sizeLi).performClick();
        // The size bar is offset by 5, so progress 23 means 28. The check divides the pixel size
        // by scaledDensity to get back 28sp.
        slide(latestDialog(), 28 - 5);
        assertEquals(28f, editor.subStrokeTv.getTextSize() / editor.getResources().getDisplayMetrics().scaledDensity, 0.01);
        assertEquals("28", editor.fontSize);
    }

    /** Grey pixels of the frame at the given time, scaled to 320x240. */
    static byte[] frame(File video, double seconds) throws Exception {
        // Seeking before -i seeks the input. One frame as 8-bit grey at 320x240 gives 76800 bytes
        // on stdout, and stderr is discarded.
        Process p = new ProcessBuilder("ffmpeg", "-nostdin", "-v", "error", "-ss", String.valueOf(seconds), "-i",
                video.getPath(), "-frames:v", "1", "-s", "320x240", "-f", "rawvideo", "-pix_fmt", "gray", "-")
                .redirectError(ProcessBuilder.Redirect.DISCARD).start();
        byte[] out = p.getInputStream().readAllBytes();
        // All of the output is read before waitFor, so a full pipe cannot stall ffmpeg.
        p.waitFor();
        return out;
    }

    /** Pixels of the lower third that differ clearly between the two videos at that time. */
    static int captionPixels(File burned, File source, double seconds) throws Exception {
        byte[] a = frame(burned, seconds), b = frame(source, seconds);
        int count = 0;
        // Starts at row 160 of 240, byte 320*160 = 51200, which is the bottom third. Only a grey
        // difference above 60 counts.
        for (int i = 320 * 160; i < a.length; i++) {
            if (Math.abs((a[i] & 0xff) - (b[i] & 0xff)) > 60) count++;
        }
        return count;
    }

    /** Picks a colour in the picker that a swatch of the style sheet opens. */
    static void pickColour(Dialog style, int swatch, int color) {
        style.findViewById(swatch).performClick();
        androidx.appcompat.app.AlertDialog picker = (androidx.appcompat.app.AlertDialog) latestDialog();
        ColorPickerView colors = picker.findViewById(com.skydoves.colorpickerview.R.id.colorPickerView);
        colors.setPureColor(color);
        colors.fireColorListener(color, true);
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void burnSavesRecordThatMyVideosReopensAndDeletes() throws Exception {
        File video = TestSupport.video(tmp.newFolder("my videos"), "six clip.mp4", 6, "320x240", null);
        TransPlayActivity editor = open(new Intent().putExtra("url", video.getPath()).putExtra("data", cues("one", "two", "three")));
        // Taken from the editor, since this is the path the reopened editor must report.
        File source = new File(editor.videoUrl);
        // A path with spaces, and a background box with a shadow.
        editor.findViewById(R.id.styleLi).performClick();
        Dialog style = latestDialog();
        pickColour(style, R.id.valueColorTv, Color.BLACK);
        pickColour(style, R.id.shadowColorTv, Color.GREEN);
        // Dismissed so that the export dialog becomes the latest dialog.
        style.dismiss();
        editor.findViewById(R.id.export).performClick();
        ((AlertDialog) latestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Polls for up to 120000 ms, two minutes, until the done layout shows.
        TestSupport.waitFor(() -> editor.findViewById(R.id.comLi).getVisibility() == View.VISIBLE, 120000);

        // Unpaid with the watermark kept: the logo pass made the video.
        File burned = new File(editor.pathTv.getText().toString());
        assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), burned.getParentFile());
        assertTrue(burned.getName().endsWith("_logo.mp4"));
        // At 2.7 s the second cue (2000–3500 ms) is burned in, so over 400 lower-third pixels
        // differ. At 3.8 s, in the gap before cue three at 4000 ms, fewer than 5 differ.
        assertTrue(captionPixels(burned, source, 2.7) > 400);
        assertTrue(captionPixels(burned, source, 3.8) < 5);

        // okTv starts MyVideoListActivity, which lists the record the burn saved.
        editor.findViewById(R.id.okTv).performClick();
        Intent next = shadowOf(editor).getNextStartedActivity();
        MyVideoListActivity list = Robolectric.buildActivity(MyVideoListActivity.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView rows = list.findViewById(R.id.recyclerView);
        assertEquals(1, rows.getAdapter().getItemCount());
        // The cover opens the editor again, and the intent it starts is handed to open.
        rows.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.imageIV).performClick();
        TransPlayActivity reopened = open(shadowOf(list).getNextStartedActivity());
        // The reopened editor gets the source video, not the burned one, and the same three cues
        // with their times.
        assertEquals(source.getPath(), reopened.videoUrl);
        List<TextSrtAn> back = reopened.subs;
        assertEquals(3, back.size());
        for (int i = 0; i < 3; i++) {
            assertEquals(editor.subs.get(i).msg, back.get(i).msg);
            assertEquals(editor.subs.get(i).startTime, back.get(i).startTime);
            assertEquals(editor.subs.get(i).endTime, back.get(i).endTime);
        }

        // Opened again from the settings tab: delete asks, then removes the record.
        MoneyMainActivity main = StartTest.startMain();
        // Tab index 2 holds myLi, which starts the same list screen.
        StartTest.tapTab(main, 2);
        StartTest.shown(main).requireView().findViewById(R.id.myLi).performClick();
        list = Robolectric.buildActivity(MyVideoListActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        rows = list.findViewById(R.id.recyclerView);
        rows.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.delTv).performClick();
        AlertDialog confirm = (AlertDialog) latestDialog();
        assertEquals(list.getString(R.string.del_dialog_tip), shadowOf(confirm).getMessage().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, rows.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, list.findViewById(R.id.emptyTv).getVisibility());
        // The record store under the cache folder "com" must now be empty.
        assertFalse(new File(list.getCacheDir(), "com").list().length > 0);
    }

    @Test
    public void failedBurnHidesProgressAndTellsUser() throws Exception {
        TransPlayActivity editor = openEditor(cues("one", "two", "three"));
        File dcim = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        // No logo for the second pass: it fails, and the first-pass video goes too.
        new File(editor.logoPath).delete();
        editor.findViewById(R.id.export).performClick();
        ((AlertDialog) latestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The progress layout shows at once, before the burn has finished.
        assertEquals(View.VISIBLE, editor.progressLayout.getVisibility());
        TestSupport.waitFor(() -> editor.progressLayout.getVisibility() == View.GONE, 60000);
        assertEquals(editor.getString(R.string.process_fail_tip), ShadowToast.getTextOfLatestToast());
        // Any file left in DCIM must be a finished _logo.mp4 video.
        for (String name : dcim.list()) {
            assertTrue(name.endsWith("_logo.mp4"));
        }

        // No source video: the burn itself fails.
        new File(editor.videoUrl).delete();
        editor.findViewById(R.id.export).performClick();
        ((AlertDialog) latestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, editor.progressLayout.getVisibility());
        TestSupport.waitFor(() -> editor.progressLayout.getVisibility() == View.GONE, 60000);
        // One toast for each failed burn, two in all.
        assertEquals(2, ShadowToast.shownToastCount());
        // The done layout stays hidden when the burn fails.
        assertEquals(View.GONE, editor.comLayout.getVisibility());
    }

    @Test
    public void savedSrtReadsShortTimesAndWindowsLineEnds() throws Exception {
        File srt = tmp.newFile("seconds.srt");
        // A short time counts as seconds and milliseconds, so 5,250 is 5250 ms and a bare 9 is
        // 9000 ms. Long and short forms can be mixed in one line.
        Files.writeString(srt.toPath(), "1\n5,250 --> 7,500\nhello\n\n2\n00:00:08,000 --> 9\nbye");
        MyVideoListActivity list = Robolectric.buildActivity(MyVideoListActivity.class).setup().get();
        List<TextSrtAn> cues = list.parseSrt(srt.getPath());
        assertEquals(5250, cues.get(0).startTime);
        assertEquals(7500, cues.get(0).endTime);
        assertEquals(9000, cues.get(1).endTime);
        assertEquals("bye", cues.get(1).msg);
        // CRLF line ends, with a trailing one, still give two cues, and the last text comes back
        // as "bye".
        Files.writeString(srt.toPath(), "1\r\n00:00:01,000 --> 00:00:02,000\r\nhi\r\n\r\n2\r\n00:00:03,000 --> 00:00:04,000\r\nbye\r\n");
        cues = list.parseSrt(srt.getPath());
        assertEquals(2, cues.size());
        assertEquals("bye", cues.get(1).msg);
    }
}
