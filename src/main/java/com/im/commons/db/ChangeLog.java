/*
 * Mutable value holder for one change record: an identifier, the invocation it belongs to, a
 * duration, a change type, a description, details, an affected row count, a metadata type and a
 * parent reference. Values come in through one of two constructors. Every field can then be read
 * and replaced through its getter and setter pair. Nothing is validated or defaulted beyond the
 * values Java assigns itself.
 */
package com.im.commons.db;

public final class ChangeLog {

    /**
     * Stays null when the shorter constructor is used, and after construction setChangeID is the
     * only way to fill it.
     */
    private String changeID;
    private String invocationID;
    private long duration;
    private String changeType;
    private String description;
    private String details;
    private long affectedRows;

    private String metaDataType;
    /**
     * Holds the parentID argument of either constructor and of setParent, so the field and its
     * accessors say parent while the parameters say parentID.
     */
    private String parent;

    public ChangeLog(String changeID, String invocationID, long duration, String changeType, String description, String details, long affectedRows, String metaDataType, String parentID) {
        this.changeID = changeID;
        this.invocationID = invocationID;
        this.duration = duration;
        this.changeType = changeType;
        this.description = description;
        this.details = details;
        this.affectedRows = affectedRows;
        this.metaDataType = metaDataType;
        this.parent = parentID;
    }

    /**
     * Same as the full constructor but without a change identifier. For example, a record built
     * here returns null from getChangeID until setChangeID is called.
     */
    public ChangeLog(String invocationID, long duration, String changeType, String description, String details, long affectedRows, String metaDataType, String parentID) {
        this.invocationID = invocationID;
        this.duration = duration;
        this.changeType = changeType;
        this.description = description;
        this.details = details;
        this.affectedRows = affectedRows;
        this.metaDataType = metaDataType;
        this.parent = parentID;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDetails() {
        return details;
    }

    public void setDetails(String details) {
        this.details = details;
    }

    public long getAffectedRows() {
        return affectedRows;
    }

    public void setAffectedRows(long affectedRows) {
        this.affectedRows = affectedRows;
    }

    public String getChangeType() {
        return changeType;
    }

    public void setChangeType(String changeType) {
        this.changeType = changeType;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public String getMetaDataType() {
        return metaDataType;
    }

    public void setMetaDataType(String metaDataType) {
        this.metaDataType = metaDataType;
    }

    public String getParent() {
        return parent;
    }

    public void setParent(String parentID) {
        this.parent = parentID;
    }

    public String getChangeID() {
        return changeID;
    }

    public void setChangeID(String changeID) {
        this.changeID = changeID;
    }

    public String getInvocationID() {
        return invocationID;
    }

    public void setInvocationID(String invocationID) {
        this.invocationID = invocationID;
    }

}
