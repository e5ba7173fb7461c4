/*
 * Adds the sharer's name, a display name and a user uid to a CameraInfo2. The constructor passes
 * agentUid as both the uid and the agent uid, and displayName as the name. getName and
 * getDisplayName therefore start equal but are stored separately.
 */
package com.ralvovo.model;

/** A phone camera a friend shares ("Insta video"). */
public class InstaVideo extends CameraInfo2 {
    private String sharerName, displayName, userUid;

    public InstaVideo() {}

    public InstaVideo(String agentUid, String opuId, String userUid, String sharerName, String displayName) {
        super(agentUid, agentUid, displayName, opuId);
        this.userUid = userUid; this.sharerName = sharerName; this.displayName = displayName;
    }

    public String getSharerName() { return sharerName; }
    public void setSharerName(String v) { sharerName = v; }
    public String getDisplayName() { return displayName; }
    public void setDisplayName(String v) { displayName = v; }
    public String getUserUid() { return userUid; }
    public void setUserUid(String v) { userUid = v; }
}
