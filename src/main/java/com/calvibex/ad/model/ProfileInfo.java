/*
 * A mutable record of a question; Strings start null and the int counters and flags start 0 until
 * set. Two setters use names that differ from their getters.
 */
package com.calvibex.ad.model;

/**
 * One question in a list: its subject, text, author, date, answer count and status, and, in the
 * list of every title's questions, the title it was asked about.
 */
public class ProfileInfo {

    private String id;
    private String question;
    private String message;
    private String author;
    private String avatar;
    private String date;
    /**
     * A count as int here, unlike the String form CommentInfo keeps for the same idea.
     */
    private int answers;
    private int status;
    private String title;
    private String titleId;
    /**
     * An int, 0 until set; nothing here limits it to 0 or 1.
     */
    private int showTitle;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getQuestion() {
        return question;
    }

    public void setQuestion(String question) {
        this.question = question;
    }

    public String getMessage() {
        return message;
    }

    /**
     * setContent fills the field that getMessage returns.
     */
    public void setContent(String content) {
        this.message = content;
    }

    public String getAuthor() {
        return author;
    }

    /**
     * setUserName fills author, read back through getAuthor.
     */
    public void setUserName(String userName) {
        this.author = userName;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public int getAnswers() {
        return answers;
    }

    public void setAnswers(int answers) {
        this.answers = answers;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitleId() {
        return titleId;
    }

    /**
     * Kept apart from title, so the title's id and its display name are set and read separately.
     */
    public void setTitleId(String titleId) {
        this.titleId = titleId;
    }

    public int getShowTitle() {
        return showTitle;
    }

    public void setShowTitle(int showTitle) {
        this.showTitle = showTitle;
    }
}
