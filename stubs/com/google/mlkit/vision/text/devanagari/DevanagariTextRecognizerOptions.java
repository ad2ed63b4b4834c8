// Stand-in for ML Kit's DevanagariTextRecognizerOptions (com.google.mlkit:text-recognition-devanagari), which can't be had here.
// The stand-in TextRecognizer reads with tesseract's "hin+eng" data (Debian tesseract-ocr-hin, tesseract-ocr-eng).
package com.google.mlkit.vision.text.devanagari;

import com.google.mlkit.vision.text.TextRecognizerOptionsInterface;

public class DevanagariTextRecognizerOptions implements TextRecognizerOptionsInterface {
    @Override
    public String getTesseractLanguages() {
        return "hin+eng";
    }

    public static class Builder {
        public DevanagariTextRecognizerOptions build() {
            return new DevanagariTextRecognizerOptions();
        }
    }
}
