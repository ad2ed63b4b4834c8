package com.galravia.videoediter;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Tools tab: text from video (TransExtraTranslateLanActivity -> TransActionExtraActivity, tesseract behind ML Kit). */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TextFromVideoTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    static StubServer server;

    /** The main screen downloads its config: the hosts setting sends it to the stand-in server. */
    @BeforeClass
    public static void startServer() throws Exception {
        server = StubServer.start(0, new File("target/media"));
        System.setProperty("videoediter.hosts", server.base);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
        System.clearProperty("videoediter.hosts");
    }

    /** A white video of the given length with black text drawn by each "text@start-end" (seconds). */
    File video(String name, String seconds, String... texts) throws Exception {
        File out = new File(tmp.getRoot(), name);
        List<String> filters = new ArrayList<>(Arrays.asList("format=yuv420p"));
        for (String t : texts) {
            String[] p = t.split("[@-]");
            filters.add("drawtext=fontfile=/usr/share/fonts/truetype/noto/NotoSans-Bold.ttf:fontsize=60:fontcolor=black"
                    + ":line_spacing=10:x=(w-tw)/2:y=(h-th)/2:text='" + p[0] + "':enable='between(t," + p[1] + "," + p[2] + ")'");
        }
        TestSupport.run("ffmpeg", "-nostdin", "-y", "-f", "lavfi", "-i", "color=c=white:s=640x360:r=10:d=" + seconds,
                "-vf", String.join(",", filters), "-c:v", "libx264", out.getPath());
        TestSupport.seed(out);
        return out;
    }

    /** Tools tab -> "Text from video" -> the picked video -> English -> recognition until the progress panel goes. */
    static TransActionExtraActivity recognise(File video) throws Exception {
        MoneyMainActivity main = StartTest.startMain();
        StartTest.tapTab(main, 1);
        ViewGroup list = (ViewGroup) ((ViewGroup) StartTest.shown(main).getView()).getChildAt(0);
        Button entry = null;
        for (int i = 0; i < list.getChildCount(); i++) {
            Button b = (Button) list.getChildAt(i);
            if (b.getText().toString().equals(main.getString(R.string.action_extra_text))) entry = b;
        }
        entry.performClick();
        ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(video)));
        shadowOf(Looper.getMainLooper()).idle();

        TransExtraTranslateLanActivity languages = Robolectric.buildActivity(TransExtraTranslateLanActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView rows = languages.findViewById(R.id.recyclerView);
        rows.findViewHolderForAdapterPosition(0).itemView.performClick(); // English (en)
        assertTrue(languages.isFinishing());

        TransActionExtraActivity extra = Robolectric.buildActivity(TransActionExtraActivity.class,
                shadowOf(languages).getNextStartedActivity()).setup().get();
        TestSupport.waitFor(() -> extra.findViewById(R.id.proLi).getVisibility() == View.GONE, 120_000);
        return extra;
    }

    /** Export: the path shown and the file's text. */
    static String export(TransActionExtraActivity extra) throws Exception {
        extra.findViewById(R.id.export).performClick();
        assertEquals(View.VISIBLE, extra.findViewById(R.id.comLi).getVisibility());
        String path = extra.pathText.getText().toString();
        assertTrue(path, path.startsWith(new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOWNLOADS), "VIDEO_").getPath()) && path.endsWith(".text"));
        return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void textOfEachSecondIsExportedInOrder() throws Exception {
        TransActionExtraActivity extra = recognise(video("words.mp4", "3", "HELLO@0-1.5", "WORLD 42@1.5-3"));
        assertEquals("100%", ((TextView) extra.findViewById(R.id.recProgress)).getText().toString());
        String text = export(extra);
        assertTrue(text, text.matches("(HELLO\n)+(WORLD 42\n)+"));
    }

    /** One line per frame with text: a block's lines joined by spaces, frames without text add nothing. */
    @Test
    public void framesWithoutTextAddNoLineAndBlockLinesJoin() throws Exception {
        assertEquals("HELLO WORLD\n", export(recognise(video("two.mp4", "3", "HELLO\nWORLD@0-0.5"))));
        // Under a second: the progress divides by the whole seconds, 0 here.
        assertEquals("", export(recognise(video("blank.mp4", "0.5"))));
    }
}
