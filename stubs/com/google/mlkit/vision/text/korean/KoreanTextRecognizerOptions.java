// Stand-in for ML Kit's KoreanTextRecognizerOptions (com.google.mlkit:text-recognition-korean), which can't be had here.
// The stand-in TextRecognizer reads with tesseract's "kor+eng" data (Debian tesseract-ocr-kor, tesseract-ocr-eng).
package com.google.mlkit.vision.text.korean;

import com.google.mlkit.vision.text.TextRecognizerOptionsInterface;

public class KoreanTextRecognizerOptions implements TextRecognizerOptionsInterface {
    @Override
    public String getTesseractLanguages() {
        return "kor+eng";
    }

    public static class Builder {
        public KoreanTextRecognizerOptions build() {
            return new KoreanTextRecognizerOptions();
        }
    }
}
