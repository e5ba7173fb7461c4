package com.ralvovo.utils;

/** Build variant of the app; the lite variant hides insta video and meeting. */
public class AppVariant {
    private static AppVariant instance;
    private boolean lite = Boolean.getBoolean("app.lite");

    public static synchronized AppVariant getInstance() {
        if (instance == null) instance = new AppVariant();
        return instance;
    }

    public boolean isLite() { return lite; }
}
