/*
 * setupChart must run first. It installs the single data set that addEntry (live samples) and
 * setChartData (a whole recording) append to. levelOf, combine and iconRes turn measured values
 * into a severity and its icon.
 */
package com.ralvovo.dragon.l4.chart.renderer

import android.content.Context
import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat
import com.github.mikephil.charting.charts.LineChart
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.data.LineData
import com.github.mikephil.charting.data.LineDataSet
import com.ralvovo.dragon.R
import com.ralvovo.dragon.health.comgo.common.model.MetricType

/** Draws ECG samples on a LineChart and rates measured values. */
object ChartRenderer {
    /**
     * The declaration order, from mildest to most severe, is what combine compares.
     */
    enum class Level { NORMAL, WARNING, DANGER }

    /** Entries kept on a live chart: 4 s of plotted samples (every second one of 250 per second). */
    const val WINDOW = 500

    fun setupChart(context: Context, chart: LineChart) {
        val set = LineDataSet(ArrayList(), "ECG")
        set.color = ContextCompat.getColor(context, R.color.theme_color)
        chart.data = LineData(set)
    }

    /**
     * If setupChart has not run, chart.data is null and the sample is dropped. Otherwise the
     * oldest entry is removed once the set grows past WINDOW, so the live chart never holds more
     * than 500 entries.
     */
    fun addEntry(chart: LineChart, x: Int, sample: Int) {
        val set = chart.data?.getDataSetByIndex(0) ?: return
        set.addEntry(Entry(x.toFloat(), sample.toFloat()))
        if (set.entryCount > WINDOW) set.removeFirst()
        chart.notifyDataSetChanged()
        chart.invalidate()
    }

    /** The whole recording, every second sample. */
    fun setChartData(chart: LineChart, ecgData: List<Int>) {
        val set = chart.data?.getDataSetByIndex(0) ?: return
        // x is the sample's index, so 1000 samples become 500 entries at x = 0, 2, …, 998. They
        // are appended after any entries already in the set.
        for (i in ecgData.indices step 2) set.addEntry(Entry(i.toFloat(), ecgData[i].toFloat()))
        chart.notifyDataSetChanged()
        chart.invalidate()
    }

    /**
     * The normal range is checked first, so a value in both ranges counts as NORMAL. A value in
     * neither range counts as DANGER.
     */
    fun levelOf(type: MetricType, value: Int) = when (value) {
        in type.normal -> Level.NORMAL
        in type.warning -> Level.WARNING
        else -> Level.DANGER
    }

    /**
     * Returns the more severe of the two levels. For example, WARNING and DANGER give DANGER;
     * equal levels return a.
     */
    fun combine(a: Level, b: Level) = if (a >= b) a else b

    @DrawableRes
    fun iconRes(level: Level) = when (level) {
        Level.NORMAL -> R.drawable.comgo_level_normal
        Level.WARNING -> R.drawable.comgo_level_warning
        Level.DANGER -> R.drawable.comgo_level_danger
    }
}
