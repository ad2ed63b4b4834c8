// Plain stand-in for an obfuscated ML Kit internal type (com.google.android.gms:play-services-mlkit-text-recognition-common),
// which can't be had here; only what unnamed.RecognizedText, WordMapper and ResultConverter use.
// A one-argument function (the mappers implement it).
package com.google.android.gms.internal.mlkit_vision_text_common;

public interface zzu {
    Object zza(Object obj);
}
