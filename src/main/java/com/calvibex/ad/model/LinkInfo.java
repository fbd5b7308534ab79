/*
 * A single mutable String, null until setUrl runs.
 */
package com.calvibex.ad.model;

/**
 * One screenshot of a title: its image address.
 */
public class LinkInfo {

    private String url;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
