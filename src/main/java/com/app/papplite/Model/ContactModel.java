/*
 * Holds a contact's name, number and a selection flag. Equality and hashing both use only name and
 * number, so collections treat two entries with the same pair as one contact.
 */
package com.app.papplite.Model;

/**
 * One phone contact. Equality uses name and number only, so the same entry listed twice by the
 * contacts provider counts once; the selected flag is left out.
 */
public class ContactModel {
    String name;
    String number;
    boolean selected;

    public ContactModel(String name, String number) {
        this.name = name;
        this.number = number;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) return true;
        if (!(obj instanceof ContactModel)) {
            return false;
        }
        ContactModel contactModel = (ContactModel) obj;
        return name.equals(contactModel.name) && number.equals(contactModel.number);
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields that equals compares, so equal contacts always hash alike and
        // a HashSet keeps one copy. A null name or number throws a NullPointerException both here
        // and in equals.
        return name.hashCode() * 31 + number.hashCode();
    }

    public String getName() {
        return name;
    }

    public String getNumber() {
        return number;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
