/*
 * Mirrors ThreadModel field for field, except that groupObject is a plain string rather than a
 * GroupModel, and keeps the same constructor order and accessors. Nothing here converts between
 * that string and a GroupModel, so the value is stored and returned exactly as given.
 */
package com.app.papplite.Model;

public class ThreadModelSupport {

    String combineUid;
    String dateTime;
    String groupID;
    /**
     * Any string is accepted; nothing here parses it or checks its format, so it holds whatever
     * the caller supplied.
     */
    String groupObject;
    String isGroupThread;
    /**
     * Defaults to false with the no-argument constructor, as in ThreadModel.
     */
    boolean isLastMsgSeen;
    String lastMessage;
    String senderUid;
    /**
     * Held by reference, so edits to the passed Profile show through.
     */
    Profile snederObject;

    public ThreadModelSupport() {
    }

    /**
     * Same argument order as ThreadModel's constructor, so a call written for one fits the other
     * only if the fourth argument is a String.
     */
    public ThreadModelSupport(String combineUid, String dateTime, String groupID, String groupObject, String isGroupThread, boolean isLastMsgSeen, String lastMessage, String senderUid, Profile snederObject) {
        this.combineUid = combineUid;
        this.dateTime = dateTime;
        this.groupID = groupID;
        this.groupObject = groupObject;
        this.isGroupThread = isGroupThread;
        this.isLastMsgSeen = isLastMsgSeen;
        this.lastMessage = lastMessage;
        this.senderUid = senderUid;
        this.snederObject = snederObject;
    }

    public String getCombineUid() {
        return combineUid;
    }

    public String getDateTime() {
        return dateTime;
    }

    public String getGroupID() {
        return groupID;
    }

    public String getGroupObject() {
        return groupObject;
    }

    public String getIsGroupThread() {
        return isGroupThread;
    }

    public boolean getIsLastMsgSeen() {
        return isLastMsgSeen;
    }

    public String getLastMessage() {
        return lastMessage;
    }

    public String getSenderUid() {
        return senderUid;
    }

    public Profile getSnederObject() {
        return snederObject;
    }

    public void setCombineUid(String combineUid) {
        this.combineUid = combineUid;
    }

    public void setDateTime(String dateTime) {
        this.dateTime = dateTime;
    }

    public void setGroupID(String groupID) {
        this.groupID = groupID;
    }

    public void setGroupObject(String groupObject) {
        this.groupObject = groupObject;
    }

    public void setIsGroupThread(String isGroupThread) {
        this.isGroupThread = isGroupThread;
    }

    public void setIsLastMsgSeen(boolean isLastMsgSeen) {
        this.isLastMsgSeen = isLastMsgSeen;
    }

    public void setLastMessage(String lastMessage) {
        this.lastMessage = lastMessage;
    }

    public void setSenderUid(String senderUid) {
        this.senderUid = senderUid;
    }

    public void setSnederObject(Profile snederObject) {
        this.snederObject = snederObject;
    }
}
