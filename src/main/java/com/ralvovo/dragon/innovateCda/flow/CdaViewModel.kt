/*
 * Navigation keeps two lists. go() pushes the current page onto history before showing a new one;
 * BACK pops history and puts the current page at the front of ahead; Next takes pages from ahead
 * until it is empty, then activates. Each cloud call is preceded by request(), which sets waiting
 * and loading. update() then accepts one reply whose type is in REPLIES and maps its CODE to the
 * next page or to result(). result() clears both lists, so BACK from the result finishes the
 * activity.
 */
package com.ralvovo.dragon.innovateCda.flow

import android.net.Uri
import android.os.Bundle
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.ralvovo.dragon.OGApplication
import com.ralvovo.dragon.R
import com.ralvovo.dragon.innovateCda.flow.CdaContract.Event
import com.ralvovo.dragon.innovateCda.flow.CdaContract.FlowState
import com.ralvovo.dragon.innovateCda.flow.CdaContract.InputMethod
import com.ralvovo.dragon.innovateCda.flow.CdaContract.ZwaveBundleKey
import com.ralvovo.dragon.innovateCda.model.CdaDescribeSetting
import com.ralvovo.dragon.innovateCda.model.CdaDevice
import com.ralvovo.dragon.innovateCda.model.CdaMessages
import com.ralvovo.dragon.innovateCda.model.CdaMessages.DescribeType
import com.ralvovo.dragon.innovateCda.model.CdaResult
import com.ralvovo.dragon.innovateCda.model.DeviceModel
import com.ralvovo.dragon.innovateCda.model.DeviceType
import com.ralvovo.dragon.innovateCda.view.CdaDescribeGroupRecyclerAdapter.DeviceGroupModel
import com.ralvovo.dragon.innovateCda.view.ViewStatus
import com.ralvovo.utils.InputValidator
import sdk.client.core.ActivationManager
import sdk.client.core.ActivationMessage
import sdk.client.core.DeviceManager
import sdk.client.core.ProfileManager
import java.util.Observable
import java.util.Observer

/**
 * The device-setup flow. [page] is the page shown: a FlowState or a description page (CdaDescribeSetting).
 * A serial (scanned or typed) is looked up in the cloud; its product decides the pages ahead; then the product
 * joins the Wi-Fi (cameras, repeaters) and is activated under the first hub. Z-Wave devices are excluded, then
 * included by the hub. The cloud's replies come through ActivationManager.
 */
class CdaViewModel : ViewModel(), Observer {
    /**
     * Orders that only the host activity can carry out.
     */
    enum class Command { SCAN, FINISH }

    /**
     * It starts on the QR step with empty history, so BACK there finishes.
     */
    val page = MutableLiveData<Any>(FlowState.STATE_FIND_QR_CODE)
    val loading = MutableLiveData(false)
    /** One order for the host at a time: a ViewStatus for the step shown, or a Command. */
    val command = MutableLiveData<Any?>()
    /**
     * This is null while a brand's Z-Wave models are being fetched; the ZWAVE_MODELS reply fills
     * it.
     */
    val devices = MutableLiveData<List<DeviceModel>?>()
    /**
     * found() or a Z-Wave choice replaces it whole; only opuId is changed in place, from a reply's
     * UID.
     */
    var product = CdaDevice(DeviceModel.OPU)
        private set
    /**
     * The code stays 0 until result() runs.
     */
    private var cdaResult = CdaResult(0, 0)
    private var inputMethod: InputMethod? = null
    /**
     * The trimmed serial, reused by the Wi-Fi setup and activation calls.
     */
    private var serial = ""
    /**
     * This is empty for a hub being set up itself, or when the account lists no hub.
     */
    private var hubUid = ""
    /**
     * It is true between a request and its reply, and update() drops every message while it is
     * false. Each request takes one reply, except REQUEST_ACTIVATION_ACK with 200, which sets it
     * again.
     */
    private var waiting = false
    /**
     * Pages left behind, newest last; BACK pops from the end.
     */
    private val history = ArrayList<Any>()
    /**
     * Pages still to come, next first; found() and BACK fill it.
     */
    private val ahead = ArrayList<Any>()
    /**
     * A process-wide singleton. Registering in init and unregistering in onCleared stops a cleared
     * flow from taking replies.
     */
    private val cloud = ActivationManager.getInstance()

