/*
 * Casts an untyped raw OCR result to zzee and hands it to the processor, with the int and context
 * unchanged; any other type throws ClassCastException.
 */
package unnamed;

import com.google.android.gms.internal.mlkit_vision_text_common.zzee;
import com.google.android.gms.internal.mlkit_vision_text_common.zzkb;
import com.google.android.gms.internal.mlkit_vision_text_common.zznv;

public final class ResultConverter {

  public final OcrProcessor processor;

  public ResultConverter(OcrProcessor processor) { this.processor = processor; }

  public final zznv convert(
      Object rawOcrResult,
      int constraint,
      zzkb mlKitContext) {
    return processor.process((zzee) rawOcrResult, constraint, mlKitContext);
  }
}
