package unnamed;

import com.google.android.gms.internal.mlkit_vision_text_common.zzee;
import com.google.android.gms.internal.mlkit_vision_text_common.zzkb;
import com.google.android.gms.internal.mlkit_vision_text_common.zznv;

/** Turns a raw OCR result into ML Kit's result, for ResultConverter. */
public interface OcrProcessor {
    zznv process(zzee rawOcrResult, int constraint, zzkb mlKitContext);
}
