// Stand-in for ML Kit's TextRecognition (com.google.mlkit:text-recognition*), which can't be had here.
// It hands out a stand-in TextRecognizer that reads with the options' tesseract languages.
package com.google.mlkit.vision.text;

public class TextRecognition {
    public static TextRecognizer getClient(TextRecognizerOptionsInterface options) {
        return new TextRecognizer(options.getTesseractLanguages());
    }
}
