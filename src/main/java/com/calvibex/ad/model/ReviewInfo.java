package com.calvibex.ad.model;

/**
 * One post of a question's thread: the question itself (type 0) or an answer, with the thread's
 * subject, its author and whether it is solved.
 */
public class ReviewInfo {

    private String id;
    private String title;
    private String questionAuthor;
    private int solved;
    private String message;
    private String author;
    private String avatar;
    private int type;
    private String date;
    private int rating;
    private int ratingId;
    private int status;

    public Integer getId() {
        return Integer.valueOf(id);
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

    public String getQuestionAuthor() {
        return questionAuthor;
    }

    public void setQuestionAuthor(String questionAuthor) {
        this.questionAuthor = questionAuthor;
    }

    public int getSolved() {
        return solved;
    }

    public void setSolved(int solved) {
        this.solved = solved;
    }

    public String getMessage() {
        return message;
    }

    public void setContent(String content) {
        this.message = content;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthorName(String authorName) {
        this.author = authorName;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public int getRating() {
        return rating;
    }

    public void setRating(int rating) {
        this.rating = rating;
    }

    public void setRatingId(int ratingId) {
        this.ratingId = ratingId;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
