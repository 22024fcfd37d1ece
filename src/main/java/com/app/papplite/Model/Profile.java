/*
 * Describes a user: name, phone, image, uid, device token, three role flags, an active marker held
 * as a string, a last-ten-digit string, a date-time string and an organization code. Fields are
 * public and also have accessors, and the class is Serializable so instances can go through Java
 * object serialization.
 */
package com.app.papplite.Model;

import java.io.Serializable;

public class Profile implements Serializable {
    public String name;
    public String phoneNumber;
    public String image;
    public String uid;
    public String fcmDeviceToken;
    /**
     * The three role flags are independent booleans, and nothing here stops more than one from
     * being true; each is false after the no-argument constructor.
     */
    public boolean isMedicalProfessional;
    public boolean isPatient;
    public boolean isPatientFamilyMemeber;
    /**
     * Kept as a string rather than a boolean, unlike the role flags, so its values are whatever
     * the writer stores.
     */
    public String isUserActive;
    /**
     * Stored as given; nothing here derives it from phoneNumber.
     */
    public String lastTenDigit;
    public String dateTime;
    public String organizationCode;

    public Profile() {
    }

    /**
     * Sets every field except organizationCode, which stays null until setOrganizationCode is
     * called.
     */
    public Profile(String name, String phoneNumber, String image, String uid, String fcmDeviceToken, boolean isMedicalProfessional, boolean isPatient, boolean isPatientFamilyMemeber, String isUserActive, String lastTenDigit, String dateTime) {
        this.name = name;
        this.phoneNumber = phoneNumber;
        this.image = image;
        this.uid = uid;
        this.fcmDeviceToken = fcmDeviceToken;
        this.isMedicalProfessional = isMedicalProfessional;
        this.isPatient = isPatient;
        this.isPatientFamilyMemeber = isPatientFamilyMemeber;
        this.isUserActive = isUserActive;
        this.lastTenDigit = lastTenDigit;
        this.dateTime = dateTime;
    }

    public String getDateTime() {
        return dateTime;
    }

    public String getFcmDeviceToken() {
        return fcmDeviceToken;
    }

    public String getImage() {
        return image;
    }

    /**
     * The getIs prefix gives the JavaBeans property name isMedicalProfessional, matching the
     * field; the other two flags follow the same pattern.
     */
    public boolean getIsMedicalProfessional() {
        return isMedicalProfessional;
    }

    public boolean getIsPatient() {
        return isPatient;
    }

    public boolean getIsPatientFamilyMemeber() {
        return isPatientFamilyMemeber;
    }

    public String getIsUserActive() {
        return isUserActive;
    }

    public String getLastTenDigit() {
        return lastTenDigit;
    }

    public String getName() {
        return name;
    }

    public String getOrganizationCode() {
        return organizationCode;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public String getUid() {
        return uid;
    }

    public void setDateTime(String dateTime) {
        this.dateTime = dateTime;
    }

    public void setFcmDeviceToken(String fcmDeviceToken) {
        this.fcmDeviceToken = fcmDeviceToken;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public void setIsMedicalProfessional(boolean isMedicalProfessional) {
        this.isMedicalProfessional = isMedicalProfessional;
    }

    public void setIsPatient(boolean isPatient) {
        this.isPatient = isPatient;
    }

    public void setIsPatientFamilyMemeber(boolean isPatientFamilyMemeber) {
        this.isPatientFamilyMemeber = isPatientFamilyMemeber;
    }

    public void setIsUserActive(String isUserActive) {
        this.isUserActive = isUserActive;
    }

    public void setLastTenDigit(String lastTenDigit) {
        this.lastTenDigit = lastTenDigit;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setOrganizationCode(String organizationCode) {
        this.organizationCode = organizationCode;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }
}
