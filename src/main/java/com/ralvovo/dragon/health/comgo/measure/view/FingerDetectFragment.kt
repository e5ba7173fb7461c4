/*
 * Shows the finger-detection screen of a measurement in one of two modes, chosen by the boolean
 * that newInstance stores under ARGUMENT_1 in the arguments bundle. onViewCreated binds the three
 * views and draws the battery icon from the controller's current battery info. It then sets the
 * image, text and text color for the mode and observes the controller's measure events for the
 * view's lifetime. Only REFRESH_BATTERY events change the screen, and only when their data is a
 * ComgoBatteryInfo.
 */
package com.ralvovo.dragon.health.comgo.measure.view

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import com.ralvovo.dragon.R
import com.ralvovo.dragon.health.comgo.common.model.ComgoBatteryInfo
import com.ralvovo.dragon.health.comgo.measure.model.MeasureController.MeasureEventType
import app.logging.AppLogger

class FingerDetectFragment : MeasureBaseFragment() {
    private lateinit var centerImageView: ImageView
    private lateinit var batteryImageView: ImageView
    private lateinit var detectingTextView: TextView

    override fun onCreateView(
        inflater: LayoutInflater,
        parent: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(
            R.layout.fragment_comgo_measure_detect_1,
            parent,
            false
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        centerImageView = view.findViewById(R.id.comgo_detect_finger_image_view)
        batteryImageView = view.findViewById(R.id.comgo_battery_level_image_view)
        detectingTextView = view.findViewById(R.id.comgo_detect_finger_text_view)

        // Draws the icon once from the stored info, so it shows before the first REFRESH_BATTERY
        // event arrives; showBattery uses batteryImageView, so this must follow the findViewById
        // calls.
        showBattery(measureController.batteryInfo)

        // A missing bundle and a missing key both give false, so a fragment built without
        // newInstance shows the clip-on prompt.
        val measuring = arguments?.getBoolean(ARGUMENT_1, false) ?: false

        if (measuring) {
            centerImageView.setImageResource(R.drawable.comgo_intro_2_img)
            detectingTextView.text = getString(R.string.measuring_)
            detectingTextView.setTextColor(
                ContextCompat.getColor(
                    context!!,
                    R.color.theme_color
                )
            )
        } else {
            centerImageView.setImageResource(R.drawable.comgo_link_device_connect)
            detectingTextView.text = getString(R.string.clip_the_device_onto_your_right_index_finger_)
            detectingTextView.setTextColor(
                ContextCompat.getColor(context!!, R.color.app_text)
            )
        }

        // Observing with viewLifecycleOwner ties the subscription to this view, so it ends when
        // the view is destroyed and a recreated view registers its own observer.
        measureController.measureEvent.observe(viewLifecycleOwner, Observer { event ->
            event?.let {
                AppLogger.log("Observed ${it.type}")
                when (it.type) {
                    MeasureEventType.REFRESH_BATTERY -> {
                        val info = it.data
                        if (info is ComgoBatteryInfo) {
                            showBattery(info)
                        } else {
                            AppLogger.log("$it is not battery data")
                        }
                    }
                    else -> {}
                }
            }
        })
    }

    /**
     * A null battery info is drawn as level 0, so the icon is whatever batteryLevelIcon returns
     * for 0.
     */
    private fun showBattery(battery: ComgoBatteryInfo?) {
        batteryImageView.setImageResource(measureController.batteryLevelIcon(battery?.level ?: 0))
    }

    companion object {
        private const val ARGUMENT_1 = "ARGUMENT_1"

        /**
         * With measuring true the screen shows the measuring image and theme-colored text; with
         * false it shows the prompt to clip the device on.
         */
        fun newInstance(measuring: Boolean): Fragment {
            val arguments = Bundle()
            arguments.putBoolean(ARGUMENT_1, measuring)

            val fragment = FingerDetectFragment()
            fragment.arguments = arguments

            return fragment
        }
    }
}
