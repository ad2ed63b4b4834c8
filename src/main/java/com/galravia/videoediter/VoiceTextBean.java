/*
 * Serializable holder for a single string field named text.
 */
package com.galravia.videoediter;

import java.io.Serializable;

public class VoiceTextBean implements Serializable {
    public String text;
}
