/*
 * A plain record whose setters mostly differ from their getters' names; each pair below maps one
 * field.
 */
package com.calvibex.ad.model;

/**
 * One comment: the author's name and avatar, the text (HTML), its rating and the date line.
 */
public class OrderInfo {

    /**
     * Boxed, so getId returns null until setId runs; setId takes an int, autoboxed on store.
     */
    private Integer id;
    private String author, avatar, rating, message, date;

    public Integer getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getAuthor() {
        return author;
    }

    /**
     * setName, setImage, setComment and setInfo fill author, avatar, message and date
     * respectively.
     */
    public void setName(String author) {
        this.author = author;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setImage(String avatar) {
        this.avatar = avatar;
    }

    public String getRating() {
        return rating;
    }

    public void setRating(String rating) {
        this.rating = rating;
    }

    public String getMessage() {
        return message;
    }

    public void setComment(String message) {
        this.message = message;
    }

    public String getDate() {
        return date;
    }

    public void setInfo(String date) {
        this.date = date;
    }
}
