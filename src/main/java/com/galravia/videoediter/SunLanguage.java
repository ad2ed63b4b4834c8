/*
 * Immutable, serializable pair of a language code and a display name, compared by value.
 */
package com.galravia.videoediter;

import java.io.Serializable;
import java.util.Objects;

public class SunLanguage implements Serializable {
    private final String code;
    private final String name;

    public SunLanguage(String code, String name) {
        this.code = code;
        this.name = name;
    }


    public final boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        // Requires exactly this class and not a subclass, which keeps equals symmetric;
        // Objects.equals lets either field be null.
        if (o == null || !o.getClass().equals(SunLanguage.class)) {
            return false;
        }

        SunLanguage language = (SunLanguage) o;
        return Objects.equals(this.code, language.code) && Objects.equals(this.name, language.name);
    }

    public String getCode() {
        return this.code;
    }

    public String getName() {
        return this.name;
    }

    /**
     * Hashes the same two fields that equals compares, so equal objects get equal hashes in sets
     * and map keys.
     */
    public final int hashCode() {
        return Objects.hash(code, name);
    }
}
