package com.ralvovo.dragon.device;

/**
 * What a device edit screen tells its DeviceClickListener: which device it shows (tid "1" hub,
 * "2" camera, "3" sensor) and its current values, and how it shows a removal in progress.
 */
public interface DeviceInfoProvider {
    String getLineState();

    void setLineState(String lineState);

    String getOpuId();

    String getDeviceName();

    String getTid();

    String getDuid();

    void showRemovingProgress();

    default int getMotionSensitivity() { return 0; }

    default int getSoundSensitivity() { return 0; }

    default int getImpactSensitivity() { return 0; }

    default int getStreamCount() { return 0; }

    default int getDefaultTimeout() { return 0; }

    default int getDefaultMode() { return 0; }

    default int getMaxRetries() { return 0; }

    default int getInactiveHours() { return 0; }

    default int getDefaultFlags() { return 0; }

    default int getDefaultCode() { return 0; }
}
