/*
 * Holds a serializable user: a name, a phone number, a token and a non-smart-phone flag. The flag
 * defaults to "0". isSmartPhone treats every value except exactly "1", including null, as a smart
 * phone.
 */
package com.ralvovo.model;

import java.io.Serializable;

/** An authorized user of an OPU. */
public class Account implements Serializable {
    /**
     * The "0" default applies only to the no-argument constructor; the full constructor stores
     * whatever it is given, null included.
     */
    private String firstName, lastName, phoneNumber, accountToken, nonSmartPhoneFlag = "0";

    public Account() {}

    public Account(String firstName, String lastName, String phoneNumber, String accountToken, String nonSmartPhoneFlag) {
        this.firstName = firstName; this.lastName = lastName; this.phoneNumber = phoneNumber;
        this.accountToken = accountToken; this.nonSmartPhoneFlag = nonSmartPhoneFlag;
    }

    public void setId(String id) { }
    public String getFirstName() { return firstName; }
    public void setFirstName(String v) { firstName = v; }
    public String getLastName() { return lastName; }
    public void setLastName(String v) { lastName = v; }
    public String getPhoneNumber() { return phoneNumber; }
    public void setPhoneNumber(String v) { phoneNumber = v; }
    public String getAccountToken() { return accountToken; }
    public void setAccountToken(String v) { accountToken = v; }
    /** "1" when the user has no smart phone (SMS/voice only). */
    public String getNonSmartPhoneFlag() { return nonSmartPhoneFlag; }
    public void setNonSmartPhoneFlag(String v) { nonSmartPhoneFlag = v; }
    /**
     * Calls equals on the literal, so a null flag yields true instead of throwing.
     */
    public boolean isSmartPhone() { return !"1".equals(nonSmartPhoneFlag); }
}
