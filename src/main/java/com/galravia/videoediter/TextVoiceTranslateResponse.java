/*
 * Serializable response carrying a single audioContent string, which stays null until assigned.
 */
package com.galravia.videoediter;

import java.io.Serializable;

public class TextVoiceTranslateResponse implements Serializable {
    public String audioContent;
}
