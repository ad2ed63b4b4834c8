/*
 * Serializable pair of name and content strings, with no behaviour.
 */
package com.galravia.videoediter;

import java.io.Serializable;

public class LanBean implements Serializable {

    public String name;
    public String content;

}
