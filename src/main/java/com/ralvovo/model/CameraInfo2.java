/*
 * Holds one camera's identity (its uid, agent uid and owning OPU) with its stream settings,
 * detection levels and capability strings. Resolutions and features are comma-separated lists that
 * the supports and has methods split on every call, testing each for an exact token. uid,
 * agentUid, name, opuId, opuName, channelName and features start null, and most other strings
 * start "". The setter keeps ostSize non-null. setCloudService replaces the cloud service instead
 * of editing it.
 */
package com.ralvovo.model;

import java.util.Arrays;
import java.util.List;

/** A camera. */
public class CameraInfo2 {
    /** The cloud recording service of a camera. */
    public static class CloudService {
        public String name;
        public CloudService(String name) { this.name = name; }
    }

    private String uid, agentUid, name, opuId, opuName, channelName, function = "", features, resolutions = "",
            nightVision = "0", streamMode = "", frameRate = "", bitrate = "", resolution = "", ostSize = "", serviceId = "";
    private boolean online, wired, thirdParty, broadcasting;
    private int wdr, motionSensitivity, soundSensitivity, impact;
    /**
     * Starts with an empty name, and setCloudService always builds a new instance, so
     * getCloudService never returns null.
     */
    private CloudService cloudService = new CloudService("");

    public CameraInfo2() {}

    public CameraInfo2(String uid, String agentUid, String name, String opuId) {
        this.uid = uid; this.agentUid = agentUid; this.name = name; this.opuId = opuId;
    }

    /**
     * Splits on commas without trimming, and null gives an empty list. For example, "1,3, 8"
     * yields "1", "3" and " 8", so supportsResolution8 is false because of the space. "" yields
     * one empty token.
     */
    private List<String> tokens(String csv) { return Arrays.asList(csv == null ? new String[0] : csv.split(",")); }

    public String getUid() { return uid; }
    public void setUid(String v) { uid = v; }
    public String getAgentUid() { return agentUid; }
    public void setAgentUid(String v) { agentUid = v; }
    public String getName() { return name; }
    public void setName(String v) { name = v; }
    public String getOpuId() { return opuId; }
    public void setOpuId(String v) { opuId = v; }
    public String getOpuName() { return opuName; }
    public void setOpuName(String v) { opuName = v; }
    public String getChannelName() { return channelName; }
    public void setChannelName(String v) { channelName = v; }
    /** The selected resolution/function code, e.g. "8-". */
    public String getFunction() { return function; }
    public void setFunction(String v) { function = v; }
    /** Comma-separated capability tokens (wdr, ptz, ir, ...); may be null. */
    public String getFeatures() { return features; }
    public void setFeatures(String v) { features = v; }
    public void setResolutions(String v) { resolutions = v; }
    /**
     * With resolutions "2,8-", supportsResolution2 is true and supportsResolution8 is false,
     * because "8-" is a different token.
     */
    public boolean supportsResolution1() { return tokens(resolutions).contains("1"); }
    public boolean supportsResolution2() { return tokens(resolutions).contains("2"); }
    public boolean supportsResolution3() { return tokens(resolutions).contains("3"); }
    public boolean supportsResolution4() { return tokens(resolutions).contains("4"); }
    public boolean supportsResolution5() { return tokens(resolutions).contains("5"); }
    public boolean supportsResolution6() { return tokens(resolutions).contains("6"); }
    public boolean supportsResolution7() { return tokens(resolutions).contains("7"); }
    public boolean supportsResolution8() { return tokens(resolutions).contains("8"); }
    public boolean supportsResolution9() { return tokens(resolutions).contains("9"); }
    /**
     * Appends a dash to the code, so hasAltResolution("8") matches the token "8-" but not "8".
     */
    public boolean hasAltResolution(String code) { return tokens(resolutions).contains(code + "-"); }
    public boolean hasSoundDetect() { return tokens(features).contains("sound_detect"); }
    /**
     * Motion detection is reported by the "pir" token.
     */
    public boolean hasMotionDetect() { return tokens(features).contains("pir"); }
    public boolean hasImpactDetect() { return tokens(features).contains("impact"); }
    public boolean isOnline() { return online; }
    public void setOnline(boolean v) { online = v; }
    public boolean isWired() { return wired; }
    public void setWired(boolean v) { wired = v; }
    public boolean isThirdParty() { return thirdParty; }
    public void setThirdParty(boolean v) { thirdParty = v; }
    public boolean isBroadcasting() { return broadcasting; }
    public void setBroadcast(boolean v) { broadcasting = v; }
    public void setDiskAvailable(boolean v) { }
    public int getWdr() { return wdr; }
    public void setWdr(int v) { wdr = v; }
    public int getMotionSensitivity() { return motionSensitivity; }
    public void setMotionSensitivity(int v) { motionSensitivity = v; }
    public int getSoundSensitivity() { return soundSensitivity; }
    public void setSoundSensitivity(int v) { soundSensitivity = v; }
    public int getImpact() { return impact; }
    public void setImpact(int v) { impact = v; }
    public String getNightVision() { return nightVision; }
    public void setNightVision(String v) { nightVision = v; }
    public String getStreamMode() { return streamMode; }
    public void setStreamMode(String v) { streamMode = v; }
    public String getFrameRate() { return frameRate; }
    public void setFrameRate(String v) { frameRate = v; }
    public String getBitrate() { return bitrate; }
    public void setBitrate(String v) { bitrate = v; }
    /** Current resolution code (a key of ResolutionMap.resolutionLabels). */
    public String getResolution() { return resolution; }
    public void setResolution(String v) { resolution = v; }
    /** On-screen-text size index; never null ("" = not supported). */
    public String getOstSize() { return ostSize; }
    public void setOstSize(String v) { ostSize = v == null ? "" : v; }
    public String getServiceId() { return serviceId; }
    public void setServiceId(String v) { serviceId = v; }
    public CloudService getCloudService() { return cloudService; }
    /**
     * Builds a new object, so a CloudService a caller got earlier keeps the old name.
     */
    public void setCloudService(String name) { cloudService = new CloudService(name); }
}
