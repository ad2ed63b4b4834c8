// Stand-in for the Microsoft Speech SDK's SpeechRecognizer (the SDK needs Azure, which can't be had here).
// Continuous recognition hands the WAV file to Debian's pocketsphinx_continuous (packages pocketsphinx and
// pocketsphinx-en-us, so English only) on a background thread and raises the SDK's events from its word
// times: per utterance, `recognizing` word by word (same offset, growing duration and text), then
// `recognized` with the whole text; at the end `sessionStopped`. Without a model for the language, or if
// pocketsphinx fails, `canceled` (Error) comes before `sessionStopped`.
package com.microsoft.cognitiveservices.speech;

import com.microsoft.cognitiveservices.speech.audio.AudioConfig;
import com.microsoft.cognitiveservices.speech.util.EventHandlerImpl;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class SpeechRecognizer implements AutoCloseable {
    public final EventHandlerImpl<SpeechRecognitionEventArgs> recognizing = new EventHandlerImpl<>();
    public final EventHandlerImpl<SpeechRecognitionEventArgs> recognized = new EventHandlerImpl<>();
    public final EventHandlerImpl<SpeechRecognitionCanceledEventArgs> canceled = new EventHandlerImpl<>();
    public final EventHandlerImpl<SessionEventArgs> sessionStopped = new EventHandlerImpl<>();

    // "word start end confidence" (seconds), one line per word or filler with -time yes
    private static final Pattern WORD = Pattern.compile("(\\S+) (\\d+\\.\\d+) (\\d+\\.\\d+) \\S+");
    // An utterance ends at pocketsphinx's own boundary, at a pause longer than this, or when it gets longer
    // than MAX_SECONDS, so that each one makes a subtitle of sensible length.
    private static final double PAUSE_SECONDS = 0.5, MAX_SECONDS = 6;

    private final String language, wavFile;
    private final List<String> words = new ArrayList<>();
    private final List<Double> ends = new ArrayList<>();
    private double start;
    private volatile Process process;
    private volatile boolean closed;

    public SpeechRecognizer(SpeechConfig speechConfig, AudioConfig audioConfig) {
        language = speechConfig.language;
        wavFile = audioConfig.wavFile();
    }

    public Future<Void> startContinuousRecognitionAsync() {
        new Thread(this::run, "SpeechRecognizer").start();
        return CompletableFuture.completedFuture(null);
    }

    public void close() {
        closed = true;
        Process p = process;
        if (p != null) p.destroy();
    }

    private void run() {
        try {
            String error = recognize();
            if (error != null && !closed) {
                System.err.println("SpeechRecognizer: " + error);
                canceled.fireEvent(this, new SpeechRecognitionCanceledEventArgs(CancellationReason.Error));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (!closed) sessionStopped.fireEvent(this, new SessionEventArgs());
    }

    /** Returns null on success, else the error detail. */
    private String recognize() throws Exception {
        if (!language.toLowerCase(Locale.ROOT).startsWith("en")) return "no speech model for language " + language;
        process = new ProcessBuilder("pocketsphinx_continuous", "-infile", wavFile, "-time", "yes", "-logfn", "/dev/null")
                .redirectError(ProcessBuilder.Redirect.DISCARD).start();
        try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
            for (String line; (line = in.readLine()) != null; ) {
                Matcher m = WORD.matcher(line);
                if (!m.matches()) continue; // the line with an utterance's whole text
                String word = m.group(1);
                double s = Double.parseDouble(m.group(2)), e = Double.parseDouble(m.group(3)) + 0.01;
                if (word.equals("<s>")) endUtterance();
                if (word.startsWith("<") || word.startsWith("[") || word.startsWith("+")) continue; // silence, noise
                if (!words.isEmpty() && (s - ends.get(ends.size() - 1) > PAUSE_SECONDS || e - start > MAX_SECONDS))
                    endUtterance();
                if (words.isEmpty()) start = s;
                words.add(word.replaceFirst("\\(\\d+\\)$", "")); // "the(2)": a pronunciation variant
                ends.add(e);
            }
        }
        endUtterance();
        int code = process.waitFor();
        return code == 0 || closed ? null : "pocketsphinx_continuous exited with " + code;
    }

    private void endUtterance() throws InterruptedException {
        if (words.isEmpty() || closed) return;
        // The callers tell utterances apart by System.currentTimeMillis(), so each starts in a new millisecond.
        Thread.sleep(5);
        for (int i = 1; i <= words.size(); i++)
            recognizing.fireEvent(this, event(ResultReason.RecognizingSpeech, i));
        recognized.fireEvent(this, event(ResultReason.RecognizedSpeech, words.size()));
        words.clear();
        ends.clear();
    }

    private SpeechRecognitionEventArgs event(ResultReason reason, int count) {
        long offset = Math.round(start * 1e7), end = Math.round(ends.get(count - 1) * 1e7);
        String text = String.join(" ", words.subList(0, count));
        return new SpeechRecognitionEventArgs(new SpeechRecognitionResult(reason, text, offset, end - offset));
    }
}
