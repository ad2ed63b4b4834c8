/*
 * Serializable bean carrying a single image URI string.
 */
package com.galravia.videoediter;

import java.io.Serializable;

public class ImageUriInfo implements Serializable {
    public String imageUri;
}
