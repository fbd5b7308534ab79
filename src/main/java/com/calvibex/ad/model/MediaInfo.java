/*
 * Two mutable Strings, both null until their setters run; no validation, so empty values pass
 * through.
 */
package com.calvibex.ad.model;

/**
 * One row of a "search by" list: the value searched for and a line about it.
 */
public class MediaInfo {

    private String name, description;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
