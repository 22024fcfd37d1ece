/*
 * Represents one chat message with its text, type, sender id, sender name and a date-time string,
 * plus optional priority and reply fields that only the setters fill. Equality and hashing use the
 * five constructor fields alone, so two messages agree in hash-based collections and duplicate
 * checks whenever those five match.
 */
package com.app.papplite.Model;

public class MessageModel {
    String dateTime;
    String message;
    String messageType;
    String priority;
    String replyName;
    String replyText;
    String replyType;
    String sendUid;
    String senderName;

    public MessageModel() {
    }

    /**
     * Leaves priority and the three reply fields null.
     */
    public MessageModel(String dateTime, String message, String messageType, String sendUid, String senderName) {
        this.dateTime = dateTime;
        this.message = message;
        this.messageType = messageType;
        this.sendUid = sendUid;
        this.senderName = senderName;
    }

    /**
     * Compares dateTime, message, messageType, sendUid and senderName, and ignores priority and
     * the reply fields, so two messages that differ only in replyText are equal. Each comparison
     * calls equals on this object's field, so a null in any of the five here throws
     * NullPointerException, while a null only on the other side yields false.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj==this) return true;
        // instanceof also rejects null, so equals(null) returns false without reading any field.
        if (!(obj instanceof MessageModel)) {
            return false;
        }
        MessageModel messageModel = (MessageModel) obj;
        return dateTime.equals(messageModel.dateTime) && message.equals(messageModel.message) && messageType.equals(messageModel.messageType) && sendUid.equals(messageModel.sendUid) && senderName.equals(messageModel.senderName);
    }

    /** From the same five fields as equals. */
    @Override
    public int hashCode() {
        return java.util.Objects.hash(dateTime, message, messageType, sendUid, senderName);
    }

    public String getDateTime() {
        return dateTime;
    }

    public String getMessage() {
        return message;
    }

    public String getMessageType() {
        return messageType;
    }

    public String getPriority() {
        return priority;
    }

    public String getReplyName() {
        return replyName;
    }

    public String getReplyText() {
        return replyText;
    }

    public String getReplyType() {
        return replyType;
    }

    public String getSendUid() {
        return sendUid;
    }

    public String getSenderName() {
        return senderName;
    }

    public void setDateTime(String dateTime) {
        this.dateTime = dateTime;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setMessageType(String messageType) {
        this.messageType = messageType;
    }

    public void setPriority(String priority) {
        this.priority = priority;
    }

    public void setReplyName(String replyName) {
        this.replyName = replyName;
    }

    public void setReplyText(String replyText) {
        this.replyText = replyText;
    }

    public void setReplyType(String replyType) {
        this.replyType = replyType;
    }

    public void setSendUid(String sendUid) {
        this.sendUid = sendUid;
    }

    public void setSenderName(String senderName) {
        this.senderName = senderName;
    }
}
