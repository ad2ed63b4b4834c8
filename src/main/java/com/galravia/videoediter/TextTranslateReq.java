/*
 * Serializable translation request for a single string q, with model, source and target language,
 * and format fields.
 */
package com.galravia.videoediter;

import java.io.Serializable;

public class TextTranslateReq implements Serializable {
    public String model; // 模型
    public String q; // 文字内容
    public String source; // 源语言
    public String target; // 目标语言
    public String format; // 文字类型
}
