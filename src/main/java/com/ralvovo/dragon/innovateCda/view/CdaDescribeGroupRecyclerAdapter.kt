package com.ralvovo.dragon.innovateCda.view

import android.content.Context
import java.io.Serializable

/** Groups of a hub's devices: the group's title, then its device names. */
class CdaDescribeGroupRecyclerAdapter(context: Context?, list: MutableList<DeviceGroupModel>) :
    TextListAdapter<CdaDescribeGroupRecyclerAdapter.DeviceGroupModel>(list, { c, g -> c.getString(g.titleRes) + "\n" + g.names.joinToString(", ") }) {
    class DeviceGroupModel(val titleRes: Int, val names: ArrayList<String>) : Serializable
}
