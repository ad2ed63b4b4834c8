// Stand-in for the Microsoft Speech SDK's SpeechRecognitionCanceledEventArgs (the SDK needs Azure, which
// can't be had here): the argument of SpeechRecognizer.canceled, carrying why recognition stopped.
package com.microsoft.cognitiveservices.speech;

public final class SpeechRecognitionCanceledEventArgs {
    private final CancellationReason reason;

    SpeechRecognitionCanceledEventArgs(CancellationReason reason) {
        this.reason = reason;
    }

    public CancellationReason getReason() {
        return reason;
    }
}
