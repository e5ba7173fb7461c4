/*
 * Hosts the setup steps in one container and wires them to CdaViewModel through three LiveData.
 * page swaps the step fragment, and loading toggles the progress view. command carries one-shot
 * orders: either a ViewStatus passed to the shown step, or a Command to scan or finish. The Back
 * and Next buttons, the system back key and the scanner's result all call the view model, which
 * decides the next page. Camera and location permissions go through PermissionManager, and a
 * denied location request makes the flow step back.
 */
package com.ralvovo.dragon.innovateCda

import android.Manifest
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.ralvovo.dragon.BaseActivity
import com.ralvovo.dragon.R
import com.ralvovo.dragon.innovateCda.flow.CdaContract.Event
import com.ralvovo.dragon.innovateCda.flow.CdaContract.FlowState
import com.ralvovo.dragon.innovateCda.flow.CdaContract.InputMethod
import com.ralvovo.dragon.innovateCda.flow.CdaViewModel
import com.ralvovo.dragon.innovateCda.model.CdaDescribeSetting
import com.ralvovo.dragon.innovateCda.model.DeviceType
import com.ralvovo.dragon.innovateCda.result.*
import com.ralvovo.dragon.innovateCda.view.CdaUsagePermissionChecker
import com.ralvovo.dragon.innovateCda.view.CdaView
import com.ralvovo.dragon.innovateCda.view.ViewStatus
import com.ralvovo.model.PermissionManager
import com.ralvovo.zxing.client.android.CaptureActivity

