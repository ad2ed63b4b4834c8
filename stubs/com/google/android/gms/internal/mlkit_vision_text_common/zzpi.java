// Plain stand-in for an obfuscated ML Kit internal type (com.google.android.gms:play-services-mlkit-text-recognition-common),
// which can't be had here; only what unnamed.RecognizedText, WordMapper and ResultConverter use.
// A raw symbol: zza = angle, zzb = confidence, zzc = box, zzd = text, zze = corner points.
package com.google.android.gms.internal.mlkit_vision_text_common;

import android.graphics.Point;
import android.graphics.Rect;

import java.util.List;

public record zzpi(float zza, float zzb, Rect zzc, String zzd, List<Point> zze) {
}
