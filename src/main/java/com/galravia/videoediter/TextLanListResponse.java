/*
 * Response whose data object holds a languages list of SunLanInfo language and name string pairs.
 */
package com.galravia.videoediter;

import java.io.Serializable;
import java.util.List;

public class TextLanListResponse implements Serializable {
    public LanListResponse data;

    /**
     * The inner classes are non-static, so each instance is bound to an enclosing
     * TextLanListResponse.
     */
    public class LanListResponse implements Serializable{
        public List<SunLanInfo> languages;
    }

    public class SunLanInfo implements Serializable{
        public String language;
        public String name;
    }
}
