/*
 * Collects the Wi-Fi network name and password the device should join, then passes them to the
 * viewModel through onNext, adding the BSSID and a WPA flag when they are known. In the default
 * mode the user picks a network from a dialog that registers a scan-results receiver, starts a
 * scan and lists 2.4 GHz access points; the chosen ScanResult is kept as the SSID view's tag for
 * the Next handler. In same-network mode the phone's current SSID is shown instead, and the name
 * view gets no click listener. onResume gates on the coarse location permission.
 */
package com.ralvovo.dragon.innovateCda.result

import android.app.Dialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.wifi.ScanResult
import android.net.wifi.WifiConfiguration
import android.net.wifi.WifiManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ralvovo.dragon.DialogUtils
import com.ralvovo.dragon.R
import com.ralvovo.dragon.innovateCda.flow.CdaContract
import com.ralvovo.dragon.innovateCda.model.DeviceType
import com.ralvovo.dragon.innovateCda.view.CdaUsagePermissionChecker
import com.ralvovo.dragon.innovateCda.view.CdaView
import com.ralvovo.dragon.innovateCda.view.ViewStatus
import com.ralvovo.dragon.innovateCda.view.WifiApListAdapter
import com.ralvovo.model.PermissionManager
import com.ralvovo.utils.InputValidator
import com.ralvovo.utils.NetworkUtils
import app.logging.AppLogger

class SetupWifiApFragment : BaseCdaFragment(), CdaView {

    private lateinit var passwordEditText: EditText
    private lateinit var ssidTextView: TextView
    override var state: CdaContract.FlowState
    /**
     * True between registerScanReceiver and unregisterScanReceiver; both check it, so repeated
     * calls do nothing.
     */
    private var receiverRegistered = false
    /**
     * Set on the first permission request and cleared only once the permission is held, so a
     * request the user denied is not repeated on every resume.
     */
    private var permissionRequested = false
    private lateinit var wifiManager: WifiManager
    private lateinit var apListAdapter: WifiApListAdapter
    private lateinit var deviceType: DeviceType

    /**
     * The same list is used for every scan: onReceive clears and refills it, then gives it to the
     * adapter each time.
     */
    private val wifiApResults = ArrayList<ScanResult>()
    private val locationPermissions = arrayOf(android.Manifest.permission.ACCESS_COARSE_LOCATION)

    init {
        state = CdaContract.FlowState.STATE_SETUP_WIFI_AP
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        wifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.inno_cda_setup_wifi_ap_fragment, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val title = view.findViewById<TextView>(R.id.title)

        // The device type arrives as an enum ordinal written by newInstance and is decoded with
        // values()[ordinal]; a missing key yields 0, the first DeviceType constant.
        val deviceTypeInt = arguments!!.getInt(
            "ARGUMENT_DEVICE_TYPE",
            0
        )
        val setupOnlySameNetWork =
            arguments!!.getBoolean(
                "ARGUMENT_SETUP_ONLY_SAME_NETWORK",
                false
            )
        deviceType = DeviceType.values()[deviceTypeInt]
        if (deviceType == DeviceType.WIFI_IPCAM) {
            title.text = getString(R.string.connect_ipcam_wifi)
        }
        ssidTextView = view.findViewById(R.id.choose_network_text_view)
        if (!setupOnlySameNetWork) {
            ssidTextView.setOnClickListener {
                showDiscoverDialog()
            }
        } else {
            // Same-network mode needs Wi-Fi enabled and a known SSID; otherwise the user is told
            // to use Wi-Fi and the flow is sent BACK, though the setup below still runs.
            val ssid = NetworkUtils.getWifiSsid(context!!)
            if (wifiManager.isWifiEnabled && !ssid.isNullOrEmpty()) {
                ssidTextView.text = ssid
            } else {
                Toast.makeText(
                    context,
                    R.string.use_wifi_connection,
                    Toast.LENGTH_LONG
                ).show()
                viewModel.onEvent(CdaContract.Event.BACK)
            }
        }
        passwordEditText = view.findViewById(R.id.password_edit_text)
        view.findViewById<View>(R.id.layout_common_cda_next).setOnClickListener {
            DialogUtils.hideKeyboard(activity)

            val bundle = Bundle()
            val ssid = ssidTextView.text.toString()
            bundle.putString("ARGUMENT_SSID", ssid)
            bundle.putString("ARGUMENT_PASSWORD", passwordEditText.text.toString())
            // A tag exists only after an access point was picked in the dialog. For example,
            // capabilities "[WPA2-PSK-CCMP][ESS]" contain "WPA" and set ARGUMENT_WPA, while
            // "[ESS]" leaves that key out.
            if (ssidTextView.tag is ScanResult) {
                val ap = ssidTextView.tag as ScanResult
                bundle.putString("ARGUMENT_BSSID", ap.BSSID)
                if (ap.capabilities.contains("WPA")) {
                    bundle.putBoolean("ARGUMENT_WPA", true)
                }
            } else if (setupOnlySameNetWork) {
                bundle.putString("ARGUMENT_BSSID", NetworkUtils.getWifiBssid(context!!))

                val allowedKeyManagement = NetworkUtils.getWifiConfiguration(context!!, ssid)?.allowedKeyManagement
                if (allowedKeyManagement != null && allowedKeyManagement[WifiConfiguration.KeyMgmt.WPA_PSK]) {
                    bundle.putBoolean("ARGUMENT_WPA", true)
                }
            }

            viewModel.onNext(bundle)
        }
    }

