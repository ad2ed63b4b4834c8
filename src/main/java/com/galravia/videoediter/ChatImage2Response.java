package com.galravia.videoediter;

import java.util.List;

/** Image-to-image answer: the images made, as base64 PNG. */
public class ChatImage2Response {
    public List<Artifact> artifacts;

    public static class Artifact {
        public String base64;
    }
}
