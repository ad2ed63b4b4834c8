/*
 * Response whose data wraps a list of TextTranAn translations; the inner class is non-static, so
 * it is bound to an outer instance.
 */
package com.galravia.videoediter;

import java.io.Serializable;
import java.util.List;

public class TextTranslateResponse implements Serializable {
    public TextTransResponse data;

    public class TextTransResponse implements Serializable {
        public List<TextTranAn> translations; // 翻译后的文字列表
    }
}
