/*
 * Shows live heart rate, blood pressure and SpO2 values during a measurement and, once a result is
 * complete, marks each value with a level light. Values come from two sources. One is the
 * ComgoHrsInfo that newInstance puts in the arguments, drawn right after the views are bound. The
 * other is the REFRESH_HRS events observed on the controller, while MEASURE_COUNTER_DOWN events
 * update the countdown text. refreshInfo is the single drawing path for both sources and needs
 * every view bound first, so the argument replay and observeMeasureData run at the end of
 * onViewCreated. The Done button asks the controller to stop the measurement with true.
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
import androidx.lifecycle.Observer
import com.ralvovo.dragon.R
import com.ralvovo.dragon.health.comgo.common.model.ComgoHrsInfo
import com.ralvovo.dragon.health.comgo.common.model.MetricType
import com.ralvovo.dragon.health.comgo.measure.model.MeasureController.MeasureEventType
import com.ralvovo.dragon.l4.chart.renderer.ChartRenderer
import com.ralvovo.utils.DateFormatter
import app.logging.AppLogger
import java.util.Date

class HrsMeasureFragment : MeasureBaseFragment() {

    private lateinit var counterTextView: TextView
    private lateinit var lightHrImageView: ImageView
    private lateinit var lightBpImageView: ImageView
    private lateinit var lightSpo2ImageView: ImageView

    private lateinit var scoreHrTextView: TextView
    private lateinit var scoreBpTextView: TextView
    private lateinit var scoreSpo2TextView: TextView

    private lateinit var noteView: ViewGroup
    private lateinit var buttonDone: Button

    /**
     * A null event and any other event type fall through the when with no effect. For
     * MEASURE_COUNTER_DOWN the data is read as an Int, so a value of 12 shows as the text 12.
     */
    private fun observeMeasureData() {
        measureController.measureEvent.observe(viewLifecycleOwner, Observer {
            when {
                it?.type == MeasureEventType.REFRESH_HRS -> {
                    val data = it.data
                    if (data is ComgoHrsInfo) {
                        refreshInfo(data)
                    } else {
                        AppLogger.log("$it is not HRS data")
                    }
                }
                it?.type == MeasureEventType.MEASURE_COUNTER_DOWN -> {
                    counterTextView.text = (it.data as Int).toString()
                }
            }
        })
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        parent: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_comgo_measure_hrs, parent, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        counterTextView = view.findViewById(R.id.comgo_measure_hrs_counter_text_view)
        lightHrImageView = view.findViewById(R.id.comgo_measure_hr_light_image_view)
        lightBpImageView = view.findViewById(R.id.comgo_measure_bp_light_image_view)
        lightSpo2ImageView = view.findViewById(R.id.comgo_measure_spo2_light_image_view)

        scoreHrTextView = view.findViewById(R.id.comgo_measure_hr_score_text_view)
        scoreBpTextView = view.findViewById(R.id.comgo_measure_bp_score_text_view)
        scoreSpo2TextView = view.findViewById(R.id.comgo_measure_spo2_score_text_view)

        // note + Done + title time
        noteView = view.findViewById(R.id.comgo_measure_hrs_note_to_next_layout)
        buttonDone = view.findViewById(R.id.button_done)
        buttonDone.setOnClickListener { measureController.stopMeasure(true) }

        val titleTime = view.findViewById<TextView>(R.id.comgo_measure_current_time_text_view)
        // The title holds the time the view was created and is not updated when later data
        // arrives.
        titleTime.text = DateFormatter.format(Date())

        // If fragment launched with data, show it immediately
        arguments?.getParcelable<ComgoHrsInfo>(ARGUMENT_1)?.let { refreshInfo(it) }

        // Registered after the argument replay, so any later REFRESH_HRS event overwrites the
        // values shown from the arguments.
        observeMeasureData()
    }

    private fun refreshInfo(data: ComgoHrsInfo) {
        // Empty data is ignored, so whatever values were shown before stay on screen.
        if (data.isEmpty) return
        AppLogger.log("refreshInfo: $data")

        scoreHrTextView.text = data.heartRate.toString()
        scoreBpTextView.text = data.bloodPressureText
        scoreSpo2TextView.text = data.spo2.toString()

        // Before completion only the three numbers change. The note, the Done label, the label
        // color and the lights are set only on a completed result, and nothing here hides them
        // again.
        if (data.isCompleted) {
            noteView.visibility = View.VISIBLE
            buttonDone.text = getString(R.string.done)

            val labelColor = ContextCompat.getColor(context!!, R.color.app_text)
            scoreHrTextView.setTextColor(labelColor)
            scoreBpTextView.setTextColor(labelColor)
            scoreSpo2TextView.setTextColor(labelColor)

            // Show a level light for each value
            lightHrImageView.visibility = View.VISIBLE
            lightBpImageView.visibility = View.VISIBLE
            lightSpo2ImageView.visibility = View.VISIBLE

            lightHrImageView.setImageResource(
                ChartRenderer.iconRes(ChartRenderer.levelOf(MetricType.HEART_RATE, data.heartRate))
            )

            // Blood pressure has a single light, so the systolic and diastolic levels are merged
            // by ChartRenderer.combine before the icon is chosen.
            val combinedBpLevel = ChartRenderer.combine(
                ChartRenderer.levelOf(MetricType.BLOOD_PRESSURE_SYS, data.systolic),
                ChartRenderer.levelOf(MetricType.BLOOD_PRESSURE_DIA, data.diastolic)
            )
            lightBpImageView.setImageResource(ChartRenderer.iconRes(combinedBpLevel))

            lightSpo2ImageView.setImageResource(
                ChartRenderer.iconRes(ChartRenderer.levelOf(MetricType.SPO2, data.spo2))
            )
        }
    }

    companion object {
        private const val ARGUMENT_1 = "ARGUMENT_1"

        /**
         * A given info is marked completed before it is stored, so the screen opens in its
         * finished state with the lights shown. The flag is set on the caller's own object. With
         * null the bundle stays empty and the screen waits for events.
         */
        fun newInstance(info: ComgoHrsInfo? = null): Fragment {
            val arguments = Bundle()
            info?.let {
                it.markCompleted(true)
                arguments.putParcelable(ARGUMENT_1, it)
            }
            val fragment = HrsMeasureFragment()
            fragment.arguments = arguments
            return fragment
        }
    }
}
