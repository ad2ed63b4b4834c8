package com.galravia.videoediter;

import java.io.Serializable;

/**
 * Serializable holder pairing a features object with an image content object.
 */
public class RequestsInfo implements Serializable {
    public FeaturesInfo features;
    public ImageContentInfo image;
}
