/*
 * Runs the subtitle jobs reached from the home tab against a server from TestSupport.hosts. A
 * video whose audio is three spoken sentences is built once with flite and ffmpeg, and every test
 * seeds app state from it. The helpers drive screens by tapping views found by their text,
 * answering the video picker and confirming dialogs. Results are read from the intent a screen
 * starts next, whose "data" extra holds the cue list, or from its activity result, and failures
 * from the failure-tip toast. Speech runs through the language screen, optionally the translation
 * screen, and then TransPlayActivity; offline voices run through TransVoiceDownLoadActivity.
 */
package com.galravia.videoediter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The home tab's subtitle jobs (speech, speech + translation, offline voices), translating the
 * editor's subtitles, and the config download, against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class SubtitleJobsTest {
    /**
     * Absolute, so the paths handed to the external tools and compared with the "url" extras are
     * full paths.
     */
    static final File DIR = new File("target/subtitle-jobs").getAbsoluteFile();
    /**
     * The spoken text; the tests count recognised or translated keywords from these sentences.
     */
    static final String[] SENTENCES = {"The weather is nice today.", "I will go to the park with my friends.",
            "We like to play football in the afternoon."};
    static StubServer server;
    static File video;

    /** The stand-in server with a config file, and a video whose audio is the sentences spoken by flite, 1 s apart. */
    @BeforeClass
    public static void startServer() throws Exception {
        File media = new File(DIR, "media");
        media.mkdirs();
        // The config file the server hands out; configNameLandsOnTheApplication expects its name
        // on the application.
        Files.writeString(new File(media, "videoconfig2.cg").toPath(), "{\"name\":\"key-from-config\"}");
        server = TestSupport.hosts(media);
        // Input 0 is an endless test pattern at 10 frames per second, so the sentence recordings
        // added in the loop become inputs 1 to 3.
        List<String> cmd = new ArrayList<>(List.of("ffmpeg", "-nostdin", "-y", "-v", "error", "-f", "lavfi", "-i", "testsrc=size=320x240:rate=10"));
        StringBuilder filter = new StringBuilder();
        for (int i = 0; i < SENTENCES.length; i++) {
            File wav = new File(DIR, "s" + i + ".wav");
            TestSupport.run("flite", "-voice", "slt", "-t", SENTENCES[i], "-o", wav.getPath());
            cmd.addAll(List.of("-i", wav.getPath()));
            // Each sentence's audio gets one second of silence appended and a label a0, a1 or a2.
            filter.append('[').append(i + 1).append("]apad=pad_dur=1[a").append(i).append("];");
        }
        for (int i = 0; i < SENTENCES.length; i++) filter.append("[a").append(i).append(']');
        video = new File(DIR, "speech.mp4");
        // For three sentences the filter reads
        // "[1]apad=pad_dur=1[a0];[2]apad=pad_dur=1[a1];[3]apad=pad_dur=1[a2];[a0][a1][a2]concat=n=3:v=0:a=1[out]",
        // joining the padded clips into one track. Because the pattern input has no end, -shortest
        // ends the file where that track ends.
        cmd.addAll(List.of("-filter_complex", filter + "concat=n=" + SENTENCES.length + ":v=0:a=1[out]", "-map", "0:v",
                "-map", "[out]", "-shortest", "-pix_fmt", "yuv420p", "-c:v", "libx264", "-c:a", "aac", video.getPath()));
        TestSupport.run(cmd.toArray(new String[0]));
    }

    @AfterClass
    public static void stopServer() {
        TestSupport.stopHosts(server);
    }

    @Before
    public void seed() throws Exception {
        TestSupport.seed(video);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Depth-first search of the view tree for the first TextView whose text equals the given
     * string exactly; contentEquals compares characters whatever CharSequence type the text is.
     * Returns null when nothing matches.
     */
    static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    static void tap(Activity activity, String text) {
        // Idling first lets posted list updates put the target view in place, and idling after
        // runs whatever the click posted.
        idle();
        View view = find(activity.getWindow().getDecorView(), text);
        // The text is the failure message, so a missing label names itself.
        assertNotNull(text, view);
        view.performClick();
        idle();
    }

    /**
     * A dialog must be showing, since the latest dialog's positive button is clicked.
     */
    static void confirm() {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Taps the home tab's entry, answers the video picker with the video, and returns the screen's intent. */
    static Intent fromHome(int label) {
        MoneyMainActivity main = Robolectric.buildActivity(MoneyMainActivity.class).setup().get();
        tap(main, main.getString(label));
        ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(video)));
        idle();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(video.getPath(), next.getStringExtra("url"));
        // Drops any further started intents so that none of this flow's are left queued on the
        // main screen.
        shadowOf(main).clearNextStartedActivities();
        return next;
    }

    static Intent started(Activity activity, Class<?> screen) throws InterruptedException {
        // Polls for up to two minutes with peek, which leaves the intent queued, then takes it
        // with getNext and checks which screen it targets.
        TestSupport.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null, 120_000);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return next;
    }

    @SuppressWarnings("unchecked")
    static ArrayList<TextSrtAn> cues(Intent intent) {
        return (ArrayList<TextSrtAn>) intent.getSerializableExtra("data");
    }

    /** Runs the language screen of the home entry up to recognition in the given spoken language. */
    static TransNewLanActivity recognise(int type, String language) throws InterruptedException {
        // A type of 1 chooses the speech-plus-translation entry; any other value, such as the -1
        // the tests pass, chooses speech only.
        Intent intent = fromHome(type == 1 ? R.string.subtitle_add_trans : R.string.subtitle_add);
        assertEquals(TransNewLanActivity.class.getName(), intent.getComponent().getClassName());
        TransNewLanActivity lan = Robolectric.buildActivity(TransNewLanActivity.class, intent).setup().get();
        // Waits for the languages so that the list holds the label about to be tapped.
        TestSupport.waitFor(() -> MoneyApplication.getInstance().speechLanguages.size() > 0, 5000);
        tap(lan, language);
        return lan;
    }

    /** A speech screen opened straight on a file, spoken in English; the main screen loads the spoken languages. */
    static <T extends Activity> ActivityController<T> speech(Class<T> screen, File file) throws InterruptedException {
        MoneyMainActivity main = Robolectric.buildActivity(MoneyMainActivity.class).setup().get();
        TestSupport.waitFor(() -> MoneyApplication.getInstance().speechLanguages.size() > 0, 5000);
        shadowOf(main).clearNextStartedActivities();
        // Returned before setup, so each caller picks the lifecycle steps; the main screen built
        // above only triggers the language load, and its started intents are dropped.
        return Robolectric.buildActivity(screen, new Intent(MoneyApplication.getInstance(), screen)
                .putExtra("url", file.getPath()).putExtra("data", new SunLanguage("en-US", "English (United States)")));
    }

    static void failureTip() throws InterruptedException {
        // Waits up to a minute because the toast follows background work. The reset clears it so
        // that the next call waits for a fresh toast instead of matching this one.
        TestSupport.waitFor(() -> ShadowToast.getLatestToast() != null, 60_000);
        assertEquals(MoneyApplication.getInstance().getString(R.string.process_fail_tip), ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
    }

    static List<String> texts(Intent editor) {
        List<String> texts = new ArrayList<>();
        for (TextSrtAn cue : cues(editor)) texts.add(cue.msg);
        return texts;
    }

    @Test
    public void speechBecomesTimedCuesInTheEditor() throws Exception {
        TransNewLanActivity lan = recognise(-1, "English (United States)");
        confirm();
        Intent editor = started(lan, TransPlayActivity.class);
        assertEquals(video.getPath(), editor.getStringExtra("url"));
        assertEquals("en-US", ((SunLanguage) editor.getSerializableExtra("lan")).getCode());
        ArrayList<TextSrtAn> cues = cues(editor);
        // At least two cues, each starting later than the one before and ending after its own
        // start.
        assertTrue(cues.size() >= 2);
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < cues.size(); i++) {
            text.append(cues.get(i).msg).append(' ');
            if (i > 0) assertTrue(cues.get(i).startTime > cues.get(i - 1).startTime);
            assertTrue(cues.get(i).endTime > cues.get(i).startTime);
        }
        int heard = 0;
        for (String word : new String[]{"weather", "today", "park", "friends", "football", "afternoon"}) {
            if (text.toString().contains(word)) heard++;
        }
        // Four of the six keywords must show up, so two may be misheard; the joined text is the
        // failure message.
        assertTrue(text.toString(), heard >= 4);
    }

    /** Recognition that ends in an error shows the failure tip and leaves the language list usable. */
    @Test
    public void speechWithoutAModelEndsInTheFailureTip() throws Exception {
        TransNewLanActivity lan = recognise(-1, "Spanish (Spain)");
        confirm();
        failureTip();
        assertEquals(View.GONE, lan.proLayout.getVisibility());
        assertNull(shadowOf(lan).getNextStartedActivity());
        // The translation screen is opened straight from an intent with a Spanish source, and
        // picking English must fail the same way and hide its progress panel.
        TransNewTranslateLanActivity trans = Robolectric.buildActivity(TransNewTranslateLanActivity.class, new Intent()
                .putExtra("url", video.getPath()).putExtra("data", new SunLanguage("es-ES", "Spanish (Spain)"))).setup().get();
        tap(trans, "English");
        confirm();
        failureTip();
        assertEquals(View.GONE, trans.progressPanel.getVisibility());
        assertNull(shadowOf(trans).getNextStartedActivity());
    }

    /** A video cut short fails the audio extraction: the failure tip, and the overlay goes. */
    @Test
    public void aVideoCutShortEndsInTheFailureTip() throws Exception {
        File cut = new File(DIR, "cut.mp4");
        // Keeps only the first 4096 bytes of the video.
        Files.write(cut.toPath(), Arrays.copyOf(Files.readAllBytes(video.toPath()), 4096));
        TransNewLanActivity lan = speech(TransNewLanActivity.class, cut).setup().get();
        tap(lan, "English (United States)");
        confirm();
        failureTip();
        assertEquals(View.GONE, lan.proLayout.getVisibility());
        TransNewTranslateLanActivity trans = speech(TransNewTranslateLanActivity.class, cut).setup().get();
        tap(trans, "Spanish");
        confirm();
        failureTip();
        assertEquals(View.GONE, trans.progressPanel.getVisibility());
    }

    /** A screen left while its audio is extracted starts no recognizer when the extraction ends. */
    @Test
    public void leavingDuringTheExtractionStartsNoRecognizer() throws Exception {
        ActivityController<TransNewLanActivity> lan = speech(TransNewLanActivity.class, video).setup();
        tap(lan.get(), "English (United States)");
        confirm();
        // Destroyed right after confirming, while its extraction is still running.
        lan.pause().stop().destroy();
        ActivityController<TransNewTranslateLanActivity> trans = speech(TransNewTranslateLanActivity.class, video).setup();
        tap(trans.get(), "Spanish");
        confirm();
        trans.pause().stop().destroy();
        // each extraction's thread hands its result to the main looper as it ends
        TestSupport.waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().startsWith("ffmpeg-")), 60_000);
        // Runs the results handed to the main looper, so the checks below see the screens after
        // those results have arrived.
        idle();
        assertNull(lan.get().recognizer);
        assertNull(trans.get().speechRecognizer);
    }

    /** Text that repeats the entry before is cut only where it opens the entry, on both speech screens. */
    @Test
    public void repeatsAreCutOnlyAtTheStartOfAnEntry() throws Exception {
        List<String> expected = List.of("the park", "we walked to the park", "and played", "the ball is big", "we kicked the ball");
        TransNewLanActivity lan = speech(TransNewLanActivity.class, video).setup().get();
        // The entries go in directly, skipping recognition, and message 3 to the handler must then
        // end in the editor.
        lan.subtitles.addAll(entries());
        lan.handler.sendEmptyMessage(3);
        // "we walked to the park and played" opens with the entry before it, so it becomes "and
        // played". "we walked to the park" only ends with "the park", and "we kicked the ball"
        // does not open with "the ball is big", so both stay whole.
        assertEquals(expected, texts(started(lan, TransPlayActivity.class)));
        // English to English: the stand-in returns the lines as they are
        MoneyApplication.getInstance().sourceLanguageCode = "en-US";
        // Same source and target language, so the translation screen's cues must match the speech
        // screen's.
        MoneyApplication.getInstance().targetLanguageCode = "en";
        TransNewTranslateLanActivity trans = speech(TransNewTranslateLanActivity.class, video).setup().get();
        trans.subtitleEntries.addAll(entries());
        trans.messageHandler.sendEmptyMessage(3);
        assertEquals(expected, texts(started(trans, TransPlayActivity.class)));
    }

    /** Partial results of three utterances; entries of one utterance share parentTime. */
    static List<TextSrtAn> entries() {
        String[] msgs = {"the park", "we walked to the park", "we walked to the park and played", "the ball is big", "we kicked the ball"};
        long[] utterance = {1, 2, 2, 3, 3};
        List<TextSrtAn> entries = new ArrayList<>();
        for (int i = 0; i < msgs.length; i++) {
            TextSrtAn entry = new TextSrtAn();
            entry.msg = msgs[i];
            // Entry i runs from i seconds for 900 ms; for example, entry 2 runs from 2000 to 2900
            // ms.
            entry.startTime = i * 1000;
            entry.endTime = i * 1000 + 900;
            entry.parentTime = utterance[i];
            entries.add(entry);
        }
        return entries;
    }

    @Test
    public void speechTranslatedToSpanishOpensTheEditor() throws Exception {
        TransNewLanActivity lan = recognise(1, "English (United States)");
        // With type 1 the language screen goes on to the translation screen instead of the editor,
        // carrying the same video path.
        Intent intent = started(lan, TransNewTranslateLanActivity.class);
        assertEquals(video.getPath(), intent.getStringExtra("url"));
        TransNewTranslateLanActivity trans = Robolectric.buildActivity(TransNewTranslateLanActivity.class, intent).setup().get();
        tap(trans, "Spanish");
        confirm();
        Intent editor = started(trans, TransPlayActivity.class);
        assertEquals(video.getPath(), editor.getStringExtra("url"));
        ArrayList<TextSrtAn> cues = cues(editor);
        assertTrue(cues.size() >= 2);
        StringBuilder text = new StringBuilder();
        for (TextSrtAn cue : cues) text.append(cue.msg).append(' ');
        int spanish = 0;
        for (String word : new String[]{"tiempo", "hoy", "parque", "amigos", "fútbol", "tarde"}) {
            if (text.toString().contains(word)) spanish++;
        }
        // At least three of the six Spanish keywords must appear.
        assertTrue(text.toString(), spanish >= 3);
    }

    @Test
    public void editorSubtitlesComeBackTranslatedInOrder() throws Exception {
        ArrayList<TextSrtAn> subs = new ArrayList<>();
        String[] lines = {"Good morning.", "The house is big.", "I like the red car."};
        for (int i = 0; i < lines.length; i++) {
            TextSrtAn cue = new TextSrtAn();
            cue.msg = lines[i];
            // Cue i starts at i * 2000 ms and lasts 1500 ms; result 1 starting at 2000 shows the
            // translation kept the timing.
            cue.startTime = i * 2000;
            cue.endTime = i * 2000 + 1500;
            subs.add(cue);
        }
        // as TranslateDialog starts it from the editor
        Intent intent = new Intent(MoneyApplication.getInstance(), TranslateLanSelectActivity.class)
                .putExtra("lan", new SunLanguage("en-US", "English (United States)")).putExtra("data", subs);
        TranslateLanSelectActivity select = Robolectric.buildActivity(TranslateLanSelectActivity.class, intent).setup().get();
        tap(select, "French"); // the stand-in has no English-French pair and answers 400
        confirm();
        failureTip();
        assertEquals(View.GONE, select.progressLayout.getVisibility());
        // After the failure the screen hides its progress and stays open, so a second language can
        // be tried on the same screen.
        assertFalse(select.isFinishing());
        tap(select, "Spanish");
        confirm();
        // Success finishes the screen with RESULT_OK and the translated cues in the result's
        // "data" extra, in the order they were sent.
        TestSupport.waitFor(select::isFinishing, 60_000);
        assertEquals(Activity.RESULT_OK, shadowOf(select).getResultCode());
        ArrayList<TextSrtAn> result = cues(shadowOf(select).getResultIntent());
        assertEquals(3, result.size());
        assertTrue(result.get(0).msg, result.get(0).msg.contains("días"));
        assertTrue(result.get(1).msg, result.get(1).msg.contains("casa"));
        assertTrue(result.get(2).msg, result.get(2).msg.contains("coche"));
        assertEquals(2000, result.get(1).startTime);
    }

    @Test
    public void offlineVoiceDownloadsUnpacksAndOpensTheEditor() throws Exception {
        Intent intent = fromHome(R.string.offline_title);
        TransVoiceDownLoadActivity voices = Robolectric.buildActivity(TransVoiceDownLoadActivity.class, intent).setup().get();
        // English is already listed as downloaded before any tap.
        assertEquals("English", voices.downloadedVoices.get(0).lan);
        tap(voices, "Spanish");
        confirm();
        File models = new File(voices.getExternalCacheDir(), "models");
        // Done when the list holds two voices and the unpacked model's README exists, within a
        // minute.
        TestSupport.waitFor(() -> voices.downloadedVoices.size() == 2
                && new File(models, "vosk-model-small-es-0.42/README").isFile(), 60_000);
        assertEquals("Spanish", voices.downloadedVoices.get(1).lan);
        assertTrue(new File(models, "vosk-model-small-es-0.42.zip").isFile());
        assertEquals(4, voices.availableVoices.size());
        idle();
        // The search is limited to the list view, so the tap lands on the downloaded Spanish row
        // rather than another "Spanish" label.
        View downloadedSpanish = find(voices.findViewById(R.id.recyclerView), "Spanish");
        assertNotNull(downloadedSpanish);
        downloadedSpanish.performClick();
        Intent editor = shadowOf(voices).getNextStartedActivity();
        assertEquals(TransPlayActivity.class.getName(), editor.getComponent().getClassName());
        assertEquals(video.getPath(), editor.getStringExtra("url"));
        // The editor gets the short code "es", unlike the "en-US" style codes the speech screens
        // pass.
        assertEquals("es", ((SunLanguage) editor.getSerializableExtra("lan")).getCode());
    }

    /** An archive that cuts off is deleted, so its voice can be downloaded again. */
    @Test
    public void aBrokenVoiceArchiveCanBeDownloadedAgain() throws Exception {
        // Built without an intent, since only the download-complete step is exercised.
        TransVoiceDownLoadActivity voices = Robolectric.buildActivity(TransVoiceDownLoadActivity.class).setup().get();
        VoiceBean voice = voices.availableVoices.get(0);
        File models = new File(voices.getExternalCacheDir(), "models");
        models.mkdirs();
        // A four-byte .tempzip for the first available voice; onDownloadComplete is then called
        // directly, as if that voice's download had ended.
        Files.writeString(new File(models, voice.address + ".tempzip").toPath(), "PK\3\4");
        voices.onDownloadComplete(voice);
        // Afterwards there is still one downloaded voice, the voice is still first among the
        // available ones, no .zip is left, and the failure tip shows.
        assertEquals(1, voices.downloadedVoices.size());
        assertEquals(voice.address, voices.availableVoices.get(0).address);
        assertFalse(new File(models, voice.address + ".zip").exists());
        failureTip();
    }

    @Test
    public void configNameLandsOnTheApplication() throws Exception {
        Robolectric.buildActivity(MoneyMainActivity.class).setup();
        // The config arrives asynchronously after the main screen starts, so the test polls for up
        // to 30 seconds.
        TestSupport.waitFor(() -> MoneyApplication.getInstance().config != null, 30_000);
        assertEquals("key-from-config", MoneyApplication.getInstance().config.name);
    }
}
