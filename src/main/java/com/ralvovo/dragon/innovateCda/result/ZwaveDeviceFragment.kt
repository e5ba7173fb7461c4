/*
 * Shows a three-column grid of Z-Wave devices from the flow view model and reports which one was
 * tapped. The view starts with the progress bar showing. When the devices LiveData delivers a
 * non-null list, a new adapter is built for it and showDeviceList(true) swaps the spinner for the
 * grid. Each tap sends a ZWAVE_DEVICE_SELECTED event.
 */
package com.ralvovo.dragon.innovateCda.result

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ralvovo.dragon.R
import com.ralvovo.dragon.innovateCda.flow.CdaContract
import com.ralvovo.dragon.innovateCda.model.DeviceModel
import com.ralvovo.dragon.innovateCda.view.ZwaveDeviceAdapter

class ZwaveDeviceFragment : BaseCdaFragment() {
    companion object {
        fun newInstance() = ZwaveDeviceFragment()
    }

    override val state = CdaContract.FlowState.STATE_SELECT_ZWAVE_DEVICE

    /**
     * Both views are assigned in onViewCreated, so showDeviceList must not be called before then
     * or the lateinit access throws.
     */
    private lateinit var recyclerView: RecyclerView
    private lateinit var progressBar: ProgressBar


    /**
     * Exactly one of the two views is visible at a time: true shows the grid, and false shows the
     * loading spinner. GONE takes the hidden view out of the layout.
     */
    private fun showDeviceList(visible: Boolean) {
        when (visible) {
            true -> {
                progressBar.visibility = View.GONE
                recyclerView.visibility = View.VISIBLE
            }
            false -> {
                progressBar.visibility = View.VISIBLE
                recyclerView.visibility = View.GONE
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.inno_cda_zwave_select_device_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        progressBar = view.findViewById(R.id.progressBar)
        recyclerView = view.findViewById(R.id.zwave_device_select_recycler_view)
        // Starts in the loading state and stays there until the first non-null device list
        // arrives.
        showDeviceList(false)

        recyclerView.layoutManager = GridLayoutManager(context, 3)
        recyclerView.setHasFixedSize(true)
        // Observing with viewLifecycleOwner ties the observer to the view, so it stops when the
        // view is destroyed and is not added twice when the view is recreated.
        viewModel.devices.observe(viewLifecycleOwner, Observer { items ->
            items ?: return@Observer
            // Every emission replaces the adapter with a new one for that list, so the grid is
            // rebuilt in full on each update.
            recyclerView.adapter =
                ZwaveDeviceAdapter(items, object : ZwaveDeviceAdapter.OnDeviceClickListener {
                    override fun onDeviceClick(deviceModel: DeviceModel) {
                        viewModel.onEvent(
                            event = CdaContract.Event.ZWAVE_DEVICE_SELECTED,
                            bundle = Bundle().apply {
                                // The device is identified by deviceModel.name under the
                                // ZWAVE_DEVICE_NAME key.
                                putString(CdaContract.ZwaveBundleKey.ZWAVE_DEVICE_NAME.name, deviceModel.name)
                            }
                        )
                    }
                })
            showDeviceList(true)
        })
    }
}
