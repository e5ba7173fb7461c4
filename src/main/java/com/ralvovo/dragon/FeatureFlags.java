package com.ralvovo.dragon;

import android.content.res.Configuration;
import android.content.res.Resources;

import com.ralvovo.model.CameraInfo;

/** Build-time feature switches, read from the app's bool resources. */
public final class FeatureFlags {
    private FeatureFlags() {
    }

    public static final class FeatureChecker {
        private FeatureChecker() {
        }

        private static Resources res() {
            return OGApplication.getInstance().getResources();
        }

        /** True on a large screen (smallest width of 600 dp or more). */
        public static boolean isTablet() {
            Configuration config = res().getConfiguration();
            return config.smallestScreenWidthDp >= 600;
        }

        public static boolean isPushEnabled() {
            return res().getBoolean(R.bool.feature_push);
        }

        public static boolean isBroadcastEnabled() {
            return res().getBoolean(R.bool.feature_broadcast);
        }

        /** The feature-phone (non-smart-phone) user option. */
        public static boolean isNonSmartPhoneEnabled() {
            return res().getBoolean(R.bool.feature_non_smart_phone);
        }

        public static boolean isEnabled(FeatureKey key) {
            switch (key) {
                case HOME_PAGE_DEMO_TILE: return res().getBoolean(R.bool.feature_home_page_demo_tile);
                case OPU_DETAIL_PAGE_SERVICE_PLAN_DETAIL: return res().getBoolean(R.bool.feature_service_plan_detail);
                case INTEGRATION_3RD_PARTY_DEVICE: return res().getBoolean(R.bool.feature_3rd_party_device);
                default: return res().getBoolean(R.bool.feature_dropbox);
            }
        }

        /** The feature is on and there is a device to offer it for. */
        public static boolean isEnabledFor(FeatureKey key, CameraInfo device) {
            return device != null && isEnabled(key);
        }
    }
}
