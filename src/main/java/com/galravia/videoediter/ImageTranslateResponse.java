/*
 * Serializable model of an image text response: a list of responses, each holding text annotations
 * with a description and a bounding polygon.
 */
package com.galravia.videoediter;

import java.io.Serializable;
import java.util.List;

public class ImageTranslateResponse implements Serializable {
    public List<TransResponse> responses;

    public class TransTextAn implements Serializable{
        public BoundingPoly boundingPoly;
        public String description;
    }
    public class TransResponse implements Serializable{
        public List<TransTextAn> textAnnotations;
    }

    public class BoundingPoly implements Serializable{
        public List<VerticeInfo> vertices;
    }

    /**
     * One polygon corner, given as integer x and y coordinates.
     */
    public  class  VerticeInfo implements Serializable{
      public   int x;
      public   int y;
    }
}
