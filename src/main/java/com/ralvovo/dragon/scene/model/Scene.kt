package com.ralvovo.dragon.scene.model

/** A scene of the current hub: its name and a row per hub device (selected rows belong to the scene). */
data class Scene(val id: String, val name: String, val devices: List<SceneDevice>)

/** A device row of a scene: whether the scene includes the device, and whether it turns it on or off. */
data class SceneDevice(val uid: String, val name: String, var isSelected: Boolean, var isOn: Boolean)
