package com.galravia.videoediter;

import java.util.List;

/** The link resolver's answer: status, and per item its video's cover and play addresses. */
public class TiktokBean {
    public String status;
    public List<Item> aweme_list;

    public static class Item {
        public Video video;
    }

    public static class Video {
        public Urls cover;
        public Urls play_addr;
    }

    public static class Urls {
        public List<String> url_list;
    }
}
