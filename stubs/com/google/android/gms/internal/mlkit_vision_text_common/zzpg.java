// Plain stand-in for an obfuscated ML Kit internal type (com.google.android.gms:play-services-mlkit-text-recognition-common),
// which can't be had here; only what unnamed.RecognizedText, WordMapper and ResultConverter use.
// A raw recognition result: zza = full text, zzb = blocks.
package com.google.android.gms.internal.mlkit_vision_text_common;

import java.util.List;

public record zzpg(String zza, List<zzpa> zzb) {
}