/** The device-setup wizard: shows the step of each page the flow reports and does what the flow asks of the screen. */
class InnovateCdaActivity : BaseActivity(), CdaUsagePermissionChecker {
    /**
     * Set in onCreate; it is the same instance the step fragments get from this activity's
     * ViewModelProvider.
     */
    private lateinit var vm: CdaViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.inno_cda_activity)
        vm = ViewModelProvider(this).get(CdaViewModel::class.java)
        findViewById<View>(R.id.inno_cda_back).setOnClickListener { vm.onEvent(Event.BACK) }
        // An empty bundle carries no serial, so onNext acts on the page shown.
        findViewById<View>(R.id.inno_cda_next).setOnClickListener { vm.onNext(Bundle()) }
        // LiveData replays the current page when the activity is recreated, e.g. after rotation;
        // show() then skips a replace if the shown step already has that state.
        vm.page.observe(this, Observer { show(it) })
        vm.loading.observe(this, Observer { findViewById<View>(R.id.inno_cda_loading).visibility = if (it) View.VISIBLE else View.GONE })
        // A ViewStatus reaches the shown step only if that fragment implements CdaView; otherwise
        // it is dropped.
        vm.command.observe(this, Observer { c ->
            when (c) {
                is ViewStatus -> (supportFragmentManager.findFragmentById(R.id.inno_cda_container) as? CdaView)?.onStatusChanged(c)
                CdaViewModel.Command.SCAN -> scan()
                CdaViewModel.Command.FINISH -> finish()
            }
            // Clearing makes each order one-shot, so a replay after recreation does not scan or
            // finish again. Setting null re-enters this observer, where null matches no branch;
            // the non-null check stops it from clearing forever.
            if (c != null) vm.command.value = null
        })
    }

    private fun show(page: Any) {
        // This is null when the container is empty or holds a fragment that is not a step.
        val shown = supportFragmentManager.findFragmentById(R.id.inno_cda_container) as? BaseCdaFragment
        // Only FlowState pages can match here: an enum equals only itself, so a CdaDescribeSetting
        // page is always replaced.
        if (shown != null && shown.state == page) return
        // Navigation is made visible on every page change, since a step may hide it through
        // setNavigationVisible.
        findViewById<View>(R.id.inno_cda_navigation).visibility = View.VISIBLE
        // Next stays visible for description pages and for the QR, exclude and include steps;
        // every other FlowState step hides it. For example, STATE_SUBSCRIBE gives GONE.
        val ownNext = page is FlowState && page !in setOf(FlowState.STATE_FIND_QR_CODE, FlowState.STATE_ZWAVE_EXCLUDE, FlowState.STATE_ZWAVE_INCLUDE)
        findViewById<View>(R.id.inno_cda_next).visibility = if (ownNext) View.GONE else View.VISIBLE
        // commit() runs later, so findFragmentById may still return the old step until the
        // transaction executes.
        supportFragmentManager.beginTransaction().replace(R.id.inno_cda_container, step(page)).commit()
    }

    /**
     * Every FlowState except STATE_FIND_QR_CODE has its own branch, so that state, and any other
     * non-description value, gets the QR step.
     */
    private fun step(page: Any): Fragment = when (page) {
        is CdaDescribeSetting -> DescribeFragment.newInstance(page)
        FlowState.STATE_APP_TUTORIAL -> LastTutorialFragment()
        FlowState.STATE_CDA_RESULT -> CdaResultFragment.newInstance()
        FlowState.STATE_MANUAL_ENTER_SN -> ManualEnterSnFragment.newInstance()
        FlowState.STATE_SELECT_ZWAVE_BRAND -> ZwaveBrandFragment.newInstance()
        FlowState.STATE_SELECT_ZWAVE_DEVICE -> ZwaveDeviceFragment.newInstance()
        // The flag is true only for the repeater's device type.
        FlowState.STATE_SETUP_WIFI_AP -> SetupWifiApFragment.newInstance(vm.product.deviceType, vm.product.deviceType == DeviceType.WIFI_REPEATER_OPU_ONLY_IPCAM)
        FlowState.STATE_SUBSCRIBE -> SubscribeFragment.newInstance(vm.servicePlan())
        FlowState.STATE_ZWAVE_EXCLUDE -> ZWaveExcludeFragment.newInstance()
        FlowState.STATE_ZWAVE_INCLUDE -> ZWaveIncludeFragment.newInstance()
        else -> FindQrCodeFragment.newInstance()
    }

    /**
     * Camera permission comes first, and the scanner starts only in onGranted. A denial does
     * nothing here, because this callback has a granted action.
     */
    private fun scan() = PermissionManager.getInstance().requestPermissions(this, REQUEST_CAMERA, arrayOf(Manifest.permission.CAMERA),
        getString(R.string.need_permission_camera), callback {
            // The scanner's outcome returns to onActivityResult under REQUEST_SCAN.
            startActivityForResult(Intent(this, CaptureActivity::class.java).putExtra("timeout", "30000"), REQUEST_SCAN)
        })

    /** Without the permission the step cannot work: the flow steps back. */
    override fun requestPermissions(perms: Array<String>, rationale: String) =
        PermissionManager.getInstance().requestPermissions(this, REQUEST_LOCATION, perms, rationale, callback(null))

    /**
     * A null action marks the location request: its denial sends BACK. With an action, a denial is
     * ignored.
     */
    private fun callback(granted: (() -> Unit)?) = object : PermissionManager.PermissionCallback {
        override fun onGranted() { granted?.invoke() }
        override fun onDenied() { if (granted == null) vm.onEvent(Event.BACK) }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        PermissionManager.getInstance().handleResult(this, requestCode, permissions, grantResults, null, false)
    }

    /** A scanned serial goes to the flow; when the scanner times out the serial is typed in. */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode != REQUEST_SCAN) return
        // RESULT_OK without data, a cancel, or any other code leaves the flow on its page.
        if (resultCode == RESULT_OK && data != null) {
            // These are the keys onNext reads: ARGUMENT_1 for the serial and ARGUMENT_2 for how it
            // was entered.
            vm.onNext(Bundle().apply {
                putString("ARGUMENT_1", data.getStringExtra("SCAN_RESULT"))
                putSerializable("ARGUMENT_2", InputMethod.SCAN)
            })
        } else if (resultCode == CaptureActivity.RESULT_TIMEOUT) {
            vm.onEvent(Event.EVENT_ENTER_SN)
        }
    }

    @Deprecated("Back steps through the flow")
    override fun onBackPressed() = vm.onEvent(Event.BACK)

    private companion object {
        // Separate codes keep the scanner's result apart from the two permission requests.
        const val REQUEST_SCAN = 1
        const val REQUEST_CAMERA = 2
        const val REQUEST_LOCATION = 3
    }
}
