/*
 * Plots a live raw ECG trace during a measurement and shows the countdown. onViewCreated binds the
 * views, sets up the chart through ChartRenderer and wires Done to stop the measurement. It then
 * observes the controller's events: REFRESH_RAW batches go to drawRawData and MEASURE_COUNTER_DOWN
 * updates the counter. sampleIndex is shared by all batches, so thinning and entry indices
 * continue from one batch to the next.
 */
package com.ralvovo.dragon.health.comgo.measure.view

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import com.github.mikephil.charting.charts.LineChart
import com.ralvovo.dragon.R
import com.ralvovo.dragon.health.comgo.common.model.ComgoRawInfo
import com.ralvovo.dragon.health.comgo.measure.model.MeasureController.MeasureEventType
import com.ralvovo.dragon.l4.chart.renderer.ChartRenderer
import com.ralvovo.utils.DateFormatter
import app.logging.AppLogger

class RawMeasureFragment : MeasureBaseFragment() {

    private lateinit var ecgChart: LineChart
    /**
     * Running count of every sample this fragment instance has received. It is never reset, so it
     * also counts samples seen before a view was recreated.
     */
    private var sampleIndex = 0

    private lateinit var buttonDone: Button
    private lateinit var counterTextView: TextView

    private fun setupChart() {
        ChartRenderer.setupChart(context!!, ecgChart)
    }



    override fun onCreateView(
        inflater: LayoutInflater,
        parent: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_comgo_measure_raw, parent, false)
    }

    private fun observeRawData(){
        measureController.measureEvent.observe(viewLifecycleOwner, Observer {
            when {
                it?.type == MeasureEventType.REFRESH_RAW -> {
                    val data = it.data
                    if (data is ComgoRawInfo) {
                        drawRawData(data)
                    }
                    else{
                        AppLogger.log("$it is not RAW data")
                    }
                }

                it?.type == MeasureEventType.MEASURE_COUNTER_DOWN -> {
                    counterTextView.text = (it.data as Int).toString()
                }
            }
        })
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        counterTextView = view.findViewById(R.id.comgo_measure_raw_counter_text_view)
        ecgChart = view.findViewById(R.id.ecg_chart)

        // Must run before observeRawData, since drawRawData adds entries to ecgChart.
        setupChart()

        buttonDone = view.findViewById(R.id.button_done)
        // When user explicitly clicks Done, we stop the measurement
        buttonDone.setOnClickListener { measureController.stopMeasure(true) }

        val titleTime = view.findViewById<TextView>(R.id.comgo_measure_current_time_text_view)
        titleTime.text = DateFormatter.format(java.util.Date())

        observeRawData()
    }



    /**
     * Keeps only even-indexed samples, counting across batches. A first batch of 5 samples plots
     * indices 0, 2 and 4; a next batch of 3 has indices 5 to 7 and plots only 6.
     */
    private fun drawRawData(info: ComgoRawInfo){
        info.samples.forEach { rawEcg ->
            if(sampleIndex % 2 == 0){ // plot every second sample
                ChartRenderer.addEntry(ecgChart, sampleIndex, rawEcg)
            }
            sampleIndex++
        }
    }

    companion object{
        /**
         * Takes no arguments; all data reaches this screen through the controller's events.
         */
        fun newInstance(): Fragment {
            return RawMeasureFragment()
        }
    }
}
