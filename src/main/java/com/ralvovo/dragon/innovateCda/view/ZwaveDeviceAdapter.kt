/*
 * Lists the given DeviceModel items, labelled by their title string, with their image drawn above
 * the text. A tap goes to onDeviceClick.
 */
package com.ralvovo.dragon.innovateCda.view

import com.ralvovo.dragon.innovateCda.model.DeviceModel

/** Z-Wave device models, each with its picture. */
class ZwaveDeviceAdapter(items: List<DeviceModel>, listener: OnDeviceClickListener) :
    TextListAdapter<DeviceModel>(items, { c, m -> c.getString(m.title) }, { it.image }, { listener.onDeviceClick(it) }) {
    interface OnDeviceClickListener {
        fun onDeviceClick(deviceModel: DeviceModel)
    }
}
