package com.evbelor.locationSharing;

/**
 * One team record: the team's info node (id, name, creator, createTime, hidden) or one member
 * record under the team (name, creator = the member's user id, createTime in seconds).
 */
public class TeamData {

    private String id;

    private String name;

    private String creator;

    private long createTime;

    private boolean hidden;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCreator() {
        return creator;
    }

    public void setCreator(String creator) {
        this.creator = creator;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public boolean getHidden() {
        return hidden;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }
}
