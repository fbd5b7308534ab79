/*
 * Serializable holder for one series entry: an id, title, page URL and image URL, all Strings that
 * are set and read through plain accessors with no checks, so any of them may be null.
 */
package com.calvibex.ad.model;

import java.io.Serializable;

public class SeriesItem implements Serializable {
    private String id, title, url, imageUrl;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }
}