    init {
        cloud.addObserver(this)
    }

    override fun onCleared() = cloud.deleteObserver(this)

    fun getCdaResult() = cdaResult

    fun getInputMethod() = inputMethod

    /**
     * For example, a physical product with 412 gives true; the same code on a virtual one gives
     * false.
     */
    fun needsReset(product: CdaDevice, code: Int) = product.deviceMode == CdaDevice.DeviceMode.PHYSICAL && code in setOf(408, 412, 413)

    /**
     * A placeholder host is used when the session has no server address. appendPath adds encoded
     * segments, so productId "ipcam" yields the address followed by /reset/ipcam.
     */
    fun resetUrl(productId: String): String =
        Uri.parse(OGApplication.getInstance().session.serverAddress.ifEmpty { "https://support.invalid" }).buildUpon()
            .appendPath("reset").appendPath(productId).build().toString()

    /** The plan of the hub the product is (or joined): "" without one. */
    fun servicePlan(): String {
        // Without a hub uid, as for a hub being set up itself, the product's own uid is looked up.
        val hub = DeviceManager.getInstance().findDevice(hubUid.ifEmpty { product.opuId })
        // Only planStatus "1" counts; any other status, a missing device or a null name gives "".
        return if (hub?.planStatus == "1") hub.planName ?: "" else ""
    }

    /** No event: the order given to the host is done with. */
    fun onEvent(event: Event? = null, bundle: Bundle? = null) {
        when (event) {
            null -> command.value = null
            // BACK with no history, as on the first page or the result page, ends the activity.
            Event.BACK -> if (history.isEmpty()) command.value = Command.FINISH else {
                // The page left goes to the front of ahead, so a later Next returns to it.
                // page.value starts set and is only ever given non-null values.
                ahead.add(0, page.value!!)
                // This uses show, not go, so the page left is not pushed onto history again.
                show(history.removeAt(history.size - 1))
            }
            Event.EVENT_SCAN_QR_CODE -> command.value = Command.SCAN
            Event.EVENT_ENTER_SN -> go(FlowState.STATE_MANUAL_ENTER_SN)
            Event.ZWAVE_CDA -> go(FlowState.STATE_SELECT_ZWAVE_BRAND)
            Event.ZWAVE_BRAND_SELECTED -> {
                // Clearing first keeps the device step from listing the previous brand's models.
                devices.value = null
                go(FlowState.STATE_SELECT_ZWAVE_DEVICE)
                // waiting is set without request(), so loading stays off while the models are
                // fetched.
                waiting = true
                // A null bundle throws here.
                cloud.requestZwaveModels(bundle!!.getString(ZwaveBundleKey.ZWAVE_BRAND_NAME.name))
            }
            Event.ZWAVE_DEVICE_SELECTED -> {
                // The name must match a DeviceModel constant exactly, since valueOf throws for any
                // other.
                product = CdaDevice(DeviceModel.valueOf(bundle!!.getString(ZwaveBundleKey.ZWAVE_DEVICE_NAME.name)!!))
                // Z-Wave devices go under the account's first hub, or "" if there is none.
                hubUid = firstHub()
                go(FlowState.STATE_ZWAVE_EXCLUDE)
            }
            Event.EVENT_SUBSCRIBE -> {
                // The token is copied into the session before the host is told to open the store.
                OGApplication.getInstance().session.webStoreToken = ProfileManager.getInstance().webStoreToken
                command.value = ViewStatus.OPEN_WEB_STORE
            }
        }
    }

