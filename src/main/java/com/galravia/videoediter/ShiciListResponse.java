/*
 * Serializable response wrapper carrying a list of Shici records in data, which stays null until
 * assigned.
 */
package com.galravia.videoediter;

import java.io.Serializable;
import java.util.List;

public class ShiciListResponse implements Serializable {
    public List<Shici> data;
}
