/*
 * Robolectric tests of InnovateCdaActivity, the device-adding wizard opened from sidebar item 17
 * of the home screen. They cover getting a serial by QR scan or by typing, and hub activation with
 * its subscribe and pro-monitoring store pages and tutorial. They also cover an unknown serial and
 * its retry, a camera joining Wi-Fi with scan filtering, password checks and the phone's own
 * network, and the location permission. The last tests show a sensor under its hub and Z-Wave
 * brand and device inclusion. The serial decides the device: SN90080001 activates OPU9008,
 * SN90050001 and SN90060001 are cameras, and SN90070001 is a sensor. Every helper reads from the
 * cda activity built by open, and clicks run due main-looper tasks so each assertion sees the
 * settled step.
 */
package com.ralvovo.dragon.innovateCda

import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.CAMERA
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.wifi.WifiConfiguration
import android.net.wifi.WifiManager
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.ralvovo.dragon.AppStart
import com.ralvovo.dragon.OGWebViewActivity
import com.ralvovo.dragon.R
import com.ralvovo.dragon.innovateCda.result.*
import com.ralvovo.model.SidebarItem
import com.ralvovo.zxing.client.android.CaptureActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowScanResult
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWifiInfo
import sdk.client.core.CloudState
import sdk.client.core.DeviceManager
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class InnovateCdaActivityTest {
    /**
     * Set only by open; any helper used before open throws UninitializedPropertyAccessException.
     */
    private lateinit var cda: InnovateCdaActivity

    /**
     * With the default of 0 ms only tasks already due run; larger values move the clock forward.
     */
    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    /**
     * The wizard's current step is the fragment in inno_cda_container.
     */
    private fun step() = cda.supportFragmentManager.findFragmentById(R.id.inno_cda_container)
    private fun <T : View> v(id: Int) = cda.findViewById<T>(id)
    private fun text(id: Int) = v<TextView>(id).text.toString()
    private fun str(id: Int) = cda.getString(id)
    /**
     * Clicks, then runs due tasks so a step change posted by the click has happened.
     */
    private fun click(id: Int) = v<View>(id).performClick().also { idle() }
    private fun wifiManager() = cda.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
    private fun wifi() = shadowOf(wifiManager())

    /** Home screen, sidebar item 17: the wizard on its QR code page. */
    private fun open(vararg perms: String = arrayOf(CAMERA, ACCESS_COARSE_LOCATION)) {
        // Permissions are granted before launch: by default both camera and coarse location, while
        // open(CAMERA) leaves location ungranted so the Wi-Fi step must ask.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*perms)
        val home = AppStart.launch()
        val list = home.findViewById<ListView>(R.id.sidebar_list)
        // Clicks the sidebar row whose item id is 17, wherever it sits in the list.
        for (i in 0 until list.count) if ((list.adapter.getItem(i) as SidebarItem).id == 17) list.performItemClick(null, i, i.toLong())
        // The wizard is built from the intent the home screen started, so it gets the same extras.
        cda = Robolectric.buildActivity(InnovateCdaActivity::class.java, shadowOf(home).nextStartedActivity).setup().get()
        idle()
    }

    /** The scanner the wizard started answers with a serial (or times out). */
    private fun scanned(sn: String?, code: Int = Activity.RESULT_OK) {
        // The wizard must have started CaptureActivity for a result; this answers it with
        // SCAN_RESULT (null allowed) as a QR_CODE and the given code, RESULT_OK or RESULT_TIMEOUT.
        val started = shadowOf(cda).nextStartedActivityForResult
        assertEquals(CaptureActivity::class.java.name, started.intent.component!!.className)
        shadowOf(cda).receiveResult(started.intent, code, Intent().putExtra("SCAN_RESULT", sn).putExtra("SCAN_RESULT_FORMAT", "QR_CODE"))
        idle()
    }

    private fun scan(sn: String) = click(R.id.inno_cda_next).also { scanned(sn) }

    private fun type(sn: String) {
        v<EditText>(R.id.edit_text_sn).setText(sn)
        click(R.id.layout_common_cda_next)
        // 300 ms more, so work posted with a delay after the press also runs.
        idle(300)
    }

    private fun wifiNext(ssid: String, password: String) {
        // The network name is written straight into the text view rather than chosen from a list.
        v<TextView>(R.id.choose_network_text_view).text = ssid
        v<EditText>(R.id.password_edit_text).setText(password)
        click(R.id.layout_common_cda_next)
    }

    /**
     * Creates a holder of view type 0, binds position i and clicks it, which taps a RecyclerView
     * row without layout; rv defaults to the view with id list, so passing a list in makes that id
     * unused.
     */
    private fun row(list: Int, i: Int, rv: RecyclerView = v(list)) {
        val h = rv.adapter!!.createViewHolder(rv, 0)
        rv.adapter!!.bindViewHolder(h, i)
        h.itemView.performClick()
        idle()
    }

    /**
     * Opens the wizard, scans the hub serial SN90080001 and presses next to reach the activation
     * result.
     */
    private fun hubActivated() = open().also { scan("SN90080001") }.also { click(R.id.inno_cda_next) }

    @Test
    fun typedSerialIsCheckedThenTheHubIsDescribed() {
        open()
        click(R.id.inno_cda_next)
        // A scan timeout falls back to typing the serial.
        scanned(null, CaptureActivity.RESULT_TIMEOUT)
        // Empty, malformed and valid serials in turn: two toasts, then the plug-in step for a hub.
        type("")
        assertEquals(str(R.string.no_empty_field), ShadowToast.getTextOfLatestToast())
        type("SN-1")
        assertEquals(str(R.string.invalid_sn), ShadowToast.getTextOfLatestToast())
        type("SN90080001")
        assertEquals(str(R.string.inno_cda_title_plug_opu), text(R.id.text_title))
        assertEquals(str(R.string.inno_cda_note_opu), text(R.id.text_note))
    }

    @Test
    fun hubSucceedsWithItsDetail() {
        hubActivated()
        // The success text is activate_success, a blank line and the hub detail; the hub is then
        // known to DeviceManager as OPU9008.
        assertEquals(str(R.string.activate_success) + "\n\n" + str(R.string.inno_cda_detail_opu), text(R.id.sub_title_textview1))
        assertEquals(View.GONE, v<View>(R.id.inno_cda_loading).visibility)
        assertEquals(str(R.string.inno_cda_next), text(R.id.success_done))
        assertTrue(DeviceManager.getInstance().findDevice("OPU9008") != null)
    }

    @Test
    fun subscribeOpensTheStoreWithTheTokenAndLaterMovesOn() {
        hubActivated()
        click(R.id.success_done)
        assertEquals(str(R.string.inno_cda_title_subscribe), text(R.id.premium_textview))
        click(R.id.subscribe_button)
        // The store page opened carries the hub id OPU9008 and a token; next then ends on the last
        // tutorial step.
        assertEquals("https://store.invalid/store/upgrade?opu=OPU9008&token=WST-U1000-42", shadowOf(cda).nextStartedActivity.dataString)
        click(R.id.layout_common_cda_next)
        assertTrue(step() is LastTutorialFragment)
    }

    @Test
    fun proMonitoringPlanAsksToFillItIn() {
        hubActivated()
        // Giving the device plan US11 with status "1" switches the page to filling in pro
        // monitoring and the store path to /store/subscribe.
        DeviceManager.getInstance().findDevice("OPU9008").apply { planName = "US11"; planStatus = "1" }
        click(R.id.success_done)
        assertEquals(str(R.string.inno_cda_title_fill_pro_monitoring), text(R.id.premium_textview))
        click(R.id.subscribe_button)
        assertTrue(shadowOf(cda).nextStartedActivity.dataString!!.contains("/store/subscribe?"))
    }

    @Test
    fun tutorialPagesEndWithSkip() {
        hubActivated()
        click(R.id.success_done)
        click(R.id.layout_common_cda_next)
        // Three tutorial pages, with the wizard's own navigation hidden; skip closes the wizard.
        assertEquals(3, v<ViewPager>(R.id.viewpager).adapter!!.count)
        assertEquals(View.GONE, v<View>(R.id.inno_cda_navigation).visibility)
        click(R.id.btn_skip)
        assertTrue(cda.isFinishing)
    }

    @Test
    fun unknownSerialFailsAndTryAgainTakesTheInputUsed() {
        open()
        // An unknown serial hides the done button and note and shows the 401 message.
        scan("SN00000000")
        assertEquals(View.GONE, v<View>(R.id.success_done).visibility)
        assertEquals(View.GONE, v<View>(R.id.note_textview).visibility)
        assertEquals(str(R.string.cda_code_401), text(R.id.sub_title_textview1))
        // try_again reopens the scanner, which the assertion in scanned checks; after a typed
        // serial fails, try_again goes back to manual entry instead.
        click(R.id.try_again)
        scanned(null, CaptureActivity.RESULT_TIMEOUT)
        type("SN00000000")
        click(R.id.try_again)
        assertTrue(step() is ManualEnterSnFragment)
    }

    @Test
    fun failedWifiJoinOffersResetHelpAndDoneLeaves() {
        open()
        scan("SN90050001")
        click(R.id.inno_cda_next)
        // A wrong password fails the camera's Wi-Fi join; the note opens OGWebViewActivity at the
        // camera reset help page, and failed_done closes the wizard.
        wifiNext("HomeNet", "wrongpass")
        assertEquals(str(R.string.inno_cda_wifi_failed), text(R.id.sub_title_textview1))
        click(R.id.note_textview)
        val web = shadowOf(cda).nextStartedActivity
        assertEquals(OGWebViewActivity::class.java.name, web.component!!.className)
        assertEquals("https://support.invalid/reset/ipcam", web.getStringExtra("url"))
        click(R.id.failed_done)
        assertTrue(cda.isFinishing)
    }

    @Test
    fun cameraJoinsThe24GhzNetworkPickedFromTheScan() {
        open()
        scan("SN90050001")
        // A camera hides the third note line.
        assertEquals(View.GONE, v<View>(R.id.text_3th).visibility)
        click(R.id.inno_cda_next)
        assertEquals(str(R.string.connect_ipcam_wifi), text(R.id.title))
        // HomeNet is on 2437 MHz, in the 2.4 GHz band, and Fast is on 5180 MHz, in the 5 GHz band.
        wifi().setScanResults(listOf(ShadowScanResult.newInstance("HomeNet", "00:11:22:33:44:77", "[WPA2-PSK-CCMP]", -50, 2437),
            ShadowScanResult.newInstance("Fast", "00:11:22:33:44:88", "[WPA2-PSK-CCMP]", -40, 5180)))
        click(R.id.choose_network_text_view)
        // The picker's list fills when the scan-results broadcast arrives.
        cda.sendBroadcast(Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION))
        idle()
        val list = ShadowDialog.getLatestDialog().findViewById<RecyclerView>(R.id.discovered_recycler_view)
        // Only HomeNet is listed, so the 5 GHz network is dropped.
        assertEquals(1, list.adapter!!.itemCount)
        // Taps row 0 of the dialog's list; the first argument is unused because the list is passed
        // in.
        row(0, 0, list)
        v<EditText>(R.id.password_edit_text).setText("garden42")
        click(R.id.layout_common_cda_next)
        assertEquals(str(R.string.activate_success) + "\n\n" + str(R.string.inno_cda_detail_ipcam), text(R.id.sub_title_textview1))
        // After joining, the camera is registered as CAM9005.
        assertTrue(DeviceManager.getInstance().getDevice("CAM9005") != null)
    }

    @Test
    fun wifiStepTellsWhatIsMissing() {
        open()
        scan("SN90050001")
        click(R.id.inno_cda_next)
        wifiNext("", "")
        // The checks run in order: empty fields first, then fewer than 8 characters ("short" has
        // 5), then characters outside the allowed set (é in an otherwise valid 8-character
        // password).
        assertEquals(str(R.string.no_empty_field), ShadowToast.getTextOfLatestToast())
        wifiNext("HomeNet", "short")
        assertEquals(str(R.string.less_than_8_charters), ShadowToast.getTextOfLatestToast())
        wifiNext("HomeNet", "garden\u00e942")
        assertEquals(str(R.string.pwd_unsupport_symbols), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun sameNetworkStepNeedsTheWifiOn() {
        open()
        scan("SN90060001")
        // The SN90060001 camera uses the phone's own network, so Wi-Fi must be on.
        assertEquals(str(R.string.inno_cda_wifi_setup_note), text(R.id.text_note))
        wifiManager().isWifiEnabled = false
        click(R.id.inno_cda_next)
        // With Wi-Fi off, next shows a toast and stays on the describe step.
        assertEquals(str(R.string.use_wifi_connection), ShadowToast.getTextOfLatestToast())
        assertTrue(step() is DescribeFragment)
    }

    /** Opens the wizard with the phone on the WPA network "HomeNet". */
    private fun openOnWpaHomeNet() {
        open()
        wifi().setConnectionInfo(ShadowWifiInfo.newInstance().also { shadowOf(it).setSSID("HomeNet") })
        wifiManager().addNetwork(WifiConfiguration().apply {
            // WifiConfiguration keeps an SSID in double quotes; WPA_PSK key management marks the
            // network as WPA.
            SSID = "\"HomeNet\""
            allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK)
        })
    }

    @Test
    fun sameNetworkStepSendsTheWpaOfThePhonesNetwork() {
        openOnWpaHomeNet()
        scan("SN90060001")
        click(R.id.inno_cda_next)
        // The network field is filled from the phone's current connection.
        assertEquals("HomeNet", text(R.id.choose_network_text_view))
        v<EditText>(R.id.password_edit_text).setText("garden42")
        click(R.id.layout_common_cda_next)
        assertEquals(str(R.string.activate_success) + "\n\n" + str(R.string.inno_cda_detail_ipcam), text(R.id.sub_title_textview1))
    }

    @Test
    fun subscribeStepOpensWhenTheAccountHasNoDeviceLeft() {
        openOnWpaHomeNet()
        scan("SN90060001")
        click(R.id.inno_cda_next)
        v<EditText>(R.id.password_edit_text).setText("garden42")
        click(R.id.layout_common_cda_next)
        // With the account's hub list emptied after success, done leads to the subscribe page.
        CloudState.get().opus().clear()
        click(R.id.success_done)
        assertEquals(str(R.string.inno_cda_title_subscribe), text(R.id.premium_textview))
    }

    @Test
    fun wifiStepAsksForLocationAndStepsBackWithoutIt() {
        open(CAMERA)
        scan("SN90050001")
        click(R.id.inno_cda_next)
        val asked = shadowOf(cda).lastRequestedPermission
        assertEquals(listOf(ACCESS_COARSE_LOCATION), asked.requestedPermissions.toList())
        // The permission answer is given by calling onRequestPermissionsResult directly with a
        // denial; the wizard then steps back to the describe page.
        cda.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        idle()
        assertTrue(step() is DescribeFragment)
    }

    @Test
    fun sensorShowsItsHubThenItself() {
        open()
        scan("SN90070001")
        // A sensor's device list has two entries, with its hub first.
        assertEquals(2, v<RecyclerView>(R.id.recycler_device).adapter!!.itemCount)
        assertEquals(str(R.string.inno_cda_model_opu), text(R.id.text_device_name))
        click(R.id.inno_cda_next)
        // Next shows the sensor itself with the virtual-device note; next and done lead to the
        // last tutorial step.
        assertEquals(str(R.string.inno_cda_model_sensor), text(R.id.text_model_name))
        assertEquals(str(R.string.inno_cda_note_virtual), text(R.id.text_note))
        click(R.id.inno_cda_next)
        click(R.id.success_done)
        assertTrue(step() is LastTutorialFragment)
    }

    /**
     * Opens the Z-Wave link and taps brand row 1 to reach that brand's devices.
     */
    private fun zwaveDevices() = open().also { click(R.id.add_zwave_button) }.also { row(R.id.zwave_brand_select_recycler_view, 1) }

    @Test
    fun zwaveLinkListsTheBrands() {
        open()
        click(R.id.add_zwave_button)
        assertEquals(2, v<RecyclerView>(R.id.zwave_brand_select_recycler_view).adapter!!.itemCount)
    }

    @Test
    fun brandListsItsDevicesFromTheCloud() {
        zwaveDevices()
        // The progress bar hides once the brand's two devices have loaded.
        assertEquals(View.GONE, v<View>(R.id.progressBar).visibility)
        assertEquals(2, v<RecyclerView>(R.id.zwave_device_select_recycler_view).adapter!!.itemCount)
    }

    @Test
    fun pickedDeviceIsFirstExcluded() {
        zwaveDevices()
        // Device row 0 leads to the init-device step, whose description names the HT sensor model.
        row(R.id.zwave_device_select_recycler_view, 0)
        assertEquals(str(R.string.inno_cda_title_init_device), text(R.id.text_title))
        assertTrue(text(R.id.text_description).contains(str(R.string.inno_cda_model_ht_sensor)))
    }

    @Test
    fun hubIncludesTheDevice() {
        zwaveDevices()
        // Device row 1 goes through the add-to-network step to success, after which hub OPU1001
        // lists 9 devices.
        row(R.id.zwave_device_select_recycler_view, 1)
        click(R.id.inno_cda_next)
        assertEquals(str(R.string.inno_cda_title_add_to_zwave_network), text(R.id.text_title))
        click(R.id.inno_cda_next)
        assertEquals(str(R.string.activate_success), text(R.id.sub_title_textview1))
        assertEquals(9, DeviceManager.getInstance().findDevice("OPU1001").devices.size)
    }
}
