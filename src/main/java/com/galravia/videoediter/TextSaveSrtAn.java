/*
 * Serializable holder for four strings: video, sub and image URLs, plus lanCode.
 */
package com.galravia.videoediter;

import java.io.Serializable;

public class TextSaveSrtAn implements Serializable {
    public String videoUrl;
    public String subUrl;
    public String lanCode;
    public String imgUrl;
}
