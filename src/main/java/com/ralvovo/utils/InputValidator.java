package com.ralvovo.utils;

/** Checks of what users type. */
public class InputValidator {
    private InputValidator() {}

    /** Digits with optional separators (space, '-', '.', parentheses) and one leading '+'. */
    public static boolean isValidPhoneChars(String s) {
        return s != null && s.matches("\\+?[0-9 ()\\-.]+") && s.replaceAll("[^0-9]", "").length() > 0;
    }

    /** A display name: letters, digits, spaces and . ' - _ only (any script). */
    public static boolean isValidName(String s) {
        return s != null && !s.trim().isEmpty() && s.matches("[\\p{L}\\p{M}\\p{N} .'\\-_]+");
    }

    /** A device serial: 8 to 20 letters or digits. */
    public static boolean isSerialNumberValid(String s) { return s != null && s.trim().matches("[A-Za-z0-9]{8,20}"); }

    /** A Wi-Fi (WPA) pass phrase: 8 to 63 printable ASCII characters. */
    public static boolean isPasswordValid(CharSequence s) {
        return s != null && s.length() >= 8 && s.length() <= 63 && s.toString().matches("[\\x20-\\x7E]+");
    }
}
