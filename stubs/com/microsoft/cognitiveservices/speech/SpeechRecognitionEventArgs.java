// Stand-in for the Microsoft Speech SDK's SpeechRecognitionEventArgs (the SDK needs Azure, which can't be
// had here): the argument of SpeechRecognizer.recognizing and .recognized, holding one result.
package com.microsoft.cognitiveservices.speech;

public final class SpeechRecognitionEventArgs {
    private final SpeechRecognitionResult result;

    SpeechRecognitionEventArgs(SpeechRecognitionResult result) {
        this.result = result;
    }

    public SpeechRecognitionResult getResult() {
        return result;
    }
}
