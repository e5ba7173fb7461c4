// Stand-in for the charting library's line data: the data sets a LineChart draws.
package com.github.mikephil.charting.data;

import java.util.Arrays;
import java.util.List;

public class LineData {
    private final List<LineDataSet> sets;

    public LineData(LineDataSet... sets) { this.sets = Arrays.asList(sets); }

    public LineDataSet getDataSetByIndex(int i) { return i < sets.size() ? sets.get(i) : null; }

    public int getDataSetCount() { return sets.size(); }
}
