/*
 * A mutable record with one field per title attribute and, for most, a getter; the String fields
 * start null, kplay starts empty, ratingType null and adult false. Since every field is a String,
 * Integer or boolean, the whole object serializes as an Intent extra without custom code. When two
 * setters share a field, the one called last wins.
 */
package com.calvibex.ad.model;

import java.io.Serializable;

/**
 * One title of a list (catalogue, search, filter, server favourites), passed whole to the title
 * screen as "feed". The lists fill it under several setter names: each pair of names below sets
 * the same value.
 */
public class ItemDetail implements Serializable {

    private String id, imageUrl, title, originalTitle, ruTitle, titleEpisodes, episodes;
    private String votes, grade, genre, year, country, dubbers, translators, description;
    private String release, director, author, studio;
    private String kplay = "";
    /**
     * Boxed Integer, so an unset type stays null instead of 0; unboxing it before either setter
     * has run throws NullPointerException.
     */
    private Integer ratingType;
    private boolean adult;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setAdult(boolean adult) {
        this.adult = adult;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    /**
     * setPoster and setImage overwrite each other: setPoster("a.jpg") then setImage("b.jpg")
     * leaves getImageUrl returning "b.jpg".
     */
    public void setPoster(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setImage(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    /**
     * The full title: "Russian / Original [episodes]".
     */
    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Third name for the same field, so getTitle returns whatever setTitle, setTitleFull or
     * setFullTitle stored last.
     */
    public void setTitleFull(String title) {
        this.title = title;
    }

    public void setFullTitle(String title) {
        this.title = title;
    }

    public void setTitleOriginal(String originalTitle) {
        this.originalTitle = originalTitle;
    }

    public void setOriginalTitle(String originalTitle) {
        this.originalTitle = originalTitle;
    }

    public String getRuTitle() {
        return ruTitle;
    }

    /**
     * getRuTitle reads what either Russian-title setter stored; it is a separate field from title,
     * which holds the full combined line.
     */
    public void setTitleRussian(String ruTitle) {
        this.ruTitle = ruTitle;
    }

    public void setRussianTitle(String ruTitle) {
        this.ruTitle = ruTitle;
    }

    public void setTitleEpisodes(String titleEpisodes) {
        this.titleEpisodes = titleEpisodes;
    }

    /**
     * Both setEpisodes and setEpisodesInfo feed this getter; titleEpisodes is a different field
     * and is not returned here.
     */
    public String getEpisodes() {
        return episodes;
    }

    public void setEpisodes(String episodes) {
        this.episodes = episodes;
    }

    public void setEpisodesInfo(String episodes) {
        this.episodes = episodes;
    }

    public void setRatingType(Integer ratingType) {
        this.ratingType = ratingType;
    }

    public void setType(Integer ratingType) {
        this.ratingType = ratingType;
    }

    /**
     * Text, not a number, so votes are returned exactly as set.
     */
    public String getVotes() {
        return votes;
    }

    public void setVotes(String votes) {
        this.votes = votes;
    }

    public void setRatingVotes(String votes) {
        this.votes = votes;
    }

    public String getGrade() {
        return grade;
    }

    /**
     * Another reader of grade: getRating and getGrade always return the same value, whichever of
     * setGrade or setRatingGrade stored it.
     */
    public String getRating() {
        return grade;
    }

    public void setGrade(String grade) {
        this.grade = grade;
    }

    public void setRatingGrade(String grade) {
        this.grade = grade;
    }

    public String getGenre() {
        return genre;
    }

    public void setGenre(String genre) {
        this.genre = genre;
    }

    public void setGenres(String genre) {
        this.genre = genre;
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

    public String getDubbers() {
        return dubbers;
    }

    public void setDubbers(String dubbers) {
        this.dubbers = dubbers;
    }

    /**
     * Writes dubbers, the same as setDubbers; translators is a separate field.
     */
    public void setDuber(String dubbers) {
        this.dubbers = dubbers;
    }

    public void setTranslators(String translators) {
        this.translators = translators;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setRelease(String release) {
        this.release = release;
    }

    public void setDirector(String director) {
        this.director = director;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public void setStudio(String studio) {
        this.studio = studio;
    }

    /**
     * No list fills it; empty, so list rows can test it.
     */
    public String getKplay() {
        return kplay;
    }
}
