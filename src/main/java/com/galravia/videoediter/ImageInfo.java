/*
 * Serializable bean holding one ImageUriInfo in the field source.
 */
package com.galravia.videoediter;

import java.io.Serializable;

public class ImageInfo  implements Serializable {
   public   ImageUriInfo source;
}
