package com.ralvovo.model;

/** Playback state of a camera's live view. */
public class DeviceState {
    public enum PlayState { PREPARED, PLAYING, PAUSED }
}
