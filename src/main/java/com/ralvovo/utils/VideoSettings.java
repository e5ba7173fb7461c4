package com.ralvovo.utils;

/** Playback figures shared by the players. */
public class VideoSettings {
    /** Average frame rate of recorded clips, frames per second. */
    public static int aveFps = 15;

    private VideoSettings() {}
}
