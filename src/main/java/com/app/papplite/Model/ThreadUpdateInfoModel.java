/*
 * Wraps a single GroupModel, held by reference and null after the no-argument constructor, with
 * one getter and one setter for it.
 */
package com.app.papplite.Model;

public class ThreadUpdateInfoModel {

    GroupModel groupObject;

    public ThreadUpdateInfoModel() {
    }

    public ThreadUpdateInfoModel(GroupModel groupObject) {
        this.groupObject = groupObject;
    }

    public GroupModel getGroupObject() {
        return groupObject;
    }

    public void setGroupObject(GroupModel groupObject) {
        this.groupObject = groupObject;
    }
}
