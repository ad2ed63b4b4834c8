// Stand-in for the Microsoft Speech SDK's ResultReason (the SDK needs Azure, which can't be had here):
// the reasons the stand-in SpeechRecognizer gives its results, and NoMatch, which the callers test.
package com.microsoft.cognitiveservices.speech;

public enum ResultReason {
    NoMatch, RecognizingSpeech, RecognizedSpeech
}
