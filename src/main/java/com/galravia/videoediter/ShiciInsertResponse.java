/*
 * Serializable response wrapper whose only payload is one int held in data.
 */
package com.galravia.videoediter;

import java.io.Serializable;

public class ShiciInsertResponse implements Serializable {
    public int data;
}