    override fun onResume() {
        super.onResume()
        // With permission held, the flag is reset and a no-argument event is sent to the
        // viewModel. Without it, the cast requires the host context to implement
        // CdaUsagePermissionChecker.
        if (PermissionManager.getInstance().hasPermissions(activity, locationPermissions)) {
            permissionRequested = false
            viewModel.onEvent()
        } else {
            if (!permissionRequested) {
                permissionRequested = true
                (context as CdaUsagePermissionChecker).requestPermissions(
                    locationPermissions,
                    context!!.getString(R.string.need_permission_location_get_wifi_ap)
                )
            }
        }
    }

    private inner class WifiScanReceiver : BroadcastReceiver() {
        /**
         * apListAdapter is always set by the time this runs, because the receiver is registered
         * only in showDiscoverDialog, after the adapter is created.
         */
        override fun onReceive(context: Context, intent: Intent) {
            AppLogger.log("wifiScanReceiver received data")
            val results = wifiManager.scanResults
            wifiApResults.clear()
            if (results != null && !results.isEmpty()) {
                for (result in results) {
                    // Only 2.4 GHz access points are listed
                    if (result.frequency in 2400..2500) {
                        wifiApResults.add(result)
                    }
                }
            }
            apListAdapter.setWifiApDataset(wifiApResults)
        }
    }

    private val scanResultsFilter = IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)

    private val scanReceiver: WifiScanReceiver = WifiScanReceiver()

    /**
     * The flag is cleared before unregistering, so a failed unregister still leaves the state as
     * not registered; the exception is only printed.
     */
    private fun unregisterScanReceiver() {
        if (receiverRegistered) {
            receiverRegistered = false
            try {
                context!!.unregisterReceiver(scanReceiver)
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }
    }

    private fun registerScanReceiver() {
        if (!receiverRegistered) {
            receiverRegistered = true
            context!!.registerReceiver(scanReceiver, scanResultsFilter)
        }
    }

    /**
     * Hides the progress bar in the given dialog view. It is posted with a fixed delay, so it runs
     * whether or not scan results have arrived.
     */
    private class HideProgressRunnable internal constructor(private val container: View) :
        Runnable {
        override fun run() {
            container.findViewById<View>(R.id.progress_bar).visibility = View.GONE
        }
    }

    private fun showDiscoverDialog() {
        val discoverDialog = Dialog(context!!, android.R.style.Theme_DeviceDefault_Light_Dialog_NoActionBar)
        val view =
            View.inflate(context!!, R.layout.inno_cda_wifi_ap_discover, null)
        // The dialog content is sized from the screen; for example, a 1080 × 2340 px display gives
        // at least 864 px of width and 1638 px of height.
        val dialogWidth =
            (context!!.resources.displayMetrics.widthPixels * 0.8).toInt()
        view.minimumHeight =
            (context!!.resources.displayMetrics.heightPixels * 0.7).toInt()
        view.minimumWidth = dialogWidth
        val discoveringListView =
            view.findViewById<RecyclerView>(R.id.discovered_recycler_view)
        discoveringListView.layoutManager = LinearLayoutManager(context)
        // Each dialog gets a new adapter. Choosing an entry shows its SSID, stores the ScanResult
        // as the tag read by the Next handler, and dismisses the dialog, which unregisters the
        // receiver.
        apListAdapter = WifiApListAdapter(object : WifiApListAdapter.OnApSelectedListener {
            override fun onApSelected(wifiAp: ScanResult) {
                ssidTextView.setText(wifiAp.SSID, TextView.BufferType.NORMAL)
                ssidTextView.tag = wifiAp
                discoverDialog.dismiss()
            }
        })
        discoveringListView.adapter = apListAdapter

        discoverDialog.setContentView(view)
        discoverDialog.setCancelable(true)
        discoverDialog.setOnCancelListener { dialog ->
            unregisterScanReceiver()
            dialog.dismiss()
        }
        // Both cancel and dismiss unregister the receiver, and the receiverRegistered flag makes
        // the second call do nothing.
        discoverDialog.setOnDismissListener { unregisterScanReceiver() }

        // Registering before startScan means the receiver is already listening when this scan's
        // results are broadcast.
        registerScanReceiver()
        wifiManager.startScan()
        discoverDialog.show()
        view.postDelayed(HideProgressRunnable(view), 2000)
    }

    override fun onStatusChanged(status: ViewStatus) {
        if (status == ViewStatus.ERROR) {
            // Only the first failing check shows a toast, checked in this order: empty SSID,
            // password under 8 characters, unsupported symbols. For example, the password "abc"
            // gives the length message.
            if (ssidTextView.text.isEmpty()) {
                Toast.makeText(context!!, R.string.no_empty_field, Toast.LENGTH_SHORT).show()
            } else if (passwordEditText.text.length < 8) {
                Toast.makeText(context!!, R.string.less_than_8_charters, Toast.LENGTH_SHORT).show()
            } else if (!InputValidator.isPasswordValid(passwordEditText.text)) {
                Toast.makeText(context!!, R.string.pwd_unsupport_symbols, Toast.LENGTH_SHORT).show()
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // A scan dialog still open when the view goes has not run its dismiss listener.
        unregisterScanReceiver()
    }

    companion object {
        /**
         * The device type is stored as its ordinal, which onViewCreated maps back through
         * DeviceType.values().
         */
        fun newInstance(deviceType: DeviceType, setupOnlySameNetwork: Boolean): SetupWifiApFragment {
            val arguments = Bundle()
            arguments.putInt("ARGUMENT_DEVICE_TYPE", deviceType.ordinal)
            arguments.putBoolean("ARGUMENT_SETUP_ONLY_SAME_NETWORK", setupOnlySameNetwork)
            val fragment = SetupWifiApFragment()
            fragment.arguments = arguments
            return fragment
        }
    }
}
