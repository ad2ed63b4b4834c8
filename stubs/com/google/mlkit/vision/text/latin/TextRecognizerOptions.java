// Stand-in for ML Kit's Latin TextRecognizerOptions (com.google.mlkit:text-recognition), which can't be had here.
// The stand-in TextRecognizer reads with tesseract's "eng" data (Debian tesseract-ocr-eng).
package com.google.mlkit.vision.text.latin;

import com.google.mlkit.vision.text.TextRecognizerOptionsInterface;

public class TextRecognizerOptions implements TextRecognizerOptionsInterface {
    public static final TextRecognizerOptions DEFAULT_OPTIONS = new TextRecognizerOptions();

    @Override
    public String getTesseractLanguages() {
        return "eng";
    }
}
