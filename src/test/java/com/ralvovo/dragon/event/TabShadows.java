package com.ralvovo.dragon.event;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/**
 * Lets StorageTabActivity run its children under Robolectric as Android does: the SDK-sandbox
 * check of an embedded launch is not served, and a child's getParent/finish go to its real parent.
 * Scanner plays the phone's media scanner.
 */
public class TabShadows {
    @Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false)
    public static class NoSandbox {
        @Implementation
        protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
            return false;
        }
    }

    /** The media scanner: each scanned file gets a content Uri, handed to the caller's listener on the scanner's own thread. */
    @Implements(MediaScannerConnection.class)
    public static class Scanner {
        static final List<String> scanned = new ArrayList<>();

        @Implementation
        protected static void scanFile(Context context, String[] paths, String[] mimeTypes,
                                       MediaScannerConnection.OnScanCompletedListener listener) {
            for (String path : paths) {
                scanned.add(path);
                Uri uri = Uri.parse("content://media/external/file/" + scanned.size());
                if (listener == null) continue;
                Thread scanner = new Thread(() -> listener.onScanCompleted(path, uri));
                scanner.start();
                try {
                    scanner.join();
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
        }
    }

    @Implements(Activity.class)
    public static class EmbeddedActivity extends ShadowActivity {
        private Activity parent() {
            return ReflectionHelpers.getField(realActivity, "mParent");
        }

        @Implementation
        @Override
        protected Activity getParent() {
            return parent() != null ? parent() : super.getParent();
        }

        @Implementation
        @Override
        protected void finish() {
            if (parent() != null) parent().finishFromChild(realActivity);
            else super.finish();
        }
    }
}
