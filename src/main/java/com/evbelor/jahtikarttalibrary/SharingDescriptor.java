/*
 * Plain data holder for a sharing entry, with one getter and one setter per field. Numbers use
 * boxed types so a missing value stays null, which isValidDescriptor checks.
 */
package com.evbelor.jahtikarttalibrary;

import java.util.List;

public class SharingDescriptor {

    private String id;

    private String desc;

    private String appid;

    private String name;

    private Long startTime;

    private Float duration;

    /**
     * Holds whatever list the setter received; the getter returns that same reference.
     */
    private List<String> recipients;

    private Integer incoming;

    /**
     * True only for a non-null descriptor whose id, appid, startTime, duration and desc are all
     * set; name, recipients and incoming may be null. Example: a descriptor lacking only desc is
     * invalid.
     */
    public static boolean isValidDescriptor(SharingDescriptor sd) {
        if (sd != null) {
            if (sd.getId() != null &&
                sd.getAppid() != null &&
                sd.getStartTime() != null &&
                sd.getDuration() != null &&
                sd.getDesc() != null) {
                return true;
            }
        }
        return false;
    }

    public String getAppid() {
        return appid;
    }

    public String getDesc() {
        return desc;
    }

    public Float getDuration() {
        return duration;
    }

    public String getId() {
        return id;
    }

    public Integer getIncoming() {
        return incoming;
    }

    public String getName() {
        return name;
    }

    public List<String> getRecipients() {
        return recipients;
    }

    public Long getStartTime() {
        return startTime;
    }

    public void setAppid(String appid) {
        this.appid = appid;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public void setDuration(Float duration) {
        this.duration = duration;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setIncoming(Integer incoming) {
        this.incoming = incoming;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setRecipients(List<String> recipients) {
        this.recipients = recipients;
    }

    public void setStartTime(Long startTime) {
        this.startTime = startTime;
    }
}
