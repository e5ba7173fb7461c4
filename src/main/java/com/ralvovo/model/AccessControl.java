package com.ralvovo.model;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.View;
import android.widget.Toast;
import android.widget.VideoView;

import com.ralvovo.dragon.R;

import java.io.File;

/** Public-access (free tour) mode and the guards that refuse actions in it. */
public class AccessControl {
    /** Demo cameras of the tour have agent uids with this prefix. */
    public static final String MOCK_PREFIX = "demo-";
    private static boolean publicAccess;
    private static boolean projectEnded = true;

    private AccessControl() {}

    public static boolean isPublicAccess() { return publicAccess; }

    public static void setPublicAccess(boolean on) { publicAccess = on; }

    /** True (and the user is told) when the action is not allowed in public-access mode. */
    public static boolean isActionBlocked(Context context) {
        if (!publicAccess) return false;
        if (context != null) Toast.makeText(context, R.string.public_access_blocked, Toast.LENGTH_SHORT).show();
        return true;
    }

    /** True (and the user is told) once the service project has ended. */
    public static boolean isProjectEnded(Context context) {
        if (projectEnded && context != null) Toast.makeText(context, R.string.project_ended, Toast.LENGTH_LONG).show();
        return projectEnded;
    }

    public static void setProjectEnded(boolean ended) { projectEnded = ended; }

    /** Saving or sharing media asks first while touring. */
    public static boolean requiresConfirm() { return publicAccess; }

    public static boolean isMockDevice(String uid) { return publicAccess && uid != null && uid.startsWith(MOCK_PREFIX); }

    /** Points the view at the demo clip of the device (files/demo/&lt;uid&gt;.mp4), looping. */
    public static void loadMockVideo(String uid, VideoView video) {
        File clip = new File(new File(video.getContext().getFilesDir(), "demo"), uid + ".mp4");
        video.setVideoURI(Uri.fromFile(clip));
        video.setOnPreparedListener(mp -> mp.setLooping(true));
        video.setOnErrorListener((MediaPlayer mp, int what, int extra) -> true);
    }

    public static void setMockPlaying(String uid, VideoView video, boolean play) {
        if (!isMockDevice(uid)) return;
        if (play) video.start(); else video.pause();
    }

    public static void attachMockVideo(View pageRoot, VideoView video) {
        video.setVisibility(View.VISIBLE);
        if (pageRoot != null) pageRoot.invalidate();
    }

    public static void hideMockVideo(VideoView video) {
        video.stopPlayback();
        video.setVisibility(View.GONE);
    }
}
