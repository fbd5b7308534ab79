package com.calvibex.ad.model;

public class TokenInfo {

    private String query;

    public String getQuery() {
        return query;
    }

    public void setQuery(String query) {
        this.query = query;
    }
}
