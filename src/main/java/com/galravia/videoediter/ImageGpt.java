package com.galravia.videoediter;

/** Body of a new talk: the script and the photo's URL. */
public class ImageGpt {
    public ImageScriptGpt script;
    public String source_url;
}
