// Stand-in for the Microsoft Speech SDK's AudioConfig (the SDK needs Azure, which can't be had here):
// names the 16 kHz mono 16-bit WAV file that SpeechRecognizer hands to pocketsphinx.
package com.microsoft.cognitiveservices.speech.audio;

public final class AudioConfig {
    private final String wavFile;

    private AudioConfig(String wavFile) {
        this.wavFile = wavFile;
    }

    public static AudioConfig fromWavFileInput(String fileName) {
        return new AudioConfig(fileName);
    }

    /** Not in the SDK: read by the stand-in SpeechRecognizer. */
    public String wavFile() {
        return wavFile;
    }
}