    /** Next on the page shown; a serial comes as ARGUMENT_1 with its InputMethod as ARGUMENT_2. */
    fun onNext(bundle: Bundle) {
        // A serial in the bundle takes priority over the page shown.
        val sn = bundle.getString("ARGUMENT_1")
        val p = page.value
        when {
            sn != null -> {
                // This is null when the caller gave no input method.
                inputMethod = bundle.getSerializable("ARGUMENT_2") as InputMethod?
                serial = sn.trim()
                // request() runs before identify, so a reply delivered during the call is not
                // dropped by update().
                request()
                cloud.identify(serial)
            }
            // Next on the QR page without a serial asks the host to scan.
            p == FlowState.STATE_FIND_QR_CODE -> command.value = Command.SCAN
            p == FlowState.STATE_SETUP_WIFI_AP -> setupWifi(bundle)
            p == FlowState.STATE_ZWAVE_EXCLUDE || p == FlowState.STATE_ZWAVE_INCLUDE -> {
                request()
                // Both steps make the same cloud call; the boolean selects include over exclude.
                cloud.zwave(hubUid, p == FlowState.STATE_ZWAVE_INCLUDE, product.deviceModel.name)
            }
            p == FlowState.STATE_SUBSCRIBE -> go(FlowState.STATE_APP_TUTORIAL)
            // Queued pages come first, and an empty queue activates. For a sensor, found() queues
            // two description pages: Next shows the second, and the next Next activates.
            ahead.isNotEmpty() -> go(ahead.removeAt(0))
            else -> activate()
        }
    }

    fun onDone() = go(if (CdaMessages.hasPlan(product)) FlowState.STATE_SUBSCRIBE else FlowState.STATE_APP_TUTORIAL)

    override fun update(o: Observable?, arg: Any?) {
        val m = arg as? ActivationMessage
        // This drops non-activation messages, replies when none is awaited, and types outside
        // REPLIES.
        if (m == null || !waiting || m.type !in REPLIES) return
        // Cleared before dispatch, so each reply is handled once; a branch that awaits more sets
        // it again.
        waiting = false
        // A reply without a CODE, or with a non-numeric one, counts as 200.
        val code = m.getValue("CODE")?.toIntOrNull() ?: 200
        // A 200 leads to the next step and any other code to the result page.
        // REQUEST_ACTIVATION_ACK with 200 only re-arms waiting for a further reply. ZWAVE_MODELS
        // ignores the code and drops empty names, so "SWITCH,,HT_SENSOR" gives SWITCH and
        // HT_SENSOR.
        when (m.type) {
            "CDA_PRODUCT" -> if (code == 200) found(m) else result(code)
            "WIFI_SETUP_ACK" -> if (code == 200) activate() else result(code)
            "REQUEST_ACTIVATION_ACK" -> if (code == 200) waiting = true else result(code)
            "ZWAVE_EXCLUDE_ACK" -> if (code == 200) go(FlowState.STATE_ZWAVE_INCLUDE) else result(code)
            "ZWAVE_MODELS" -> devices.value = m.getValue("MODELS")!!.split(',').filter { it.isNotEmpty() }.map { DeviceModel.valueOf(it) }
            else -> {
                // Only ACTIVATION_ACK and ZWAVE_INCLUDE_ACK reach here, as the REPLIES with no
                // branch above. A UID in the reply becomes the product's uid, whatever the code.
                m.getValue("UID")?.let { product.opuId = it }
                result(code)
            }
        }
    }

