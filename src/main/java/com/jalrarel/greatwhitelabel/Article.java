package com.jalrarel.greatwhitelabel;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Model for article data.
 */
class Article implements Serializable {
    /**
     * Every field starts non-null, so an unset field reads as an empty string, zero or an empty
     * list.
     */
    String id = "";
    String title = "";
    String summary = "";
    long date = 0;
    String author = "";
    String section = "";
    String link = "";
    int imageWidth = 0;
    int imageHeight = 0;
    int type = 0;
    String body = "";
    String imageUrl = "";
    String thumbnailUrl = "";
    String category = "";
    String shareUrl = "";
    /**
     * Raw lists with no fixed element type. Readers must cast whatever is stored.
     */
    ArrayList images = new ArrayList(0);
    ArrayList imageCaptions = new ArrayList(0);
    ArrayList imageSources = new ArrayList(0);
    ArrayList videos = new ArrayList(0);
    ArrayList videoCaptions = new ArrayList(0);
    ArrayList videoSources = new ArrayList(0);
    ArrayList audio = new ArrayList(0);
    ArrayList audioCaptions = new ArrayList(0);
    ArrayList audioSources = new ArrayList(0);
    ArrayList galleries = new ArrayList(0);
    ArrayList relatedArticles = new ArrayList(0);
    ArrayList attachments = new ArrayList(0);
}
