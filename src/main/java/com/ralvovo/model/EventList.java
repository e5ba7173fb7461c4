package com.ralvovo.model;

import java.util.ArrayList;

/** One page of event query results for an OPU. */
public class EventList {
    /** Told when a row's check box changes. */
    public interface ListCheckListener { void onCheckChanged(); }

    private String opuId;
    private int totalCount;
    private final ArrayList<EventRecord> events = new ArrayList<>();

    public EventList(String opuId, int totalCount) { this.opuId = opuId; this.totalCount = totalCount; }

    public String getOpuId() { return opuId; }
    /** Records loaded so far. */
    public int getCount() { return events.size(); }
    /** Records the query matches in all. */
    public int getTotalCount() { return totalCount; }
    public void setTotalCount(int v) { totalCount = v; }
    public ArrayList<EventRecord> getEvents() { return events; }
}
