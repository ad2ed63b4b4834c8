package com.galravia.videoediter;

/** A talk's state: result_url is null until its video is ready. */
public class ChatVideoResponse {
    public String result_url;
}
