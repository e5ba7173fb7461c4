package com.ralvovo.dragon.scene.ui

interface ToolbarButtonListener {
    enum class ToolbarButton { NEW_SCENE, SAVE, BACK }

    fun onButtonClicked(buttonType: ToolbarButton)
}
