/*
 * Serializable request object carrying one int page value, which stays 0 until assigned.
 */
package com.galravia.videoediter;

import java.io.Serializable;

public class SendReq implements Serializable {
    public int page; // 页码
}
