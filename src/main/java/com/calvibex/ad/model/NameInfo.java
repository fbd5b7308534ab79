/*
 * Plain record; the absent-id marker is the text "null", so test it with equals, since a null
 * check misses it.
 */
package com.calvibex.ad.model;

/**
 * One related title: its id (the text "null" for one that is not in the catalogue) and its title.
 */
public class NameInfo {

    private String id, title;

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
}
