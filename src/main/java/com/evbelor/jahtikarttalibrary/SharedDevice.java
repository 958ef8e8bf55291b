package com.evbelor.jahtikarttalibrary;

/**
 * A GPS tracker shared through the server: share id ("dev-" + device code), owner's user id,
 * end date (dd.MM.yyyy) and the tracker model ordinal as a string.
 */
public class SharedDevice {

    private String id;

    private String userId;

    private String endDate;

    private String type;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getEndDate() {
        return endDate;
    }

    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
