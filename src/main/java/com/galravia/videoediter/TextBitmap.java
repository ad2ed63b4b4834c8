/*
 * Holds a Bitmap together with a time string; both stay null until assigned.
 */
package com.galravia.videoediter;

import android.graphics.Bitmap;

import java.io.Serializable;

public class TextBitmap implements Serializable {
    public Bitmap bitmap; // 图片
    public String time; // 时间
}
