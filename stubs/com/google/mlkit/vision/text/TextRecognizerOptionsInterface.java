// Stand-in for ML Kit's recognizer options type (com.google.mlkit:text-recognition*), which can't be had here.
// Each options class names the tesseract languages (-l) the stand-in TextRecognizer reads with.
package com.google.mlkit.vision.text;

public interface TextRecognizerOptionsInterface {
    String getTesseractLanguages();
}
