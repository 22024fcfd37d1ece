/*
 * Describes a group: its name, image, admin id, a date-time string and the member profiles, built
 * with either a no-argument constructor or a full one.
 */
package com.app.papplite.Model;

import java.util.ArrayList;

public class GroupModel
{

    String groupName;
    String groupImage;
    String groupAdminID;
    String dateTime;
    /**
     * Held by reference, so the constructor, setter and getter share one list instance with the
     * caller.
     */
    ArrayList<Profile> groupMembers;


    public GroupModel() {
    }

    /**
     * Arguments come in a different order from the fields (dateTime, image, members, name, admin
     * id), so passing the name first would still compile but land in dateTime.
     */
    public GroupModel(String dateTime, String groupImage, ArrayList<Profile> groupMembers, String groupName, String groupAdminID) {
        this.dateTime = dateTime;
        this.groupImage = groupImage;
        this.groupMembers = groupMembers;
        this.groupName = groupName;
        this.groupAdminID = groupAdminID;
    }


    public String getDateTime() {
        return dateTime;
    }

    public String getGroupAdminID() {
        return groupAdminID;
    }

    public String getGroupImage() {
        return groupImage;
    }

    public ArrayList<Profile> getGroupMembers() {
        return groupMembers;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setDateTime(String dateTime) {
        this.dateTime = dateTime;
    }

    public void setGroupAdminID(String groupAdminID) {
        this.groupAdminID = groupAdminID;
    }

    public void setGroupImage(String groupImage) {
        this.groupImage = groupImage;
    }

    public void setGroupMembers(ArrayList<Profile> groupMembers) {
        this.groupMembers = groupMembers;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }
}
