package com.ralvovo.dragon.event;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

/**
 * Lets StorageTabActivity run its children under Robolectric as Android does: the SDK-sandbox
 * check of an embedded launch is not served, and a child's getParent/finish go to its real parent.
 */
public class TabShadows {
    @Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false)
    public static class NoSandbox {
        @Implementation
        protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
            return false;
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