    /**
     * MODEL and UID must be present, since !! throws otherwise, and MODEL must name a DeviceModel
     * constant.
     */
    private fun found(m: ActivationMessage) {
        // Any MODE other than "virtual", or none, means physical.
        val mode = if (m.getValue("MODE") == "virtual") CdaDevice.DeviceMode.VIRTUAL else CdaDevice.DeviceMode.PHYSICAL
        product = CdaDevice(DeviceModel.valueOf(m.getValue("MODEL")!!), m.getValue("UID")!!, mode)
        // A hub is activated on its own; every other product goes under the account's first hub.
        hubUid = if (product.deviceType == DeviceType.OPU) "" else firstHub()
        val model = product.deviceModel
        // This drops pages queued for an earlier serial.
        ahead.clear()
        when (product.deviceType) {
            DeviceType.OPU -> ahead.add(CdaDescribeSetting(DescribeType.NORMAL_AS_OPU, R.string.inno_cda_title_plug_opu, model.image,
                R.string.inno_cda_describe_plug_opu, R.string.inno_cda_note_opu))
            DeviceType.WIFI_IPCAM, DeviceType.WIFI_REPEATER_OPU_ONLY_IPCAM -> {
                // Only a MIFI value of "1" sets isMifi.
                ahead.add(CdaDescribeSetting(DescribeType.WIFI_SETUP, isMifi = m.getValue("MIFI") == "1"))
                ahead.add(FlowState.STATE_SETUP_WIFI_AP)
            }
            else -> {
                // Without a hub the lookup gives null, and both device groups are then null.
                val hub = DeviceManager.getInstance().findDevice(hubUid)
                ahead.add(CdaDescribeSetting(DescribeType.OPU_SHOW_DEVICE, R.string.inno_cda_title_hub_devices, DeviceModel.OPU.image,
                    modelNameRes = DeviceModel.OPU.title,
                    firstDeviceGroup = hub?.let { DeviceGroupModel(R.string.inno_cda_group_cameras, ArrayList(it.cameras.map { c -> c.name })) },
                    secondDeviceGroup = hub?.let { DeviceGroupModel(R.string.inno_cda_group_sensors, ArrayList(it.sensors.map { s -> s.name })) }))
                ahead.add(CdaDescribeSetting(DescribeType.DEVICE, R.string.inno_cda_title_add_device, model.image, R.string.inno_cda_describe_device,
                    R.string.inno_cda_note_virtual, model.title, deviceMode = mode))
            }
        }
        // Each branch adds at least one page, so ahead is not empty here and its first page shows
        // at once.
        go(ahead.removeAt(0))
    }

    private fun setupWifi(b: Bundle) {
        val ssid = b.getString("ARGUMENT_SSID").orEmpty()
        val password = b.getString("ARGUMENT_PASSWORD").orEmpty()
        // A missing SSID or a password InputValidator rejects keeps the page and has the step show
        // an error; no request is sent.
        if (ssid.isEmpty() || !InputValidator.isPasswordValid(password)) {
            command.value = ViewStatus.ERROR
            return
        }
        request()
        // A WIFI_SETUP_ACK with 200 then calls activate().
        cloud.setupWifi(serial, ssid, password, b.getBoolean("ARGUMENT_WPA"))
    }

    private fun activate() {
        request()
        // The type's activationType tells the cloud what kind of product it is; hubUid is "" for a
        // hub itself.
        cloud.activate(product.deviceType.activationType, serial, null, hubUid)
    }

    /**
     * Returns the uid of the first hub in DeviceManager's list, or "" when there is none.
     */
    private fun firstHub() = DeviceManager.getInstance().opuList.firstOrNull()?.uid ?: ""

    private fun request() {
        // Called before every cloud call whose reply must be accepted.
        waiting = true
        loading.value = true
    }

    /** The result page; its step ends the loading. Back from it leaves the flow. */
    private fun result(code: Int) {
        // Only code 200 gets a message id; for example, 412 gives CdaResult(412, 0).
        cdaResult = CdaResult(code, if (code == 200) R.string.activate_success else 0)
        // With history empty, BACK on the result page finishes the activity.
        history.clear()
        ahead.clear()
        page.value = FlowState.STATE_CDA_RESULT
    }

    private fun go(p: Any) {
        // The result page is never pushed, so BACK cannot return to it.
        page.value?.let { if (it != FlowState.STATE_CDA_RESULT) history.add(it) }
        show(p)
    }

    private fun show(p: Any) {
        // Every page shown through go or BACK ends loading.
        loading.value = false
        page.value = p
    }

    private companion object {
        val REPLIES = setOf("CDA_PRODUCT", "WIFI_SETUP_ACK", "REQUEST_ACTIVATION_ACK", "ACTIVATION_ACK", "ZWAVE_EXCLUDE_ACK", "ZWAVE_INCLUDE_ACK", "ZWAVE_MODELS")
    }
}
