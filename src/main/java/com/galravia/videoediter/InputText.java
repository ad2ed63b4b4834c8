/*
 * Serializable bean carrying a single text string field.
 */
package com.galravia.videoediter;

import java.io.Serializable;

public class InputText implements Serializable {
    public String text;
}
