package com.ralvovo.model;

import java.util.ArrayList;
import java.util.Collection;

/** Who deleted which events, and when (the last delete seen by the event store). */
public class AccountInfo {
    private final ArrayList<String> deletedEventIds = new ArrayList<>();
    private String deletedBy = "", deletedAt = "";

    public AccountInfo() {}

    public AccountInfo(Collection<String> ids, String deletedBy, String deletedAt) {
        if (ids != null) deletedEventIds.addAll(ids);
        this.deletedBy = deletedBy; this.deletedAt = deletedAt;
    }

    public Collection<String> getDeletedEventIds() { return deletedEventIds; }
    public String getDeletedBy() { return deletedBy; }
    public String getDeletedAt() { return deletedAt; }
}
