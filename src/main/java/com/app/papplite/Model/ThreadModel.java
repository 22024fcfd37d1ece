/*
 * Describes a conversation thread entry: a combined uid, a date-time string, a group id with an
 * embedded group object, a group-thread marker kept as a string, whether the last message was
 * seen, the last message text, the sender uid and the sender's profile. Reading or writing one
 * instance carries the nested GroupModel and Profile along with it.
 */
package com.app.papplite.Model;

public class ThreadModel {
    String combineUid;
    String dateTime;
    String groupID;
    GroupModel groupObject;
    /**
     * A string, not a boolean like isLastMsgSeen; nothing here checks it against groupID or
     * groupObject.
     */
    String isGroupThread;
    /**
     * Defaults to false with the no-argument constructor.
     */
    boolean isLastMsgSeen;
    String lastMessage;
    String senderUid;
    Profile snederObject;

    public ThreadModel() {
    }

    /**
     * Arguments follow the field order one to one, and the nested objects are stored by reference,
     * so changes to the passed GroupModel or Profile show through this thread.
     */
    public ThreadModel(String combineUid, String dateTime, String groupID, GroupModel groupObject, String isGroupThread, boolean isLastMsgSeen, String lastMessage, String senderUid, Profile snederObject) {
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

    public GroupModel getGroupObject() {
        return groupObject;
    }

    public String getIsGroupThread() {
        return isGroupThread;
    }

    /**
     * The getIs prefix gives the bean property isLastMsgSeen, which matches the field name.
     */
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

    public void setGroupObject(GroupModel groupObject) {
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
