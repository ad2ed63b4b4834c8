/*
 * Serializable result pair of translated text and its detected source language.
 */
package com.galravia.videoediter;

import java.io.Serializable;

public class TextTranAn implements Serializable {
    public String translatedText; // 翻译后的文字
    public String detectedSourceLanguage; // 原始语言
}
