/*
 * A plain record; id, message and answers are Strings that start null.
 */
package com.calvibex.ad.model;

/**
 * One recent question: its subject, its answer count as text and whether it is solved (rating 0:
 * not yet).
 */
public class CommentInfo {

    private String id;
    private String message;
    /**
     * Text, not a number, so it is stored and returned unparsed.
     */
    private String answers;
    private int rating;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getAnswers() {
        return answers;
    }

    public void setAnswers(String answers) {
        this.answers = answers;
    }

    public int getRating() {
        return rating;
    }

    /**
     * No range check; 0, the default, reads as not yet solved, and any other value is stored as
     * given.
     */
    public void setRating(int rating) {
        this.rating = rating;
    }
}
