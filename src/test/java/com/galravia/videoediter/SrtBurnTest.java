/*
 * Drives the subtitle-burn flow end to end under Robolectric with a paused main looper. The home
 * tab's first entry opens a video picker, and the picked video's path goes to TransPlaySubActivity
 * in the "url" extra. That screen's open button then asks for a subtitle file. The single test
 * answers with a .txt file, then a one-cue .srt file, then the same .srt after deleting the video,
 * and after each checks the toast, the progress and completion panels, and the files in DCIM and
 * in the cache's "com" folder.
 */
package com.galravia.videoediter;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Burning a picked .srt file into a video picked on the home tab. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class SrtBurnTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void homeEntryBurnsPickedSrtAndRejectsOtherFiles() throws Exception {
        File video = TestSupport.video(tmp.getRoot(), "six.mp4", 6, "320x240", null);
        MoneyMainActivity main = StartTest.startMain();
        // The home fragment's root holds the entries in its first child, and entry 0 must start an
        // ACTION_PICK request.
        ViewGroup entries = (ViewGroup) ((ViewGroup) StartTest.shown(main).requireView()).getChildAt(0);
        entries.getChildAt(0).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        // Answering the picker with a file URI must make the main screen start the next screen
        // with the plain file path, not the URI, in "url".
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(video)));
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(video.getPath(), started.getStringExtra("url"));
        TransPlaySubActivity screen = Robolectric.buildActivity(TransPlaySubActivity.class, started).setup().get();
        File dcim = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        // File.list returns null for a folder that does not exist, so the checks below tell "no
        // record yet" (null) apart from "one record" (length 1).
        File records = new File(screen.getCacheDir(), "com");

        File txt = tmp.newFile("cues.txt");
        // The .txt answer must be refused: a tip toast, no progress panel, nothing in DCIM and no
        // records folder.
        screen.findViewById(R.id.openTv).performClick();
        Intent chooser = shadowOf(screen).getNextStartedActivityForResult().intent;
        shadowOf(screen).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(txt)));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(screen.getString(R.string.rec_play_open_tip_ac), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, screen.findViewById(R.id.proLi).getVisibility());
        assertEquals(0, dcim.list().length);
        assertNull(records.list());

        File srt = tmp.newFile("cues.srt");
        // One cue showing "hello" from second 1 to second 3.
        Files.writeString(srt.toPath(), "1\n00:00:01,000 --> 00:00:03,000\nhello\n");
        screen.findViewById(R.id.openTv).performClick();
        chooser = shadowOf(screen).getNextStartedActivityForResult().intent;
        shadowOf(screen).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(srt)));
        // The burn runs off the main thread, and the completion panel turning visible, within two
        // minutes, marks its end.
        TestSupport.waitFor(() -> screen.findViewById(R.id.comLi).getVisibility() == View.VISIBLE, 120000);
        File burned = new File(screen.pathTextView.getText().toString());
        assertEquals(dcim, burned.getParentFile());
        assertTrue(burned.length() > 0);
        assertEquals(1, records.list().length);

        // The video is gone: the burn fails, the panel goes and the user is told.
        video.delete();
        TransPlaySubActivity again = Robolectric.buildActivity(TransPlaySubActivity.class, started).setup().get();
        again.findViewById(R.id.openTv).performClick();
        chooser = shadowOf(again).getNextStartedActivityForResult().intent;
        shadowOf(again).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(srt)));
        // Checked before waiting: the progress panel shows at once and must hide again once the
        // burn fails.
        assertEquals(View.VISIBLE, again.findViewById(R.id.proLi).getVisibility());
        TestSupport.waitFor(() -> again.findViewById(R.id.proLi).getVisibility() == View.GONE, 60000);
        assertEquals(again.getString(R.string.process_fail_tip), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, again.findViewById(R.id.comLi).getVisibility());
        // Still one record, so the failed burn added none.
        assertEquals(1, records.list().length);
    }
}
