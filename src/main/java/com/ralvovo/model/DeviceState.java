package com.ralvovo.model;

/** Playback state of a camera's live view. */
public class DeviceState {
    public enum PlayState { PREPARED, PLAYING, PAUSED }

    private PlayState playState = PlayState.PREPARED;

    public PlayState getPlayState() { return playState; }
    public void setPlayState(PlayState s) { playState = s; }
}
