// Stand-in for the Microsoft Speech SDK's SpeechRecognitionResult (the SDK needs Azure, which can't be had
// here): the text of an utterance so far, where it starts in the audio and how long it runs (100-ns ticks).
package com.microsoft.cognitiveservices.speech;

import java.math.BigInteger;

public final class SpeechRecognitionResult {
    private final ResultReason reason;
    private final String text;
    private final long offset, duration;

    SpeechRecognitionResult(ResultReason reason, String text, long offset, long duration) {
        this.reason = reason;
        this.text = text;
        this.offset = offset;
        this.duration = duration;
    }

    public ResultReason getReason() {
        return reason;
    }

    public String getText() {
        return text;
    }

    public BigInteger getOffset() {
        return BigInteger.valueOf(offset);
    }

    public BigInteger getDuration() {
        return BigInteger.valueOf(duration);
    }
}
