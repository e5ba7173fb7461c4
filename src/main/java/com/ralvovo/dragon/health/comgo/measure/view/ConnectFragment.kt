/*
 * Shows the device connection screen in one of two modes, chosen by the boolean argument set in
 * newInstance. In connecting mode it uses grey styling, a progress text and an empty battery icon.
 * In connected mode it uses theme styling and a button that starts measurement on
 * measureController, the controller provided by MeasureBaseFragment. In both modes it observes the
 * controller's events while its view exists and redraws the battery icon on REFRESH_BATTERY.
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
import com.ralvovo.dragon.health.comgo.common.model.ComgoBatteryInfo
import com.ralvovo.dragon.health.comgo.measure.model.MeasureController
import timber.log.Timber

class ConnectFragment: MeasureBaseFragment() {

    private lateinit var centerImageView: ImageView
    private lateinit var bluetoothImageView: ImageView
    private lateinit var batteryImageView: ImageView
    private lateinit var measureButton: Button
    private lateinit var deviceNameTextView: TextView
    private lateinit var connectingTextView: TextView

    companion object Factory {
        /**
         * The flag travels in the arguments bundle, so it is still there when the system recreates
         * the fragment.
         */
        fun newInstance(connected: Boolean): Fragment {
            val args = Bundle()
            args.putBoolean("ARGUMENT_1", connected)
            val fragment = ConnectFragment()
            fragment.setArguments(args)
            return fragment
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_comgo_measure_connect, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        centerImageView = view.findViewById(R.id.comgo_device_connect_image_view)
        bluetoothImageView = view.findViewById(R.id.comgo_bluetooth_image_view)
        batteryImageView = view.findViewById(R.id.comgo_battery_level_image_view)
        measureButton = view.findViewById(R.id.comgo_start_measure_button)
        connectingTextView = view.findViewById(R.id.connecting_text_view)
        deviceNameTextView = view.findViewById(R.id.comgo_device_name_text_view)
        // Missing arguments or a missing key both yield false, which means connecting mode.
        val connected = arguments?.getBoolean("ARGUMENT_1", false)?: false
        if (connected) {
            // context is present here because onViewCreated runs only while the fragment is
            // attached.
            deviceNameTextView.setTextColor(ContextCompat.getColor(context!!, R.color.theme_color))
            centerImageView.setImageResource(R.drawable.comgo_connect_device_connected)

            bluetoothImageView.setImageResource(R.drawable.comgo_bluetooth_linked)
            connectingTextView.visibility = View.GONE
            measureButton.visibility = View.VISIBLE
            measureButton.setOnClickListener {
                // The activity learns of the states that follow through its own viewStates
                // observer and swaps fragments in response.
                measureController.start()
            }
        } else {
            deviceNameTextView.setTextColor(ContextCompat.getColor(context!!, R.color.gray_text))
            centerImageView.setImageResource(R.drawable.comgo_connect_device_connecting)
            bluetoothImageView.setImageResource(R.drawable.comgo_bluetooth_grey)
            measureButton.visibility = View.GONE
            connectingTextView.visibility = View.VISIBLE
            // Only connecting mode resets the battery icon. Connected mode keeps the layout's
            // image until a battery event arrives.
            batteryImageView.setImageResource(R.drawable.comgo_battery_0)
        }

        // viewLifecycleOwner removes this observer when the view is destroyed, so events never
        // reach views from a replaced fragment.
        measureController.measureEvent.observe(viewLifecycleOwner, Observer<MeasureController.MeasureEvent> {
            it?.let { event ->
                Timber.d("Observed ${event.type}")
                when(event.type) {
                    MeasureController.MeasureEventType.REFRESH_BATTERY -> {
                        (event.data as? ComgoBatteryInfo)?.let { battery ->
                            showBatteryLevel(battery)
                        }
                    }
                    else -> {}

                }

            }
        })
    }

    private fun showBatteryLevel(info: ComgoBatteryInfo) {
        // The controller maps the level to a drawable, so the icon thresholds live in
        // batteryLevelIcon.
        batteryImageView.setImageResource(measureController.batteryLevelIcon(info.level))
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
