// Stand-in for ML Kit's InputImage (com.google.mlkit:vision-common), which can't be had here.
// It only holds the frame for the stand-in TextRecognizer; the rotation is not applied (the app passes 0).
package com.google.mlkit.vision.common;

import android.graphics.Bitmap;

public class InputImage {
    private final Bitmap bitmap;

    private InputImage(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public static InputImage fromBitmap(Bitmap bitmap, int rotationDegrees) {
        return new InputImage(bitmap);
    }

    public Bitmap getBitmapInternal() {
        return bitmap;
    }
}
