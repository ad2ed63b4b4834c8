// Plain stand-in for an obfuscated ML Kit internal type (com.google.android.gms:play-services-mlkit-text-recognition-common),
// which can't be had here; only what unnamed.RecognizedText, WordMapper and ResultConverter use.
// A raw line: zzc = box, zzd = language, zze = text, zzf = corner points, zzg = words.
package com.google.android.gms.internal.mlkit_vision_text_common;

import android.graphics.Point;
import android.graphics.Rect;

import java.util.List;

public record zzpe(Rect zzc, String zzd, String zze, List<Point> zzf, List<zzpc> zzg) {
}
