/*
 * Plain mutable record; all six fields are Strings that start null.
 */
package com.calvibex.ad.model;

import java.io.Serializable;

/**
 * One episode of a source in the episode picker: its page URL, the title's names, the episode's
 * name and its 1-based number. Serializable, since the episode list goes to the player as an
 * extra.
 */
public class AddressInfo implements Serializable {
    private String seriesId, url, name, nameRu, episodeName, number;

    public void setSeriesId(String seriesId) {
        this.seriesId = seriesId;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNameRu() {
        return nameRu;
    }

    public void setNameRu(String nameRu) {
        this.nameRu = nameRu;
    }

    /**
     * The same value is shown in the picker row and written to the watch history when the episode
     * plays.
     */
    public String getEpisodeName() {
        return episodeName;
    }

    public void setEpisodeName(String episodeName) {
        this.episodeName = episodeName;
    }

    /**
     * Kept as text but parsed with Integer.valueOf when episodes are bound and played, so it must
     * be a decimal such as "3"; "3a" or null throws.
     */
    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }
}
