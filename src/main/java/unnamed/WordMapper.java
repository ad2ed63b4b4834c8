/*
 * Converts each raw word into a RecognizedText.Word, using the matrix kept since construction; an
 * input that is not zzpc throws ClassCastException.
 */
package unnamed;

import android.graphics.Matrix;

import com.google.android.gms.internal.mlkit_vision_text_common.zzpc;
import com.google.android.gms.internal.mlkit_vision_text_common.zzu;

public final class WordMapper implements zzu {
  public final Matrix matrix;

  public WordMapper(Matrix matrix) { this.matrix = matrix; }

  @Override
  public final Object zza(Object obj) {
    return new RecognizedText.Word((zzpc) obj, matrix);
  }
}
