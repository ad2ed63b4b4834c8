/*
 * One msg string with start and end times and a parentTime value, all stored as longs.
 */
package com.galravia.videoediter;

import java.io.Serializable;

public class TextSrtAn implements Serializable {
    public String msg;
    public long startTime; // 开始时间
    public long endTime; // 结束时间
    public long parentTime;
}
