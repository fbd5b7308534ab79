/*
 * A plain record of eight Strings, all null until set; several setters and getters go by different
 * names for the same field.
 */
package com.calvibex.ad.model;

/**
 * One donor of info.getDonations (name, amount, link), also carrying the common header text and
 * payment numbers. Donations writes "text" and "ym", DonationAdapter reads them as description
 * and Yandex.Money.
 */
public class ContactInfo {
    private String text;
    private String qiwi;
    private String card;
    private String wm;
    private String ym;
    private String name;
    private String link;
    private String amount;

    public void setText(String text) {
        this.text = text;
    }

    /**
     * Returns the value stored by setText.
     */
    public String getDescription() {
        return text;
    }

    public void setQiwi(String qiwi) {
        this.qiwi = qiwi;
    }

    /**
     * qiwi and card keep the same name on both accessors, unlike text and ym.
     */
    public String getQiwi() {
        return qiwi;
    }

    public void setCard(String card) {
        this.card = card;
    }

    public String getCard() {
        return card;
    }

    public void setWm(String wm) {
        this.wm = wm;
    }

    public void setYm(String ym) {
        this.ym = ym;
    }

    /**
     * Returns the value stored by setYm.
     */
    public String getYandexMoney() {
        return ym;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public String getLink() {
        return link;
    }

    /**
     * Kept as text, so the amount is returned exactly as it was set, with no number parsing or
     * formatting.
     */
    public void setAmount(String amount) {
        this.amount = amount;
    }

    public String getAmount() {
        return amount;
    }
}
