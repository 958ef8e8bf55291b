package com.evbelor.util;

import java.util.List;

public class AppData {
    /**
     * Package-private, unlike the other fields. setFiles stores the given list reference itself,
     * so later changes to that list show up here.
     */
    List<String> files;

    /**
     * Boxed types, so a value that was never set reads back as null instead of false or 0.
     */
    private Boolean shareable;
    private String expires;
    private String copyright;
    private Name clubName;
    private Name areaName;
    private Double areaSize;
    private String ivRoute;
    private String ivRoute2;

    public List<String> getFiles() {
        return files;
    }

    public Boolean getShareable() {
        return shareable;
    }

    public String getExpires() {
        return expires;
    }

    public String getCopyright() {
        return copyright;
    }

    public Name getClubName() {
        return clubName;
    }

    public Name getAreaName() {
        return areaName;
    }

    public Double getAreaSize() {
        return areaSize;
    }

    public String getIvRoute() {
        return ivRoute;
    }

    public String getIvRoute2() {
        return ivRoute2;
    }

    public void setFiles(List<String> files) {
        this.files = files;
    }

    public void setShareable(Boolean shareable) {
        this.shareable = shareable;
    }

    public void setExpires(String expires) {
        this.expires = expires;
    }

    public void setCopyright(String copyright) {
        this.copyright = copyright;
    }

    public void setClubName(Name clubName) {
        this.clubName = clubName;
    }

    public void setAreaName(Name areaName) {
        this.areaName = areaName;
    }

    public void setAreaSize(Double areaSize) {
        this.areaSize = areaSize;
    }

    public void setIvRoute(String ivRoute) {
        this.ivRoute = ivRoute;
    }

    public void setIvRoute2(String ivRoute2) {
        this.ivRoute2 = ivRoute2;
    }

    /**
     * Holds one name in two languages. Either variant stays null until it is set.
     */
    public static class Name {
        private String finnish;
        private String swedish;

        public String getFinnish() {
            return finnish;
        }

        public String getSwedish() {
            return swedish;
        }

        public void setFinnish(String finnish) {
            this.finnish = finnish;
        }

        public void setSwedish(String swedish) {
            this.swedish = swedish;
        }
    }

}
