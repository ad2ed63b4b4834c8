// Stand-in for the Microsoft Speech SDK's SpeechConfig (the SDK needs Azure, which can't be had here):
// keeps the recognition language; the subscription key and region go unused, as recognition runs locally.
package com.microsoft.cognitiveservices.speech;

public final class SpeechConfig {
    String language = "en-US";

    public static SpeechConfig fromSubscription(String subscriptionKey, String region) {
        return new SpeechConfig();
    }

    public void setSpeechRecognitionLanguage(String value) {
        language = value;
    }
}
