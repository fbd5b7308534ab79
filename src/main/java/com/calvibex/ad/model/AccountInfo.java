/*
 * A plain mutable record; every field starts null or 0 until a setter runs.
 */
package com.calvibex.ad.model;

/**
 * One row of the local favourites table.
 */
public class AccountInfo {

    private String id, title, imageUrl, year, country, genre;
    private int status, isFav;

    public String getId() {
        return id;
    }

    /**
     * Named setAId, yet it sets the id read by getId.
     */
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

    /**
     * Named setImage; its value comes back from getImageUrl.
     */
    public void setImage(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getYear() {
        return year;
    }

    public void setYear(String year) {
        this.year = year;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getGenre() {
        return genre;
    }

    public void setGenre(String genre) {
        this.genre = genre;
    }

    public int getStatus() {
        return status;
    }

    /**
     * An int with no range check; which codes mean what is decided by whoever fills it.
     */
    public void setStatus(int status) {
        this.status = status;
    }

    /**
     * An int flag, 0 until set; any nonzero value passes through unchanged.
     */
    public int getIsFav() {
        return isFav;
    }

    public void setIsFav(int isFav) {
        this.isFav = isFav;
    }
}
