/*
 * A single-method callback that receives a BluetoothDevice.
 */
package com.ralvovo.dragon.health.comgo.measure.view

import android.bluetooth.BluetoothDevice

interface DeviceSelectedListener {
    fun onDeviceSelected(device: BluetoothDevice)
}
