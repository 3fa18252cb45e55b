/*
 * Carries the status of a tracking request. It holds a success flag and message, the worklog id
 * and its length in minutes and millis, timing hints for the next request, the issue key, error
 * type and actions. Only worklogId, timeToNextMillis, worklogLengthMins, timeStamp, wasExtended
 * and issueKey have setters. The remaining fields have getters only, so within these methods they
 * keep their defaults of false, null or 0 unless something outside this class fills them.
 */
package org.cyvino.confluence.plugins.easytime.model.two;

/**
 * An object holds information about current tracking request status.
 */
public class ResponseDtoV2 {

    /*success flag, on error it's false, on success it's true*/
    private boolean success;

    /*error or info message*/
    private String message;

    /* worklog id */
    private long worklogId;

    /*time in millis to the next request*/
    private long timeToNextMillis;

    /*current length of the worklog in minutes*/
    private long worklogLengthMins;

    /**
     * Separate from the lower-case timestamp field below; each has its own getter and nothing here
     * keeps the two equal.
     */
    private long timeStamp;

    private boolean wasExtended;

    private String issueKey;

    // error type
    private String errorType;

    /**
     * Same property name that the tracking endpoint writes by hand, with 15000, for drafts that
     * carry no issue; with no setter here it stays 0 unless filled from outside.
     */
    private long nextAttemptAfter;

    //current length of the worklog in millis
    private long worklogLengthMillis;

    // current time on target instance in millis
    private long timestamp;

    /**
     * Kept as an unparsed string; it is printed as-is in toString.
     */
    private String actions;

    public void setWorklogId(long worklogId) {
        this.worklogId = worklogId;
    }

    public void setTimeToNextMillis(long timeToNextMillis) {
        this.timeToNextMillis = timeToNextMillis;
    }

    public void setWorklogLengthMins(long worklogLengthMins) {
        this.worklogLengthMins = worklogLengthMins;
    }

    public void setTimeStamp(long timeStamp) {
        this.timeStamp = timeStamp;
    }

    public void setWasExtended(boolean wasExtended) {
        this.wasExtended = wasExtended;
    }

    public void setIssueKey(String issueKey) {
        this.issueKey = issueKey;
    }

    public long getWorklogId() {
        return worklogId;
    }

    public long getTimeToNextMillis() {
        return timeToNextMillis;
    }

    public long getWorklogLengthMins() {
        return worklogLengthMins;
    }

    public long getTimeStamp() {
        return timeStamp;
    }

    public boolean isWasExtended() {
        return wasExtended;
    }

    public String getIssueKey() {
        return issueKey;
    }

    public String getErrorType() {
        return errorType;
    }

    public long getNextAttemptAfter() {
        return nextAttemptAfter;
    }

    public long getWorklogLengthMillis() {
        return worklogLengthMillis;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getActions() {
        return actions;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        // The label printed differs from the class name, so log searches for these objects should
        // use this label.
        return "IssueTrackWithWorklogResponseDtoV2{" +
                "success=" + success +
                ", message='" + message + '\'' +
                ", worklogId=" + worklogId +
                ", timeToNextMillis=" + timeToNextMillis +
                ", worklogLengthMins=" + worklogLengthMins +
                ", timeStamp=" + timeStamp +
                ", wasExtended=" + wasExtended +
                ", issueKey='" + issueKey + '\'' +
                ", errorType='" + errorType + '\'' +
                ", nextAttemptAfter=" + nextAttemptAfter +
                ", worklogLengthMillis=" + worklogLengthMillis +
                ", timestamp=" + timestamp +
                ", actions='" + actions + '\'' +
                '}';
    }
}
