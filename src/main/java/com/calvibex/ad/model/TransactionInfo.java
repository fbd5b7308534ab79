package com.calvibex.ad.model;

/**
 * One row of the watch history table; the date is in seconds.
 */
public class TransactionInfo {

    private String id, title, imageUrl, episode;
    private long timestamp;

    public String getId() {
        return id;
    }

    public void setAId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImage(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getEpisode() {
        return episode;
    }

    public void setEpisode(String episode) {
        this.episode = episode;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setDate(long timestamp) {
        this.timestamp = timestamp;
    }
}
