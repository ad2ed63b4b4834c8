/*
 * Wraps each raw OCR symbol it is given as a RecognizedText.Symbol, using the matrix set at
 * construction.
 */
package unnamed;

import android.graphics.Matrix;

import com.google.android.gms.internal.mlkit_vision_text_common.zzpi;
import com.google.android.gms.internal.mlkit_vision_text_common.zzu;

public final class SymbolMapper implements zzu {
    public final Matrix matrix;

    public SymbolMapper(Matrix matrix) { this.matrix = matrix; }

    @Override
    public final Object zza(Object obj) {
        // The cast fails unless the input is a zzpi.
        return new RecognizedText.Symbol((zzpi) obj, matrix);
    }
}
