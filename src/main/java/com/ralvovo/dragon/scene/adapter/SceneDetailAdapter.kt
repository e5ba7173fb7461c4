package com.ralvovo.dragon.scene.adapter

import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.CompoundButton
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.ralvovo.dragon.R
import com.ralvovo.dragon.scene.model.SceneDevice

/** The device rows of a scene: include the device (check) and turn it on or off (switch). */
class SceneDetailAdapter(private val activity: FragmentActivity) : RecyclerView.Adapter<SceneDetailAdapter.Holder>() {
    class Holder(view: android.view.View) : RecyclerView.ViewHolder(view) {
        val check: CheckBox = view.findViewById(R.id.checkDevice)
        val on: CompoundButton = view.findViewById(R.id.switchOn)
    }

    /** Copies of the rows given, with the user's changes. */
    var devices: List<SceneDevice> = emptyList()
        private set
    var isEditable = true
        set(value) {
            field = value
            notifyDataSetChanged()
        }
    var isModified = false
        private set

    fun setDevices(list: List<SceneDevice>) {
        devices = list.map { it.copy() }
        isModified = false
        notifyDataSetChanged()
    }

    override fun getItemCount() = devices.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(activity.layoutInflater.inflate(R.layout.scene_detail_item, parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val device = devices[position]
        holder.check.setOnCheckedChangeListener(null)
        holder.on.setOnCheckedChangeListener(null)
        holder.check.text = device.name
        holder.check.isChecked = device.isSelected
        holder.on.isChecked = device.isOn
        holder.check.isEnabled = isEditable
        holder.on.isEnabled = isEditable && device.isSelected
        holder.check.setOnCheckedChangeListener { _, checked ->
            device.isSelected = checked
            isModified = true
            holder.on.isEnabled = checked
        }
        holder.on.setOnCheckedChangeListener { _, checked ->
            device.isOn = checked
            isModified = true
        }
    }
}
