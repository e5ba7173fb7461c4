/*
 * Lists scenes and passes user actions on them to sceneViewModel. onViewCreated wires up the
 * ScenesAdapter, observes sceneViewModel.scenes and only then calls loadScenes, so the observer
 * exists before loading is requested. The adapter reports running, opening or removing a scene
 * through SceneListener, and removal first goes through a confirmation dialog. The empty-text view
 * is shown whenever the adapter holds no items, and this is recomputed after each list update and
 * each confirmed removal.
 */
package com.ralvovo.dragon.scene.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.os.Bundle
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ralvovo.dragon.DialogUtils
import com.ralvovo.dragon.R
import com.ralvovo.dragon.scene.adapter.ScenesAdapter
import com.ralvovo.dragon.scene.model.Scene
import com.ralvovo.dragon.scene.ui.ToolbarButtonListener.ToolbarButton
import timber.log.Timber

class ScenesFragment : BaseSceneFragment(), ScenesAdapter.SceneListener {

    private lateinit var adapter : ScenesAdapter
    private lateinit var emptyTextView: TextView

    /**
     * Confirming removes the item from the adapter before asking the view model to remove it. It
     * then refreshes the empty view immediately instead of waiting for a new scenes emission.
     * Example: removing the only scene drops itemCount to 0, which shows textEmpty. Cancel just
     * dismisses the dialog.
     */
    private fun showRemoveConfirm(sceneId: String) {
        DialogUtils.createConfirmDialog(activity,
            R.string.notice, R.string.scene_notice_remove_scene,
            R.string.remove, R.string.cancel,
            { dialog, _ ->
                adapter.removeItem(sceneId)
                sceneViewModel.removeScene(sceneId)
                updateEmptyView();
                dialog.dismiss()
            },
            { dialog, _ ->
                dialog.dismiss()
            }
        ).show();
    }

    private fun updateEmptyView() {
        if (adapter.itemCount > 0) {
            emptyTextView.visibility = View.GONE;
        } else {
            emptyTextView.visibility = View.VISIBLE
        }
    }

    override fun onActionScene(sceneId: String) {
        Timber.d("actionScene $sceneId");
        sceneViewModel.actionScene(sceneId)
    }
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.scenes_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The fragment itself is passed as the SceneListener that receives the adapter's
        // callbacks.
        adapter = ScenesAdapter(this);
        emptyTextView = view.findViewById(R.id.textEmpty)
        val recyclerView: RecyclerView = view.findViewById(R.id.recyclerview)
        recyclerView.layoutManager = LinearLayoutManager(context)
        recyclerView.setHasFixedSize(true)
        recyclerView.adapter = this.adapter
        // Null lists are ignored. Each non-null list replaces the adapter's contents and
        // re-evaluates the empty view.
        sceneViewModel.scenes.observe(this, Observer { scenes ->
            scenes?.let {
                adapter.setScenes(it)
                updateEmptyView();
            }
        })
        sceneViewModel.loadScenes()
    }

    override fun onShowSceneDetail(scene: Scene) {
        Timber.d("showSceneDetail " + scene.id);
        sceneViewModel.showDetail(scene)
    }

    override fun onRemoveScene(sceneId: String) {
        Timber.d("removeScene $sceneId")
        showRemoveConfirm(sceneId);
    }

    // buttons click handler
    override fun onButtonClicked(buttonType: ToolbarButton) {
        when(buttonType) {
            ToolbarButton.NEW_SCENE -> {
                // Passes null instead of a scene, which is how the NEW_SCENE button reaches the
                // same showDetail call used for opening an existing scene.
                sceneViewModel.showDetail(null);
            }
            ToolbarButton.BACK -> {
                // activity is nullable here, so nothing happens if the fragment is detached.
                activity?.finish()
            }
            else -> {
                // Any other button takes no action beyond the Timber.d call.
                Timber.d("")
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
