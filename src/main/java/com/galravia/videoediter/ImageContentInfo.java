/*
 * Serializable bean carrying a single content string, with no behaviour.
 */
package com.galravia.videoediter;

import java.io.Serializable;

public class ImageContentInfo implements Serializable {

   public String content;
}
