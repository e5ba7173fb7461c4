package com.ralvovo.model;

/** A device row with a check box in the storage search form. */
public class SelectableItem {
    private final String uid, name, ownerUid;
    private boolean selected;

    public SelectableItem(String uid, String name, String ownerUid, boolean selected) {
        this.uid = uid; this.name = name; this.ownerUid = ownerUid; this.selected = selected;
    }

    public String getUid() { return uid; }
    public String getName() { return name; }
    public String getOwnerUid() { return ownerUid; }
    public boolean isSelected() { return selected; }
    public void setSelected(boolean v) { selected = v; }
}
