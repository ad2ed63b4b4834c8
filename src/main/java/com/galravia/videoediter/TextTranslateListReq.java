/*
 * Same fields as TextTranslateReq, except that q is a list, so several strings travel in one
 * request.
 */
package com.galravia.videoediter;

import java.io.Serializable;
import java.util.List;

public class TextTranslateListReq implements Serializable {
    public String model; // 模型
    public List<String> q; // 文字内容
    public String source; // 源语言
    public String target; // 目标语言
    public String format; // 文字类型
}
