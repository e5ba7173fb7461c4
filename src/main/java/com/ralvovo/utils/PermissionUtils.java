package com.ralvovo.utils;

import com.ralvovo.model.CameraInfo;
import com.ralvovo.model.CameraInfo2;

import sdk.client.core.DeviceManager;

/** Service-plan checks, from the plan data the cloud holds (no plan unless one is set). */
public class PermissionUtils {
    private PermissionUtils() {}

    public static class PlanChecker {
        private PlanChecker() {}

        /** End of the device's service period (ms since 1970); 0 = ended or none. */
        public static long getServiceTime(String deviceId) { return DeviceManager.getInstance().getServiceEndTime(deviceId); }

        /** Plan state 0 is the free plan (1 = paid, -1 = none). */
        public static boolean isFreePlan(String agentUid) { return DeviceManager.getInstance().getPlanState(agentUid) == 0; }

        /** The camera's live view is metered by a service plan. */
        public static boolean isPlanSupported(CameraInfo2 camera) { return camera != null && StringUtils.isNotEmpty(camera.getServiceId()); }

        /** The OPU's plan is in service ("1"); events and recordings need it. */
        public static boolean isAllowed(CameraInfo opu) { return opu != null && "1".equals(opu.getPlanStatus()); }

        /** The OPU's plan includes cloud backup. */
        public static boolean hasBackupPlan(CameraInfo opu) { return isAllowed(opu) && StringUtils.isNotEmpty(opu.getPlanName()); }
    }
}
