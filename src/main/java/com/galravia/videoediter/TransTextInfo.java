/*
 * Serializable holder for a text string, a count and four int edges.
 */
package com.galravia.videoediter;

import java.io.Serializable;

public class TransTextInfo implements Serializable {
    public int count;
    public String content;
    public int left;
    public int top;
    public int right;
    public int bottom;
}
