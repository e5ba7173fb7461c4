/*
 * Edits one scene's name and its device selection list. The observer on sceneViewModel.sceneDetail
 * fills the name field and the SceneDetailAdapter, and stores the loaded name and id. The id tells
 * later saves which scene to update, and the name lets BACK detect edits. The toolbar's SAVE
 * button runs validateInput and then saveScene. BACK closes the editor at once when nothing
 * changed and otherwise asks whether to save or discard. originalName and originalSceneId stay
 * empty until the observer receives a non-null scene.
 */
package com.ralvovo.dragon.scene.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.Toast
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ralvovo.dragon.DialogUtils
import com.ralvovo.dragon.R
import com.ralvovo.dragon.scene.adapter.SceneDetailAdapter
import com.ralvovo.dragon.scene.ui.ToolbarButtonListener.ToolbarButton
import com.ralvovo.utils.InputValidator
import timber.log.Timber

class SceneDetailFragment : BaseSceneFragment() {
    private lateinit var adapter : SceneDetailAdapter
    private var originalName = ""
    private var originalSceneId = ""
    private lateinit var editTextSceneName: EditText
    /**
     * The checks run in order, and each one is skipped once an earlier one fails, so at most one
     * toast appears. They test for an empty name, a name rejected by InputValidator.isValidName,
     * more than 20 characters after trimming, and no selected device. Example: "  Living room  "
     * trims to 11 characters and passes the length check.
     */
    private fun validateInput() : Boolean {
        val name = editTextSceneName.text.toString().trim()
        var error = false
        if (name.isEmpty()) {
            Toast.makeText(activity, getString(R.string.scene_enter_name), Toast.LENGTH_SHORT).show()
            error = true
        }

        if (!error && !InputValidator.isValidName(name)) {
            Toast.makeText(activity, getString(R.string.scene_name_invalid), Toast.LENGTH_SHORT).show()
            error = true
        }

        if (!error && name.length > 20) {
            Toast.makeText(activity, getString(R.string.scene_exceed_length), Toast.LENGTH_SHORT).show()
            error = true
        }

        if (!error) {
            // firstOrNull yields null when no device has isSelected set, and only then does the
            // run block show the toast and mark the error.
            adapter.devices.firstOrNull() { it.isSelected } ?: run {
                Toast.makeText(activity, getString(R.string.scene_select_at_least_one), Toast.LENGTH_SHORT).show()
                error = true
            }
        }

        return !error
    }

    private fun saveScene() {
        // Editing is turned off in the adapter before the trimmed name and the adapter's device
        // list go to the view model. originalSceneId is "" if no scene ever arrived from
        // sceneDetail.
        adapter.isEditable = false
        val name = editTextSceneName.text.toString().trim()
        sceneViewModel.updateScene(originalSceneId, name, adapter.devices);
    }

    /**
     * The save button validates and saves, then dismisses the dialog either way, so a failed check
     * leaves the editor open behind its toast. The discard button dismisses the dialog and closes
     * the editor without saving.
     */
    private fun showDiscardDialog() {
        DialogUtils.createConfirmDialog(
            activity,
            R.string.notice, R.string.scene_notice_save_change,
            R.string.save, R.string.discard,
            { dialog, _ ->
                if (validateInput()) {
                    saveScene();
                }
                dialog.dismiss()
            },
            { dialog, _ ->
                dialog.dismiss()
                sceneViewModel.closeEditor()
            }
        ).show()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.scene_detail_fragment, container, false)
    }
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // activity!! throws if the fragment is not attached to an activity at this point.
        adapter = SceneDetailAdapter(activity!!)
        editTextSceneName = view.findViewById(R.id.editTextSceneName)
        val recyclerView: RecyclerView = view.findViewById(R.id.recyclerview)
        recyclerView.layoutManager = LinearLayoutManager(context)
        recyclerView.setHasFixedSize(true)
        recyclerView.adapter = this.adapter
        // The fragment is the lifecycle owner and null scenes are ignored. Each emission
        // overwrites the name field and the device list, discarding any unsaved edits.
        sceneViewModel.sceneDetail.observe(this, Observer { scene ->
            scene?.let {
                originalName = scene.name
                editTextSceneName.setText(scene.name)
                adapter.setDevices(scene.devices)
                originalSceneId = scene.id
            }
        })
    }

    override fun onButtonClicked(buttonType: ToolbarButton) {
        when (buttonType) {
            ToolbarButton.SAVE -> {
                if (validateInput()) {
                    saveScene()
                }
            }

            ToolbarButton.BACK -> {
                // A scene counts as unchanged when the adapter reports no modification and the
                // trimmed field equals the loaded name. Example: with "Night" loaded, a field
                // reading "Night " is unchanged and closes directly.
                if (!adapter.isModified && originalName == editTextSceneName.text.toString().trim()) {
                    sceneViewModel.closeEditor()
                } else {
                    showDiscardDialog()
                }
            }

            else -> {
                // Other buttons take no action here beyond the Timber.d call.
                Timber.d(buttonType.name + " do nothing");
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
