/*
 * Serializable request object carrying one string, name, which stays null until assigned.
 */
package com.galravia.videoediter;

import java.io.Serializable;

public class ShiciReq implements Serializable {
    public String name; // 名称
}
