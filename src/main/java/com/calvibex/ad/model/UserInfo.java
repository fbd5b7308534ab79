package com.calvibex.ad.model;

/**
 * One entry of a title's chronology: its id (the text "null" for an entry that is not in the
 * catalogue) and its title.
 */
public class UserInfo {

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
