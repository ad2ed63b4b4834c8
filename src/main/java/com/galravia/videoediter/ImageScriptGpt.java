package com.galravia.videoediter;

/** A talk's script: its type ("text") and the text to speak. */
public class ImageScriptGpt {
    public String type;
    public String input;
}
