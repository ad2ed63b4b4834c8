// Plain stand-in for an obfuscated ML Kit internal type (com.google.android.gms:play-services-mlkit-text-recognition-common),
// which can't be had here; only what unnamed.RecognizedText, WordMapper and ResultConverter use.
// A raw text block: zza = box, zzb = language, zzc = text, zzd = corner points, zze = lines.
package com.google.android.gms.internal.mlkit_vision_text_common;

import android.graphics.Point;
import android.graphics.Rect;

import java.util.List;

public record zzpa(Rect zza, String zzb, String zzc, List<Point> zzd, List<zzpe> zze) {
}
