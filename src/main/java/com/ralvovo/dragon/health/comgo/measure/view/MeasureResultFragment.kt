/*
 * Shows the outcome of a finished measurement: an ECG line chart, the current time, and a list of
 * metric rows with a value, unit and level icon. Once the view exists, it takes the analysis
 * result and ECG data from the inherited measureController and passes them to ChartRenderer and to
 * ResultAdapter. ResultAdapter builds each row from parallel companion arrays indexed by row
 * position. It also keeps an integer value array with one extra slot, so the blood pressure row
 * can merge the systolic and diastolic levels. The done button hands control back through
 * measureController.finishMeasure.
 */
package com.ralvovo.dragon.health.comgo.measure.view

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.github.mikephil.charting.charts.LineChart
import com.ralvovo.dragon.R
import com.ralvovo.dragon.health.comgo.common.model.ComgoAnalysisResult
import com.ralvovo.dragon.health.comgo.common.model.MetricType
import com.ralvovo.dragon.l4.chart.renderer.ChartRenderer
import com.ralvovo.utils.DateFormatter
import java.util.Date

class MeasureResultFragment : MeasureBaseFragment() {
    companion object {
        fun newInstance(): Fragment = MeasureResultFragment()
    }

    private lateinit var finalAnalysisResult: ComgoAnalysisResult

    private lateinit var chart: LineChart

    private lateinit var resultRecyclerView: RecyclerView

    private lateinit var buttonDone: Button

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? =
        inflater.inflate(R.layout.fragment_comgo_measure_result, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The result is read once here, and the adapter built in setupResultList keeps this same
        // object.
        finalAnalysisResult = measureController.analysisResult

        // get views
        chart = view.findViewById(R.id.ecg_chart)
        resultRecyclerView = view.findViewById(R.id.comgo_measure_result_recycler_view)

        // Only the list is hidden and a placeholder text is shown. setupResultList below still
        // runs and builds the adapter.
        if (finalAnalysisResult.isNoResult) {
            resultRecyclerView.visibility = View.GONE

            val noResultTextView =
                view.findViewById<TextView>(R.id.comgo_measure_no_result_text_view)
            noResultTextView.visibility = View.VISIBLE
        }

        buttonDone = view.findViewById(R.id.button_done)
        buttonDone.setOnClickListener {
            measureController.finishMeasure()
        }

        val currentTimeTextView =
            view.findViewById<TextView>(R.id.comgo_measure_current_time_text_view)
        // The time shown is when this view was created, formatted by DateFormatter.
        currentTimeTextView.text = DateFormatter.format(Date())

        setupEcgChart()

        setupResultList()
    }

    /**
     * The chart is configured first, then given its data, both through ChartRenderer.
     */
    private fun setupEcgChart() {
        // setup ecg chart
        ChartRenderer.setupChart(requireContext(), chart)

        // set data
        ChartRenderer.setChartData(chart, measureController.ecgData)
    }

    // region result list ========================================================================
    private fun setupResultList() {
        val ctx = requireContext()

        // create adapter
        val resultAdapter = ResultAdapter(finalAnalysisResult)

        resultRecyclerView.layoutManager = LinearLayoutManager(ctx)
        // The row count comes from fixed arrays, so it never changes while this adapter is set.
        resultRecyclerView.setHasFixedSize(true)
        // This turns off the RecyclerView's own nested scrolling.
        resultRecyclerView.isNestedScrollingEnabled = false
        resultRecyclerView.adapter = resultAdapter

        // add divider
        val dividerItemDecoration = DividerItemDecoration(ctx, DividerItemDecoration.VERTICAL)
        // `!!` throws if the divider drawable cannot be loaded.
        val drawable = ContextCompat.getDrawable(ctx, R.drawable.divider_light_gray)!!
        dividerItemDecoration.setDrawable(drawable)
        resultRecyclerView.addItemDecoration(dividerItemDecoration)
    }

    /**
     * Each row position indexes the same slot in resourceIds, labelIds, unitIds, visibilities,
     * metrics and values. Reordering one array means reordering all of them.
     */
    private class ResultAdapter(
        private val result: ComgoAnalysisResult
    ) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        companion object {
            /**
             * This array has nine entries, and its size sets getItemCount. metrics and values have
             * a tenth slot that is never a row of its own.
             */
            private val resourceIds = intArrayOf(
                R.drawable.comgo_test_day_hr,
                R.drawable.comgo_test_day_sys,
                R.drawable.comgo_test_day_spo2,

                R.drawable.comgo_test_day_elasticity,
                R.drawable.comgo_test_day_fatigue,

                R.drawable.comgo_test_day_thickness,
                R.drawable.comgo_test_day_age,

                R.drawable.comgo_test_day_stress,
                R.drawable.comgo_test_day_fati_level
            )

            // the last entry is only used to rate the diastolic pressure
            private val metrics = arrayOf(
                MetricType.HEART_RATE,
                MetricType.BLOOD_PRESSURE_SYS,
                MetricType.SPO2,

                MetricType.APG_LEVEL,
                MetricType.MTIRED,

                MetricType.BLOODCONCENTRATION,
                MetricType.BLOODAGE,

                MetricType.HRV_NLF,
                MetricType.HRV_NHF,
                MetricType.BLOOD_PRESSURE_DIA
            )

            /**
             * These are row titles, one per visible row, in the same order as resourceIds.
             */
            private val labelIds = intArrayOf(
                R.string.heart_rate,
                R.string.blood_pressure,
                R.string.blood_oxygen_saturation,

                R.string.comgo_apg_level,
                R.string.comgo_mtired,

                R.string.comgo_blood_concentration,
                R.string.comgo_blood_age,

                R.string.comgo_hrv_nlf,
                R.string.comgo_hrv_nhf
            )

            /**
             * An entry of 0 means the row has no unit, and onBindViewHolder shows an empty string
             * for it.
             */
            private val unitIds = intArrayOf(
                R.string.bmp,
                R.string.sys_dia,
                R.string.percentage_unit,

                0,
                0,

                R.string.percentage_unit,
                R.string.comgo_blood_age_unit,

                0,
                0
            )

            /**
             * These apply only to the value text. Rows 3 and 4 hide the number but still show the
             * logo, title, unit and level icon.
             */
            private val visibilities = intArrayOf(
                View.VISIBLE,
                View.VISIBLE,
                View.VISIBLE,

                View.GONE,
                View.GONE,

                View.VISIBLE,
                View.VISIBLE,

                View.VISIBLE,
                View.VISIBLE
            )
        } // end: companion

