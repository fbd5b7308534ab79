package com.calvibex.ad.model;

import java.io.Serializable;

/**
 * One title as the anime lists and searches read it.
 */
public class ItemDetail implements Serializable {

    private String id, poster, titleFull, titleOriginal, titleRussian, titleEpisodes, votes, grade;
    private String genres, year, country, episodes, dubbers, translators, description;
    private Integer ratingType;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setPoster(String poster) {
        this.poster = poster;
    }

    public String getTitle() {
        return titleFull;
    }

    public void setTitleFull(String titleFull) {
        this.titleFull = titleFull;
    }

    public void setTitleOriginal(String titleOriginal) {
        this.titleOriginal = titleOriginal;
    }

    public void setTitleRussian(String titleRussian) {
        this.titleRussian = titleRussian;
    }

    public void setTitleEpisodes(String titleEpisodes) {
        this.titleEpisodes = titleEpisodes;
    }

    public void setRatingType(Integer ratingType) {
        this.ratingType = ratingType;
    }

    public void setRatingVotes(String votes) {
        this.votes = votes;
    }

    public void setRatingGrade(String grade) {
        this.grade = grade;
    }

    public void setGenres(String genres) {
        this.genres = genres;
    }

    public void setYear(String year) {
        this.year = year;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public void setEpisodes(String episodes) {
        this.episodes = episodes;
    }

    public void setDubbers(String dubbers) {
        this.dubbers = dubbers;
    }

    public void setTranslators(String translators) {
        this.translators = translators;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
