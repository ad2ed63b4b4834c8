// Stand-in for the Microsoft Speech SDK's EventHandler (the SDK needs Azure, which can't be had here):
// the listener that the callers pass as a lambda (sender, e) -> ... to EventHandlerImpl.addEventListener.
package com.microsoft.cognitiveservices.speech.util;

public interface EventHandler<T> {
    void onEvent(Object sender, T e);
}
