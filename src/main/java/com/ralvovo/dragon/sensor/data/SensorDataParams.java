package com.ralvovo.dragon.sensor.data;

/** Firmware and BCG parameters a hub sensor reports through SENSORDATAPARAM. */
public class SensorDataParams {
    private String bsnFirmwareVersion, wlanFirmwareVersion, fileSystemVersion;
    private String bcgVersion, runningMode, calibrationParameters, measurementDirection;

    public String getBsnFirmwareVersion() { return bsnFirmwareVersion; }
    public void setBsnFirmwareVersion(String v) { bsnFirmwareVersion = v; }
    public String getWlanFirmwareVersion() { return wlanFirmwareVersion; }
    public void setWlanFirmwareVersion(String v) { wlanFirmwareVersion = v; }
    public String getFileSystemVersion() { return fileSystemVersion; }
    public void setFileSystemVersion(String v) { fileSystemVersion = v; }
    public String getBcgVersion() { return bcgVersion; }
    public void setBcgVersion(String v) { bcgVersion = v; }
    public String getRunningMode() { return runningMode; }
    public void setRunningMode(String v) { runningMode = v; }
    public String getCalibrationParameters() { return calibrationParameters; }
    public void setCalibrationParameters(String v) { calibrationParameters = v; }
    public String getMeasurementDirection() { return measurementDirection; }
    public void setMeasurementDirection(String v) { measurementDirection = v; }
}
