package com.galravia.videoediter;

/** Answer to a new talk: its id. */
public class ChatImageResponse {
    public String id;
}
