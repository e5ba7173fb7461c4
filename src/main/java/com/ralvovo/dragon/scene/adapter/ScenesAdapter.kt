package com.ralvovo.dragon.scene.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.ralvovo.dragon.R
import com.ralvovo.dragon.scene.model.Scene

/** The scene list: tap a name to open it, Run to run it, Remove to remove it. */
class ScenesAdapter(private val listener: SceneListener) : RecyclerView.Adapter<ScenesAdapter.Holder>() {
    interface SceneListener {
        fun onActionScene(sceneId: String)
        fun onShowSceneDetail(scene: Scene)
        fun onRemoveScene(sceneId: String)
    }

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val name: TextView = view.findViewById(R.id.textName)
        val run: View = view.findViewById(R.id.buttonRun)
        val remove: View = view.findViewById(R.id.buttonRemove)
    }

    private val scenes = ArrayList<Scene>()

    fun setScenes(list: List<Scene>) {
        scenes.clear()
        scenes.addAll(list)
        notifyDataSetChanged()
    }

    fun removeItem(sceneId: String) {
        val i = scenes.indexOfFirst { it.id == sceneId }
        if (i >= 0) {
            scenes.removeAt(i)
            notifyItemRemoved(i)
        }
    }

    override fun getItemCount() = scenes.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(LayoutInflater.from(parent.context).inflate(R.layout.scenes_item, parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val scene = scenes[position]
        holder.name.text = scene.name
        holder.name.setOnClickListener { listener.onShowSceneDetail(scene) }
        holder.run.setOnClickListener { listener.onActionScene(scene.id) }
        holder.remove.setOnClickListener { listener.onRemoveScene(scene.id) }
    }
}
