// Stand-in for the Microsoft Speech SDK's EventHandlerImpl (the SDK needs Azure, which can't be had here):
// one event of a SpeechRecognizer; it keeps the listeners and calls them in order when the recognizer fires it.
package com.microsoft.cognitiveservices.speech.util;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class EventHandlerImpl<T> {
    private final List<EventHandler<T>> handlers = new CopyOnWriteArrayList<>();

    public void addEventListener(EventHandler<T> handler) {
        handlers.add(handler);
    }

    public void fireEvent(Object sender, T e) {
        for (EventHandler<T> handler : handlers) handler.onEvent(sender, e);
    }
}
