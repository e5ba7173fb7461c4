/*
 * Runs one measurement session for a sensor and its camera device, from connecting through the
 * result screen. Launcher.start passes two ids, and onCreate resolves them through DeviceManager
 * before it sets up MeasureController and calls observeViewModel. Each view state from the
 * controller either swaps a fragment into the container or shows or hides a dialog over it, and
 * some of those states call retry straight after. Controller events open dialogs, close the screen
 * or store heart-rate data for a later state. A BLE ready callback is registered in onStart and
 * forwards readiness to the controller.
 */
package com.ralvovo.dragon.health.comgo.measure.view

import android.bluetooth.BluetoothDevice
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.WindowManager
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.ralvovo.dragon.DialogUtils
import com.ralvovo.dragon.R
import com.ralvovo.dragon.actionbar.ActionBar
import com.ralvovo.dragon.health.comgo.common.model.ComgoHrsInfo
import com.ralvovo.dragon.health.comgo.measure.model.MeasureController
import com.ralvovo.dragon.health.comgo.measure.model.MeasureController.MeasureViewState
import sdk.client.core.DeviceManager
import com.ralvovo.model.CameraInfo
import com.ralvovo.model.SensorInfo
import com.ralvovo.platform.ble_io.ui.base.BleActivity
import com.ralvovo.platform.ble_io.ui.base.BleCallbacks
import timber.log.Timber

class ComgoMeasureActivity: BleActivity(), DeviceSelectedListener {
    private lateinit var viewModel: MeasureController
    private lateinit var actionBar: ActionBar

    /**
     * Resolved from the SENSOR_UID extra in onCreate, and its uid and serial number are passed to
     * the controller.
     */
    private var sensorInfo: SensorInfo? = null
    /**
     * Resolved from the OPU_UID extra, but it is only checked for null here.
     */
    private var opuInfo: CameraInfo? = null

    /**
     * Last state delivered by the viewStates observer, including null. The connection timeout
     * dialog reads it to decide whether "try again" retries.
     */
    private var viewState: MeasureViewState? = null

