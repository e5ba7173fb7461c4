/*
 * Holds the signed-in user's identity, email-verification flag and event-mail subscription as
 * plain mutable fields with getters and setters. Being Serializable lets the whole object be
 * written out and read back.
 */
package com.ralvovo.model;

import java.io.Serializable;

/** The signed-in user's own profile. */
public class UserProfile implements Serializable {
    /**
     * All strings start as null until a setter runs, and nothing here checks or trims them.
     */
    private String uid, email, firstName, lastName, eventLabel;
    private boolean emailVerified, eventSubscribed;

    /**
     * AppSession.isOwner compares an OPU's owner uid with this value.
     */
    public String getUid() { return uid; }
    public void setUid(String v) { uid = v; }
    public String getEmail() { return email; }
    public void setEmail(String v) { email = v; }
    public String getFirstName() { return firstName; }
    public void setFirstName(String v) { firstName = v; }
    public String getLastName() { return lastName; }
    public void setLastName(String v) { lastName = v; }
    public boolean isEmailVerified() { return emailVerified; }
    public void setEmailVerified(boolean v) { emailVerified = v; }
    /** Label of the event-mail subscription shown on the profile screen. */
    public String getEventLabel() { return eventLabel; }
    public void setEventLabel(String v) { eventLabel = v; }
    public boolean isEventSubscribed() { return eventSubscribed; }
    public void setEventSubscribed(boolean v) { eventSubscribed = v; }
}
