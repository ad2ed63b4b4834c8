/*
 * Serializable request body: a key plus a list of RequestsInfo entries.
 */
package com.galravia.videoediter;

import java.io.Serializable;
import java.util.List;

public class ImageTranslateReq implements Serializable {

  public String key;
  public List<RequestsInfo> requests;

}
