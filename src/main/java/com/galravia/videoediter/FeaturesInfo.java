/*
 * Serializable holder for a single string field named type.
 */
package com.galravia.videoediter;

import java.io.Serializable;

public class FeaturesInfo implements Serializable {

      public String type;

}
