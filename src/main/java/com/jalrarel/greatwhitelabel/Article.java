/*
 * Serializable holder for one article's fields. Every string defaults to "" and every number to 0,
 * so unset fields are never null. Media, attachments and related articles are kept as separate
 * string lists, each created empty.
 */
package com.jalrarel.greatwhitelabel;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Model for article data.
 */
class Article implements Serializable {
    /**
     * Strings start as "" rather than null, so callers can use equals or trim without a null
     * check.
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
    String subtitle = "";
    String updated = "";
    String speechkit = "";
    String featuredText = "";
    int commentCount = 0;
    int mediaCount = 0;
    int documentCount = 0;
    /**
     * Lists of strings, filled in feed order.
     */
    ArrayList<String> images = new ArrayList<String>(0);
    /**
     * Each list starts with an initial capacity of 0 and grows on its first add.
     */
    ArrayList<String> imageCaptions = new ArrayList<String>(0);
    ArrayList<String> imageSources = new ArrayList<String>(0);
    ArrayList<String> videos = new ArrayList<String>(0);
    ArrayList<String> videoCaptions = new ArrayList<String>(0);
    ArrayList<String> videoSources = new ArrayList<String>(0);
    ArrayList<String> audio = new ArrayList<String>(0);
    ArrayList<String> audioCaptions = new ArrayList<String>(0);
    ArrayList<String> audioSources = new ArrayList<String>(0);
    ArrayList<String> galleries = new ArrayList<String>(0);
    ArrayList<String> relatedArticles = new ArrayList<String>(0);
    ArrayList<String> attachments = new ArrayList<String>(0);
    ArrayList<String> thumbnailUrls = new ArrayList<String>(0);
    ArrayList<String> mediaImages = new ArrayList<String>(0);
    ArrayList<String> altThumbnailUrls = new ArrayList<String>(0);
    ArrayList<String> attachmentFilenames = new ArrayList<String>(0);
    ArrayList<String> attachmentMediaDescriptions = new ArrayList<String>(0);
    ArrayList<String> attachmentNames = new ArrayList<String>(0);
    ArrayList<String> relatedTitles = new ArrayList<String>(0);
}
