/*
 * Holds one voice row: display name, code, archive address and download state.
 */
package com.galravia.videoediter;

import java.io.Serializable;

public class VoiceBean implements Serializable {
    public String lan;
    public String address;
    public boolean isDown;
    public boolean isLoading;
    public int progress;
    public String code;
}
