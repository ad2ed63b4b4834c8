package unnamed;

import android.graphics.Matrix;

import com.google.android.gms.internal.mlkit_vision_text_common.zzpe;
import com.google.android.gms.internal.mlkit_vision_text_common.zzu;

public final class LineMapper implements zzu {
    public final Matrix matrix;

    public LineMapper(Matrix matrix) { this.matrix = matrix; }

    /**
     * The raw line carries no angle or confidence, so both are 0.
     */
    @Override
    public final Object zza(Object obj) {
        return new RecognizedText.Line((zzpe) obj, matrix, 0f, 0f);
    }
}