    /**
     * Set on the first low battery event and never reset, so the alert appears at most once per
     * activity instance.
     */
    private var lowBatteryShown = false
    /**
     * Latest valid heart-rate info from REFRESH_HRS events. It is passed to the MEASURED_HRS
     * fragment, so that fragment gets null if no valid info has arrived yet.
     */
    private var hrsInfo: ComgoHrsInfo? = null
    /**
     * Holds whichever MeasureDetectDialogFragment is currently shown, from either the intro or the
     * analysis setter. Both setters dismiss it before they replace it, so only one tracked dialog
     * is open at a time.
     */
    private var analysisDialog: MeasureDetectDialogFragment? = null
    // Closes the screen when the analysis does not finish in time
    private val timeoutHandler = object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message?) {
            when(msg?.what) {
                // Message 1000 is posted only by setAnalysisDialogVisible(true), 40000 ms (40 s)
                // after the analysis dialog appears. It is removed whenever that dialog is hidden
                // or shown again, and when the screen is destroyed.
                1000 -> {
                    Toast.makeText(this@ComgoMeasureActivity, "Idle too long, finished.", Toast.LENGTH_SHORT).show()
                    finish()
                }
            }
        }
    }


    companion object Launcher {
        /**
         * The two extra keys must match the ones onCreate reads, or the lookups there fail.
         */
        fun start(context: Context, opuId: String, sensorId: String) {
            val intent = Intent(context, ComgoMeasureActivity::class.java)
            intent.putExtra("OPU_UID", opuId)
            intent.putExtra("SENSOR_UID", sensorId)
            context.startActivity(intent)
        }
    }

    /**
     * Must run after viewModel is assigned. Both observers are tied to this activity's lifecycle,
     * so they stop when it is destroyed.
     */
    fun observeViewModel() {
        viewModel.viewStates.observe(this, Observer {
            // Stored before the null check, so a null state also clears viewState.
            viewState = it
            it?.let {
                Timber.d("ViewState is changed to " + it.name)
                when(it) {
                    MeasureViewState.CONNECTING -> {
                        // false gives the connecting look, and CONNECTED below passes true to show
                        // the measure button.
                        replaceFragment(ConnectFragment.newInstance(false), animate = true, showHome = true)
                    }
                    MeasureViewState.CONNECTED -> {
                        replaceFragment(ConnectFragment.newInstance(true), animate = false, showHome = true)
                    }
                    MeasureViewState.DETECTING_FINGER_1 -> {
                        replaceFragment(FingerDetectFragment.newInstance(false), animate = true, showHome = true)
                    }
                    MeasureViewState.DETECTED_FINGER_1 -> {
                        replaceFragment(FingerDetectFragment.newInstance(true), animate = false, showHome = false)
                    }
                    MeasureViewState.MEASURING_HRS -> {
                        // The screen stays on from the start of heart-rate measuring until
                        // FINAL_RESULT clears the flag.
                        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

                        replaceFragment(HrsMeasureFragment.newInstance(), animate = true, showHome = false)
                    }
                    MeasureViewState.MEASURED_HRS -> {
                        replaceFragment(HrsMeasureFragment.newInstance(hrsInfo), animate = false, showHome = false)
                    }
                    MeasureViewState.DETECTING_FINGER_2 -> {
                        // No fragment swap happens here: the intro dialog goes over whatever
                        // fragment is current, and then the controller is asked to retry.
                        setIntroDialogVisible(true)
                        viewModel.retry()
                    }
                    MeasureViewState.DETECTED_FINGER_2 -> {
                        setIntroDialogVisible(false)
                        viewModel.retry()
                    }
                    MeasureViewState.MEASURING_RAW -> {
                        replaceFragment(RawMeasureFragment.newInstance(), animate = true, showHome = false)
                    }
                    MeasureViewState.WAITING_ANALYSIS -> {
                        // Showing this dialog also arms the 40-second idle timeout.
                        setAnalysisDialogVisible(true)
                        viewModel.retry()
                    }
                    MeasureViewState.FINAL_RESULT -> {
                        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

                        // Hiding the dialog also cancels the pending timeout, so a result that
                        // arrives in time keeps the screen open.
                        setAnalysisDialogVisible(false)
                        replaceFragment(MeasureResultFragment.newInstance(), animate = true, showHome = false)
                    }
                    MeasureViewState.FINISH -> {
                        finish()
                    }
                }
            }
        })
        // The fragments can observe this same LiveData too. Here only the activity-level events
        // are handled, and other types fall through to the empty else.
        viewModel.measureEvent.observe(this, Observer<MeasureController.MeasureEvent> {
            it?.let { event ->
                when(event.type) {
                    MeasureController.MeasureEventType.SHOW_REQUEST_ENABLE_BT -> {
                        showEnableBluetoothDialog()
                    }
                    MeasureController.MeasureEventType.SHOW_CONNECTION_TIMEOUT -> {
                        showConnectionTimeoutDialog()
                    }
                    MeasureController.MeasureEventType.SHOW_LOW_BATTERY -> {
                        showLowBatteryDialog()
                    }
                    MeasureController.MeasureEventType.SHOW_FINGER_DETECT_TIMEOUT -> {
                        showFingerDetectTimeoutDialog()
                    }
                    MeasureController.MeasureEventType.FINISH -> {
                        finish()
                    }
                    MeasureController.MeasureEventType.REFRESH_HRS -> {
                        (event.data as? ComgoHrsInfo)?.let { info ->
                            if (info.isValid()) {
                                // Invalid or mistyped data is ignored and the previous hrsInfo is
                                // kept.
                                hrsInfo = info
                            }
                        }
                    }
                    else -> {}
                }
            }
        })

    }

    fun showConnectionTimeoutDialog() {
        DialogUtils.createConfirmDialog(this,
                        R.string.connection_failed_title,
                        R.string.cant_detect_the_device_please_try_again,
                        R.string.inno_cda_button_text_try_again,
                        android.R.string.cancel,
                        object : DialogInterface.OnClickListener {
                            override fun onClick(di: DialogInterface, which: Int) {
                                di.dismiss()
                                // "Try again" retries only while the state is still CONNECTING. In
                                // any other state it just closes the dialog.
                                if (viewState ==  MeasureViewState.CONNECTING) {
                                    viewModel.retry()
                                }
                            }
                        },
                        object : DialogInterface.OnClickListener {
                            override fun onClick(di: DialogInterface, which: Int) {
                                di.dismiss()
                                finish()
                            }
                        }
                ).show()
    }

    fun showFingerDetectTimeoutDialog() {
        DialogUtils.createConfirmDialog(this,
                R.string.fail_to_detect,
                R.string.cant_detect_your_fingers_please_make_sure_,
                R.string.inno_cda_button_text_try_again,
                R.string.cancel,
                object : DialogInterface.OnClickListener {
                    override fun onClick(di: DialogInterface, which: Int) {
                        di.dismiss()
                        viewModel.retry()
                    }
                },
                object : DialogInterface.OnClickListener {
                    override fun onClick(di: DialogInterface, which: Int) {
                        di.dismiss()
                        finish()
                    }
                }
        ).show()
    }

    fun showLowBatteryDialog() {
        // A repeated SHOW_LOW_BATTERY event after the first one does nothing.
        if (!lowBatteryShown) {
            lowBatteryShown = true
            DialogUtils.createAlertDialog(this,
                            R.string.low_battery,
                            R.string.the_battery_level_is_low_please_charge_,
                            android.R.string.ok,
                            DialogInterface.OnClickListener { dialog, _ -> dialog.dismiss() }
            ).show()
        }
    }

    fun showEnableBluetoothDialog() {
        DialogUtils.createConfirmDialog(this,
                        R.string.turn_on_bluetooth,
                        R.string.turn_on_your_phones_bluetooth_to_allow_connection,
                        R.string.smart_plug_turn_on,
                        android.R.string.cancel,
                        object : DialogInterface.OnClickListener {
                            override fun onClick(dialog: DialogInterface?, which: Int) {
                                // The confirm button only asks the controller to enable Bluetooth
                                // and leaves the screen open.
                                viewModel.enableBluetooth()
                            }
                        },
                        object : DialogInterface.OnClickListener {
                            override fun onClick(dialog: DialogInterface, which: Int) {
                                dialog.dismiss()
                                finish()
                            }
                        }
                        ).show()
    }

    fun setAnalysisDialogVisible(visible: Boolean) {
        if (visible) {
            // Clearing first keeps only one timeout queued. Showing the dialog again restarts the
            // count: shown at 0 s and again at 30 s, the screen closes at 70 s.
            timeoutHandler.removeMessages(1000)
            analysisDialog?.dismiss()
            analysisDialog = MeasureDetectDialogFragment.newInstance(R.drawable.comgo_test_analys_img, R.string.data_analysing_)
            // Both dialog setters use the tag "dialog".
            analysisDialog!!.show(supportFragmentManager, "dialog")
            timeoutHandler.sendEmptyMessageDelayed(1000, 40000)
        } else {
            timeoutHandler.removeMessages(1000)
            analysisDialog?.dismiss()
            analysisDialog = null
        }
    }

    /**
     * Uses the same analysisDialog field as the analysis dialog, but leaves the timeout message as
     * it is.
     */
    fun setIntroDialogVisible(visible: Boolean) {
        if (visible) {
            analysisDialog?.dismiss()
            analysisDialog = MeasureDetectDialogFragment.newInstance(R.drawable.comgo_intro_2_img, R.string.remain_in_the_same_position_to_continue)
            analysisDialog!!.show(supportFragmentManager, "dialog")
        } else {
            analysisDialog?.dismiss()
            analysisDialog = null
        }
    }



    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_comgo_measure)
        DialogUtils.setNavigationBar(this, R.drawable.comgo_nav_bar_health)

        // Keys match those written by Launcher.start.
        val opuId = intent.getStringExtra("OPU_UID")
        val sensorId = intent.getStringExtra("SENSOR_UID")

        sensorInfo = DeviceManager.getInstance().getSensorInfo(sensorId)
        opuInfo = DeviceManager.getInstance().findDevice(opuId)

        // Either lookup failing throws before the action bar and controller are set up.
        if (sensorInfo == null || opuInfo == null) {
            throw IllegalArgumentException()
        }

        actionBar = findViewById(R.id.action_bar)
        actionBar.setTitle(getString(R.string.bio_cardio_sensor))
        actionBar.setOnActionBarListener(object : ActionBar.OnActionBarListener {
            override fun onActionBarItemClick(action: Int) {
                when(action) {
                    // 0 calls onHomeClicked, -1 closes the screen, and other codes are ignored.
                    0 -> {onHomeClicked()}
                    -1 -> {finish()}
                }
            }
        })

        // ViewModelProviders returns the same controller across configuration changes for this
        // activity, while initialize and observeViewModel run on every onCreate.
        viewModel = ViewModelProviders.of(this).get(MeasureController::class.java)

        // The non-null assertions rely on the check above.
        viewModel.initialize(lifecycle, sensorInfo!!.uid, sensorInfo!!.serialNumber)
        observeViewModel()
    }

    override fun onStart() {
        super.onStart()
        // Registered on every start, and it forwards BLE readiness to the controller.
        registerBleCallback(object : BleCallbacks.ReadyCallback {
            override fun onReady() {
                viewModel.onBleReady()
            }
        })
    }

    override fun onStop() {
        super.onStop()
    }

    override fun onDestroy() {
        super.onDestroy()
        // A pending analysis timeout must not close this screen once it is gone.
        timeoutHandler.removeMessages(1000)
    }

    /**
     * actionBar must already be set, which holds because the observers start only after onCreate
     * assigns it.
     */
    private fun replaceFragment(fragment: Fragment, animate: Boolean, showHome: Boolean) {
        Timber.d("replaceFragment to " + fragment)
        actionBar.setHomeVisible(showHome)
        val transaction = supportFragmentManager.beginTransaction()
        if (animate) {
            // Only the entering fragment slides in, because 0 means no exit animation.
            transaction.setCustomAnimations(R.anim.slide_left_in, 0)
        }
        transaction.replace(R.id.fragment_container, fragment)
        // commit is asynchronous, so the swap is applied on a later main-thread pass.
        transaction.commit()
    }

    fun onHomeClicked() {
    }

    override fun onDeviceSelected(device: BluetoothDevice) {
    }
}
