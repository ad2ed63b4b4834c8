// Stand-in for ML Kit's TextRecognizer (com.google.mlkit:text-recognition*), which needs Play services or
// Android native libraries and can't run here. It writes the frame to a temporary PNG, runs Debian's
// `tesseract` on it (TSV output) on a background thread and completes the task with a RecognizedText
// of the blocks, lines and words tesseract reports (language "und", angle 0, no symbols).
package com.google.mlkit.vision.text;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.mlkit.vision.common.InputImage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import unnamed.RecognizedText;

public class TextRecognizer {
    /**
     * Every block, line and word gets this fixed code, unlike ML Kit, which reports the language
     * it detects for each of them.
     */
    private static final String LANGUAGE = "und";
    private final String languages;

    TextRecognizer(String languages) {
        this.languages = languages;
    }

    public Task<RecognizedText> process(InputImage image) {
        TaskCompletionSource<RecognizedText> result = new TaskCompletionSource<>();
        try {
            File png = File.createTempFile("ocr", ".png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                image.getBitmapInternal().compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            new Thread(() -> {
                try {
                    result.setResult(read(png));
                } catch (Exception e) {
                    result.setException(e);
                } finally {
                    png.delete();
                }
            }).start();
        } catch (IOException e) {
            result.setException(e);
        }
        return result.getTask();
    }

    /**
     * Releases nothing and leaves the recognizer usable, unlike ML Kit's close, which frees the
     * recognizer's resources.
     */
    public void close() {
    }

    private RecognizedText read(File png) throws IOException, InterruptedException {
        Process tesseract = new ProcessBuilder("tesseract", png.getPath(), "stdout", "-l", languages, "tsv")
                .redirectError(ProcessBuilder.Redirect.DISCARD).start();
        String tsv = new String(tesseract.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (tesseract.waitFor() != 0) {
            throw new IOException("tesseract exited with " + tesseract.exitValue());
        }
        // Columns: level page block paragraph line word left top width height confidence text; level 5 = word.
        Map<String, Map<String, List<RecognizedText.Element>>> words = new LinkedHashMap<>();
        for (String row : tsv.split("\n")) {
            String[] f = row.split("\t");
            if (f.length < 12 || !f[0].equals("5") || f[11].isBlank()) {
                continue;
            }
            int left = Integer.parseInt(f[6]);
            int top = Integer.parseInt(f[7]);
            Rect box = new Rect(left, top, left + Integer.parseInt(f[8]), top + Integer.parseInt(f[9]));
            // Each word gets angle 0 and an empty symbol list, where ML Kit reports the word's
            // rotation and the symbols it is made of.
            words.computeIfAbsent(f[2], k -> new LinkedHashMap<>()).computeIfAbsent(f[3] + " " + f[4], k -> new ArrayList<>())
                    .add(new RecognizedText.Word(f[11].strip(), box, corners(box), LANGUAGE, null, 0,
                            Float.parseFloat(f[10]) / 100, List.of()));
        }
        List<RecognizedText.TextBlock> blocks = new ArrayList<>();
        for (Map<String, List<RecognizedText.Element>> block : words.values()) {
            List<RecognizedText.Line> lines = new ArrayList<>();
            for (List<RecognizedText.Element> line : block.values()) {
                float confidence = (float) line.stream().mapToDouble(w -> ((RecognizedText.Word) w).confidence).average().orElse(0);
                Rect box = union(line);
                lines.add(new RecognizedText.Line(join(line, " "), box, corners(box), LANGUAGE, null, line, 0, confidence));
            }
            Rect box = union(lines);
            blocks.add(new RecognizedText.TextBlock(join(lines, "\n"), box, corners(box), LANGUAGE, null, lines));
        }
        return new RecognizedText(join(blocks, "\n"), blocks);
    }

    private static String join(List<? extends RecognizedText.Element> parts, String separator) {
        return parts.stream().map(part -> part.text).collect(Collectors.joining(separator));
    }

    private static Rect union(List<? extends RecognizedText.Element> parts) {
        Rect box = new Rect(parts.get(0).boundingBox);
        parts.forEach(part -> box.union(part.boundingBox));
        return box;
    }

    private static List<Point> corners(Rect box) {
        return List.of(new Point(box.left, box.top), new Point(box.right, box.top),
                new Point(box.right, box.bottom), new Point(box.left, box.bottom));
    }
}
