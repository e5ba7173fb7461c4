/*
 * Holds a serializable emergency or authority contact: an id, a name, a phone number, a type
 * string that defaults to "0", and a notifyBy int. NOTIFY_SMS and NOTIFY_BOTH name two notifyBy
 * values, and notifyBy is 0 unless the constructor or setter sets it. smsValid starts true, and no
 * method here changes it.
 */
package com.ralvovo.model;

import java.io.Serializable;

/** An emergency contact or local authority number of an OPU. */
public class Contact implements Serializable {
    public static final int NOTIFY_SMS = 1, NOTIFY_BOTH = 2;
    private String id, firstName, lastName, phoneNumber, type = "0";
    private int notifyBy;
    private boolean smsValid = true;

    public Contact() {}

    /**
     * Leaves type at "0", so a contact built here is an emergency contact until setType is called.
     */
    public Contact(String id, String firstName, String lastName, String phoneNumber, int notifyBy) {
        this.id = id; this.firstName = firstName; this.lastName = lastName; this.phoneNumber = phoneNumber; this.notifyBy = notifyBy;
    }

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getFirstName() { return firstName; }
    public void setFirstName(String v) { firstName = v; }
    public String getLastName() { return lastName; }
    public void setLastName(String v) { lastName = v; }
    public String getPhoneNumber() { return phoneNumber; }
    public void setPhoneNumber(String v) { phoneNumber = v; }
    /** "0" an emergency contact, "1" the local authority number. */
    public String getType() { return type; }
    public void setType(String v) { type = v; }
    public int getNotifyBy() { return notifyBy; }
    public void setNotifyBy(int v) { notifyBy = v; }
    /** Whether the number can receive SMS. */
    public boolean isSmsValid() { return smsValid; }
}
