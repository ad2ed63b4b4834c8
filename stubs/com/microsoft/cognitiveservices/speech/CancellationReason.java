// Stand-in for the Microsoft Speech SDK's CancellationReason (the SDK needs Azure, which can't be had here):
// Error is what the stand-in SpeechRecognizer reports when it cannot recognise the audio.
package com.microsoft.cognitiveservices.speech;

public enum CancellationReason {
    Error
}
