/*
 * Starts with no rows. Each tap passes the chosen ScanResult to the listener's onApSelected.
 */
package com.ralvovo.dragon.innovateCda.view

import android.net.wifi.ScanResult

/** The Wi-Fi networks found by a scan, by name. */
class WifiApListAdapter(listener: OnApSelectedListener) :
    TextListAdapter<ScanResult>(emptyList(), { _, ap -> ap.SSID }, onClick = { listener.onApSelected(it) }) {
    interface OnApSelectedListener {
        fun onApSelected(wifiAp: ScanResult)
    }

    fun setWifiApDataset(list: ArrayList<ScanResult>) {
        // The adapter keeps a copy of the list, so later changes to the caller's list do not reach
        // the rows until this is called again.
        items = ArrayList(list)
        notifyDataSetChanged()
    }
}
