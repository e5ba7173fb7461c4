package com.ralvovo.dragon.util;

import android.util.Log;

import app.logging.AppLogger;

/** A tagged logger with its own level (android.util.Log levels); lines go through AppLogger. */
public class Logger {
    private final String tag;
    private int level;

    private Logger(String tag, int level) {
        this.tag = tag;
        this.level = level;
    }

    public static Logger create(String tag, int level) {
        return new Logger(tag, level);
    }

    /** Notes that an object has started to log. */
    public static void attach(Object owner) {
        AppLogger.log("attach " + (owner == null ? "null" : owner.getClass().getSimpleName()));
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public void debug(String msg) {
        if (level <= Log.DEBUG) {
            AppLogger.log(tag + ": " + msg);
        }
    }
}
