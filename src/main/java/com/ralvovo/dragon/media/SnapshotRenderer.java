/*
 * Prefers the last frame held by a visible VideoTextureView inside the page tagged with the device
 * id. If there is none, it draws the whole view into a bitmap. The JPEG goes to a new media path
 * and is passed to the media scanner. Every failure shows the same storage alert and returns null.
 */
package com.ralvovo.dragon.media;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaScannerConnection;
import android.view.View;
import android.view.ViewGroup;

import com.ralvovo.dragon.DialogUtils;
import com.ralvovo.dragon.R;
import com.ralvovo.utils.MediaUtils;
import com.ralvovo.utils.StringUtils;

import java.io.FileOutputStream;
import java.io.IOException;

/** Saves what a camera shows as a JPEG picture on the phone and tells the user where. */
public class SnapshotRenderer {
    private final Activity activity;

    public SnapshotRenderer(Activity activity) {
        this.activity = activity;
    }

    /** Returns the saved path, or null when there was no picture or no storage. */
    public String capture(String deviceId, View view) {
        // findViewWithTag also matches the view itself. With no tagged page, the search covers the
        // whole view.
        View page = view == null ? null : view.findViewWithTag(deviceId);
        Bitmap picture = findFrame(page != null ? page : view);
        // The fallback needs a laid-out view, because a bitmap needs a positive width and height.
        if (picture == null && view != null && view.getWidth() > 0 && view.getHeight() > 0) {
            picture = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
            view.draw(new Canvas(picture));
        }
        String path = StringUtils.createMediaPath(MediaUtils.MediaType.Image);
        // A missing picture and a missing storage path give the same alert.
        if (picture == null || path == null) {
            DialogUtils.showAlert(activity, R.string.notice, R.string.no_external_storage_on_phone);
            return null;
        }
        try (FileOutputStream out = new FileOutputStream(path)) {
            // Written as JPEG at quality 90. The stream is closed by try-with-resources.
            picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            DialogUtils.showAlert(activity, R.string.notice, R.string.no_external_storage_on_phone);
            return null;
        }
        // Scanning the file makes the new picture visible to gallery apps.
        MediaScannerConnection.scanFile(activity, new String[]{path}, new String[]{"image/jpeg"}, null);
        DialogUtils.showMessage(activity, activity.getString(R.string.video_snapshot_saved, deviceId, path), false);
        return path;
    }

    /** The frame shown by a video view inside the view. */
    private static Bitmap findFrame(View view) {
        if (view instanceof VideoTextureView) {
            // A hidden video view does not count, and a visible but blank one gives null.
            return view.isShown() ? ((VideoTextureView) view).getFrame() : null;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Depth-first search: the first child subtree that holds a frame wins.
            for (int i = 0; i < group.getChildCount(); i++) {
                Bitmap b = findFrame(group.getChildAt(i));
                if (b != null) return b;
            }
        }
        return null;
    }
}
