// Stand-in for the Microsoft Speech SDK's SessionEventArgs (the SDK needs Azure, which can't be had here):
// the argument of SpeechRecognizer.sessionStopped; the callers read nothing from it.
package com.microsoft.cognitiveservices.speech;

public class SessionEventArgs {
}
