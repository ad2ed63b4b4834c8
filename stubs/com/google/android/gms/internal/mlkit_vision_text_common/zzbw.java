// Plain stand-in for an obfuscated ML Kit internal type (com.google.android.gms:play-services-mlkit-text-recognition-common),
// which can't be had here; only what unnamed.RecognizedText, WordMapper and ResultConverter use.
// List helper: zza maps every item of a list through a zzu into a new list.
package com.google.android.gms.internal.mlkit_vision_text_common;

import java.util.ArrayList;
import java.util.List;

public final class zzbw {
    public static List zza(List<?> items, zzu mapper) {
        List<Object> mapped = new ArrayList<>();
        for (Object item : items) {
            mapped.add(mapper.zza(item));
        }
        return mapped;
    }
}
