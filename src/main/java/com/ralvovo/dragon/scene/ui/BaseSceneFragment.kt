package com.ralvovo.dragon.scene.ui

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import com.ralvovo.dragon.scene.SceneViewModel

/** A page of SceneActivity; the host forwards its toolbar buttons here. */
abstract class BaseSceneFragment : Fragment(), ToolbarButtonListener {
    protected val sceneViewModel: SceneViewModel
        get() = ViewModelProviders.of(requireActivity()).get(SceneViewModel::class.java)
}
