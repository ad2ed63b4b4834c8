package com.galravia.videoediter;

/** Answer to an image upload: where the image now is. */
public class ChatImageUploadResponse {
    public String url;
}
