package com.ralvovo.dragon.scene

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.ralvovo.dragon.scene.model.Scene
import com.ralvovo.dragon.scene.model.SceneDevice
import com.ralvovo.model.CameraInfo
import sdk.client.core.ActivationMessage
import sdk.client.core.AppConfig
import sdk.client.core.DeviceManager
import sdk.client.core.SceneManager
import timber.log.Timber
import java.util.Observable
import java.util.Observer

/** The scenes of the current hub, kept in the cloud; shared by SceneActivity and its pages. */
class SceneViewModel : ViewModel(), Observer {
    val scenes = MutableLiveData<List<Scene>>()
    val sceneDetail = MutableLiveData<Scene?>()
    /** true while the detail page is shown. */
    val editing = MutableLiveData(false)
    private val manager = SceneManager.getInstance()

    init {
        manager.addObserver(this)
    }

    override fun onCleared() = manager.deleteObserver(this)

    private fun hub(): CameraInfo? {
        val opus = DeviceManager.getInstance().opuList
        return if (opus.isEmpty()) null else opus[minOf(AppConfig.currentOpuIndex, opus.size - 1)]
    }

    /** A row for each device of the hub; those in [states] are selected, "1" meaning on. */
    private fun rows(states: Map<String, String>) = hub()?.sensors.orEmpty()
        .map { SceneDevice(it.uid, it.name, states.containsKey(it.uid), states[it.uid] == "1") }

    fun loadScenes() {
        val hub = hub()
        if (hub == null) scenes.value = emptyList() else manager.requestScenes(hub.uid)
    }

    fun actionScene(id: String) = manager.runScene(id)

    fun removeScene(id: String) = manager.deleteScene(id)

    /** Opens the detail page for [scene], or for a new scene when null. */
    fun showDetail(scene: Scene?) {
        sceneDetail.value = scene ?: Scene("", "", rows(emptyMap()))
        editing.value = true
    }

    fun closeEditor() {
        editing.value = false
    }

    fun updateScene(id: String, name: String, devices: List<SceneDevice>) {
        val states = devices.filter { it.isSelected }.associate { it.uid to if (it.isOn) "1" else "0" }
        manager.saveScene(hub()?.uid, id, name, states)
    }

    override fun update(o: Observable?, arg: Any?) {
        val message = arg as? ActivationMessage ?: return
        val hub = hub() ?: return
        when (message.type) {
            "SCENE_LIST" -> if (message.getValue("OPU_UID") == hub.uid) {
                scenes.value = manager.getScenes(hub.uid).map { Scene(it, manager.getName(it), rows(manager.getDevices(it))) }
            }
            "SCENE_SAVE_ACK" -> if (message.getValue("STATUS") == "200") {
                closeEditor()
                loadScenes()
            } else Timber.d("save scene failed: %s", message)
            "SCENE_DELETE_ACK" -> loadScenes()
            "SCENE_RUN_ACK" -> Timber.d("run scene: %s", message)
        }
    }
}