        /**
         * Ten slots: indexes 0–8 match the rows, and index 9 holds the diastolic value. Each
         * string metric becomes 0 when empty. Otherwise it is parsed as a float and rounded, so
         * "72.6" becomes 73 and "4.5" becomes 5. A non-numeric string makes toFloat throw
         * NumberFormatException.
         */
        private val values = IntArray(
            10
        ).apply {
            // `!!` throws a NullPointerException as soon as the adapter is built if hrsInfo is
            // null.
            this[0] = result.hrsInfo!!.heartRate
            this[1] = result.hrsInfo!!.systolic
            this[2] = result.hrsInfo!!.spo2
            this[3] = if (result.apgLevel.isEmpty()) {
                0
            } else {
                Math.round(result.apgLevel.toFloat())
            }
            this[4] = if (result.mtired.isEmpty()) {
                0
            } else {
                Math.round(result.mtired.toFloat())
            }
            this[5] = if (result.bloodConcentration.isEmpty()) {
                0
            } else {
                Math.round(result.bloodConcentration.toFloat())
            }
            this[6] = if (result.bloodAge.isEmpty()) {
                0
            } else {
                Math.round(result.bloodAge.toFloat())
            }
            this[7] = if (result.hrvNlf.isEmpty()) {
                0
            } else {
                Math.round(result.hrvNlf.toFloat())
            }
            this[8] = if (result.hrvNhf.isEmpty()) {
                0
            } else {
                Math.round(result.hrvNhf.toFloat())
            }
            // Diastolic goes in the last slot, matching metrics.last(), and onBindViewHolder reads
            // it with values.last().
            this[9] = result.hrsInfo!!.diastolic
        }

        override fun getItemCount(): Int {
            return resourceIds.size
        }

        override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int
        ): RecyclerView.ViewHolder {
            return ResultViewHolder.create(parent)
        }

        override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
            // The cast holds because onCreateViewHolder only ever returns a ResultViewHolder.
            val holder = viewHolder as ResultViewHolder

            holder.logoView.setImageResource(resourceIds[position])
            holder.titleView.text = holder.titleView.context.getString(labelIds[position])
            holder.unitView.text = if (unitIds[position] == 0) {
                ""
            } else {
                holder.unitView.context.getString(unitIds[position])
            }

            // The level is computed from the metric type and the rounded integer value in the same
            // slot.
            var level = ChartRenderer.levelOf(metrics[position], values[position])
            // The blood pressure row shows the text from hrsInfo instead of a single number. Its
            // level merges the systolic and diastolic levels through ChartRenderer.combine.
            if (metrics[position] == MetricType.BLOOD_PRESSURE_SYS) {
                holder.valueView.text = result.hrsInfo!!.bloodPressureText

                val levelDia = ChartRenderer.levelOf(metrics.last(), values.last())
                level = ChartRenderer.combine(level, levelDia)
            } else {
                holder.valueView.text = values[position].toString()
            }

            // The icon follows the level, including the combined level on the blood pressure row.
            holder.lightView.setImageResource(ChartRenderer.iconRes(level))

            holder.valueView.visibility = visibilities[position]
        }
    } // end: ResultAdapter

    /**
     * Finds the five child views once, when the row is inflated, so binding does not search the
     * layout again.
     */
    private class ResultViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        companion object {
            fun create(parent: ViewGroup): ResultViewHolder {
                // Inflating with attachToRoot false leaves adding the row to the parent up to the
                // RecyclerView.
                val layoutInflater = LayoutInflater.from(parent.context)
                val view =
                    layoutInflater.inflate(
                        R.layout.comgo_measure_result_item_data,
                        parent, false
                    )

                return ResultViewHolder(view)
            }
        }

        val logoView: ImageView = itemView.findViewById(R.id.comgo_result_logo_image_view)
        val titleView: TextView = itemView.findViewById(R.id.comgo_result_title_text_view)
        val unitView: TextView = itemView.findViewById(R.id.comgo_result_unit_text_view)
        val lightView: ImageView = itemView.findViewById(R.id.comgo_result_light_image_view)
        val valueView: TextView = itemView.findViewById(R.id.comgo_result_value_text_view)
    } // end: ResultViewHolder
    // endregion ================================================================================
}
