// Stand-in for the charting library's line data set: the entries of one line, in x order, and its colour.
package com.github.mikephil.charting.data;

import java.util.List;

public class LineDataSet {
    private final List<Entry> entries;
    private int color = 0xFF000000;

    public LineDataSet(List<Entry> entries, String label) { this.entries = entries; }

    public void addEntry(Entry e) { entries.add(e); }

    public void removeFirst() { if (!entries.isEmpty()) entries.remove(0); }

    public int getEntryCount() { return entries.size(); }

    public List<Entry> getEntries() { return entries; }

    public int getColor() { return color; }

    public void setColor(int color) { this.color = color; }
}
