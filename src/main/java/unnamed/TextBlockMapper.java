/*
 * Wraps each raw OCR block it is given as a RecognizedText.TextBlock, using the matrix set at
 * construction.
 */
package unnamed;

import android.graphics.Matrix;

import com.google.android.gms.internal.mlkit_vision_text_common.zzpa;
import com.google.android.gms.internal.mlkit_vision_text_common.zzu;

public final class TextBlockMapper implements zzu {
    public final Matrix matrix;

    public TextBlockMapper(Matrix matrix) { this.matrix = matrix; }

    @Override
    public final Object zza(Object obj) {
        // The cast fails unless the input is a zzpa.
        return new RecognizedText.TextBlock((zzpa) obj, matrix);
    }
}
