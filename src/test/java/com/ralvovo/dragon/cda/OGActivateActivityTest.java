/*
 * Robolectric tests of the activation screen OGActivateActivity. Each test drives the screen
 * through its intent extras, a camera image, shadowed network state, permissions and replies
 * pushed through the ActivationManager singleton. It then checks the dialogs, texts, toasts and
 * result the screen ends with. Order matters in the helpers: act() detaches older observers before
 * building a screen, next() waits for a child screen and builds it, back() hands the child's
 * result to its parent, and reply() or press() deliver one event and drain the main looper.
 */
package com.ralvovo.dragon.cda;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.ralvovo.dragon.AppStart;
import com.ralvovo.dragon.R;
import com.ralvovo.dragon.arm.OGArmActivity;
import com.ralvovo.dragon.device.OGDeviceListActivity;
import com.ralvovo.dragon.device.OGDeviceModifyOpuActivity;
import com.ralvovo.zxing.client.android.CaptureActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.*;

import java.time.Duration;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import phone.camera.PhoneCamera;
import sdk.client.core.ActivationManager;
import sdk.client.core.CloudState;

@RunWith(RobolectricTestRunner.class)
public class OGActivateActivityTest {
    @Before
    public void launch() throws Exception {
        AppStart.launch();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_COARSE_LOCATION);
        // Before a test calls barcode(), the camera has a 40 by 30 frame with no pixel data.
        PhoneCamera.setImage(40, 30, null);
    }

    private static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    private static void idleFor(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }

    /** Runs the main looper until the condition holds (the screen's own timers run on a thread). */
    private static void until(BooleanSupplier c) throws InterruptedException {
        // Polls up to 100 times with a 50 ms sleep and a looper drain between tries, about five
        // seconds of real time before the final assertion fails.
        for (int i = 0; i < 100 && !c.getAsBoolean(); i++) { Thread.sleep(50); idle(); }
        assertTrue(c.getAsBoolean());
    }

    /** Builds the screen of that class started next (waiting for it), skipping others the app started. */
    private static <T extends Activity> T next(Activity from, Class<T> cls) throws InterruptedException {
        // A one-element array holds the match, because the lambda may only capture effectively
        // final locals.
        Intent[] i = {null};
        until(() -> {
            // Started intents for other classes are popped and dropped along the way. Once a match
            // is held, the loop stops reading, so later starts stay queued for the next call.
            for (Intent s; i[0] == null && (s = shadowOf(from).getNextStartedActivity()) != null; ) {
                if (s.getComponent().getClassName().equals(cls.getName())) i[0] = s;
            }
            return i[0] != null;
        });
        T a = Robolectric.buildActivity(cls, i[0]).setup().get();
        idle();
        return a;
    }

    private static void back(Activity parent, Activity child) {
        // The child's own intent is the key. receiveResult matches it to the parent's
        // startActivityForResult call and delivers the child's result code and result intent to
        // onActivityResult.
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        idle();
    }

    private static void reply(String type, String code) {
        // The reply reaches whatever observes the ActivationManager singleton at this point; after
        // act() that is only the newest screen.
        ActivationManager.getInstance().send(type, "CODE", code, "OPU_UID", "");
        idle();
    }

    private static void press(int button) {
        dialog().getButton(button).performClick();
        idle();
    }

    private static void ok() { press(AlertDialog.BUTTON_POSITIVE); }

    /** A new activation screen; the earlier ones stop listening. */
    private static OGActivateActivity act(int type, String opu) {
        // Removing every observer keeps screens built earlier in the same test from also reacting
        // to later replies.
        ActivationManager.getInstance().deleteObservers();
        Intent i = new Intent(RuntimeEnvironment.getApplication(), OGActivateActivity.class).putExtra("ACTIVATION_TYPE", type).putExtra("OPU_UID", opu);
        OGActivateActivity a = Robolectric.buildActivity(OGActivateActivity.class, i).setup().get();
        idle();
        return a;
    }

    private static void barcode(String text) throws Exception {
        BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200);
        int[] px = new int[200 * 200];
        // Pixels are laid out row by row: index i is column i % 200 and row i / 200, so i = 401
        // reads module (1, 2). Set modules become opaque black and the rest opaque white.
        for (int i = 0; i < px.length; i++) px[i] = m.get(i % 200, i / 200) ? 0xFF000000 : 0xFFFFFFFF;
        PhoneCamera.setImage(200, 200, px);
    }

    /** The phone's network (Wi-Fi to HomeNet, mobile data or none) and the access points a scan finds (ssid, bssid pairs). */
    private static void network(boolean wifi, boolean mobile, String... aps) {
        ShadowConnectivityManager cm = shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class));
        NetworkInfo w = ShadowNetworkInfo.newInstance(null, ConnectivityManager.TYPE_WIFI, 0, true, wifi ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        NetworkInfo m = ShadowNetworkInfo.newInstance(null, ConnectivityManager.TYPE_MOBILE, 0, true, mobile ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        cm.setNetworkInfo(ConnectivityManager.TYPE_WIFI, w);
        cm.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, m);
        // When both flags are true, Wi-Fi is the active network; when neither is, there is no
        // active network.
        cm.setActiveNetworkInfo(wifi ? w : mobile ? m : null);
        ArrayList<ScanResult> found = new ArrayList<>();
        // The aps arguments must come in ssid, bssid pairs. Each pair becomes a scan result with a
        // level of -50 and a frequency of 2412 MHz.
        for (int i = 0; i < aps.length; i += 2) found.add(ShadowScanResult.newInstance(aps[i], aps[i + 1], "", -50, 2412));
        ShadowWifiManager wm = shadowOf(RuntimeEnvironment.getApplication().getSystemService(WifiManager.class));
        wm.setScanResults(found);
        WifiInfo info = ShadowWifiInfo.newInstance();
        // The connected SSID reads HomeNet whatever the wifi flag says.
        shadowOf(info).setSSID("HomeNet");
        wm.setConnectionInfo(info);
    }

    private static AlertDialog dialog() { return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog(); }

    private static String message() { return shadowOf(dialog()).getMessage().toString(); }

    private static String text(Activity a, int id) { return ((TextView) a.findViewById(id)).getText().toString(); }

    private static void assertResult(Activity a, int result, String opu) {
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        // The "Result" extra reads as -1 when it is missing, so a missing extra fails against
        // every expected value used here.
        assertEquals(result, shadowOf(a).getResultIntent().getIntExtra("Result", -1));
        assertEquals(opu, shadowOf(a).getResultIntent().getStringExtra("OPU_UID"));
    }

    @Test
    public void addingACameraScansItsBarcodeAndActivatesIt() throws Exception {
        // Option 1 of the add dialog starts the activation screen. The QR frame is set before the
        // scanner is built, so the scanner's first frame already holds the code.
        OGDeviceListActivity list = Robolectric.buildActivity(OGDeviceListActivity.class).setup().get();
        list.findViewById(R.id.action_bar_add).performClick();
        shadowOf(dialog()).clickOnItem(1);
        OGActivateActivity a = next(list, OGActivateActivity.class);
        barcode("SN9002");
        CaptureActivity scanner = next(a, CaptureActivity.class);
        assertEquals("Text", text(scanner, R.id.capture_status));
        assertEquals("SN9002", text(scanner, R.id.capture_contents));
        // Moving the clock 1.5 s forward lets the scanner finish on its own delay after decoding.
        idleFor(1500);
        assertTrue(scanner.isFinishing());
        assertEquals("QR_CODE", shadowOf(scanner).getResultIntent().getStringExtra("SCAN_RESULT_FORMAT"));
        back(a, scanner);
        assertEquals(a.getString(R.string.activate_success), text(a, R.id.activateText));
        until(a::isFinishing);
        assertResult(a, 0, "OPU1001");
        assertNotNull(CloudState.get().camera("CAM9002"));
    }

    @Test
    public void scannerTimeoutLeadsToManualEntryWhichRescansOrActivates() throws Exception {
        OGActivateActivity a = act(2, "OPU1001");
        CaptureActivity scanner = next(a, CaptureActivity.class);
        // Moving the clock 30 s forward without a readable frame makes the scanner end with
        // RESULT_TIMEOUT.
        idleFor(30000);
        assertEquals(CaptureActivity.RESULT_TIMEOUT, shadowOf(scanner).getResultCode());
        back(a, scanner);
        OGSubActivateActivity manual = next(a, OGSubActivateActivity.class);
        manual.findViewById(R.id.rescan).performClick();
        back(a, manual);
        // The rescan returns to the activation screen, which starts a new scanner. Its timeout is
        // faked here without running it, and that brings the manual entry back.
        shadowOf(a).receiveResult(next(a, CaptureActivity.class).getIntent(), CaptureActivity.RESULT_TIMEOUT, null);
        manual = next(a, OGSubActivateActivity.class);
        ((EditText) manual.findViewById(R.id.serial_input)).setText("SN9001");
        manual.findViewById(R.id.serial_ok).performClick();
        back(a, manual);
        until(a::isFinishing);
        assertResult(a, 0, "OPU1001");
        assertNotNull(CloudState.get().sensor("SEN9001"));
    }

    @Test
    public void deniedCameraLeadsToManualEntryAndItsCancelCloses() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        OGActivateActivity a = act(3, "OPU1001");
        // Robolectric shows no permission prompt, so the denial is delivered by calling the
        // callback with request code 5566.
        a.onRequestPermissionsResult(5566, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        OGSubActivateActivity manual = next(a, OGSubActivateActivity.class);
        manual.onBackPressed();
        back(a, manual);
        assertTrue(a.isFinishing());
    }

    @Test
    public void wifiSearchActivatesTheOneHubFound() throws Exception {
        // The scan finds one OPLINK_C4MI entry beside the home network, and the screen finishes on
        // its own with OPU9003.
        network(true, false, "OPLINK_C4MI", "00:11:22:33:44:55", "HomeNet", "aa:bb:cc:dd:ee:ff");
        OGActivateActivity a = act(0, null);
        until(a::isFinishing);
        assertResult(a, 0, "OPU9003");
    }

    @Test
    public void wifiSearchFallsBackToTheGuideOrTellsThereIsNoNetwork() throws Exception {
        // Each case below ends on the guide screen: two OPLINK_C4MI entries, only the home
        // network, mobile data only, or location denied through request code 5568. With no network
        // at all, only a toast appears.
        network(true, false, "OPLINK_C4MI", "00:11:22:33:44:55", "OPLINK_C4MI", "00:11:22:33:44:77");
        OGActivateActivity a = act(0, null);
        OGGuideActivity guide = next(a, OGGuideActivity.class);
        guide.findViewById(R.id.enter_serial).performClick();
        back(a, guide);
        next(a, OGSubActivateActivity.class);
        network(true, false, "HomeNet", "aa:bb:cc:dd:ee:ff");
        next(act(0, null), OGGuideActivity.class);
        network(false, true);
        next(act(0, null), OGGuideActivity.class);
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        OGActivateActivity denied = act(0, null);
        denied.onRequestPermissionsResult(5568, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, new int[]{PackageManager.PERMISSION_DENIED});
        next(denied, OGGuideActivity.class);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        network(false, false);
        act(0, null);
        assertEquals("No network connectivity", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void wifiSetupSendsTheHubItsNetworkThenTheHubActivates() throws Exception {
        network(true, false, "OPLINK_C4MI", "00:11:22:33:44:66");
        OGActivateActivity a = act(0, null);
        // With one OPLINK_C4MI entry at a different bssid, a setup dialog appears. Its second step
        // names the connected SSID and takes the password typed into that dialog.
        assertEquals(a.getString(R.string.set_up_wireless_opu), message());
        ok();
        assertTrue(message().contains("HomeNet"));
        ((EditText) dialog().findViewById(R.id.ssid_password)).setText("garden42");
        ok();
        until(() -> a.getString(R.string.system_is_activating).equals(message()));
        idleFor(1000);
        until(a::isFinishing);
        assertResult(a, 0, "OPU9004");
    }

    @Test
    public void wifiSetupNeedsWifiAndItsCancelEndsWith401() throws Exception {
        network(false, true);
        OGActivateActivity a = act(3, "OPU1001");
        // With mobile data only, confirming the 7434 reply asks for Wi-Fi. Declining the second
        // 7434 reply leads to the 401 message, and confirming that closes the screen.
        reply("REQUEST_ACTIVATION_ACK", "7434");
        ok();
        assertEquals(a.getString(R.string.use_wifi_connection), message());
        reply("REQUEST_ACTIVATION_ACK", "7434");
        press(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(a.getString(R.string.cda_code_401), message());
        ok();
        assertTrue(a.isFinishing());
    }

    @Test
    public void replaceFromTheHubScreenReplacesTheHub() throws Exception {
        // The hub screen is built straight from extras; the "1" line state and the duid match the
        // OPU that the activation result is checked against.
        OGDeviceModifyOpuActivity hub = Robolectric.buildActivity(OGDeviceModifyOpuActivity.class, new Intent()
                .putExtra("tid", "1").putExtra("duid", "OPU1001").putExtra("opuId", "OPU1001").putExtra("LINESTATE", "1")).setup().get();
        hub.findViewById(R.id.replaceNewOpuBtn).performClick();
        OGActivateActivity a = next(hub, OGActivateActivity.class);
        barcode("SN9004");
        CaptureActivity scanner = next(a, CaptureActivity.class);
        idleFor(1500);
        back(a, scanner);
        String replaced = a.getString(R.string.replace_opu_ok, "Home");
        // The success toast is formatted with "Home" and is waited for, since it appears only
        // after the screen's own work runs.
        until(() -> replaced.equals(ShadowToast.getTextOfLatestToast()));
        assertResult(a, 0, "OPU1001");
        back(hub, a);
        assertFalse(hub.isFinishing());
        hub.findViewById(R.id.reactivateBtn).performClick();
        a = next(hub, OGActivateActivity.class);
        assertEquals(a.getString(R.string.reactivate_success), text(a, R.id.activateText));
        until(a::isFinishing);
        back(hub, a);
        // After a reactivation, the hub screen starts its next screen with the CDASuccess extra
        // set to true.
        assertTrue(shadowOf(hub).getNextStartedActivity().getBooleanExtra(OGArmActivity.class.getName() + ".CDASuccess", false));
    }

    @Test
    public void repliesSetTheStateAndTheResult() throws Exception {
        // Several screens are built in turn; act() detaches each earlier one so that every reply
        // reaches only the newest. The scanner intent is answered without building a scanner,
        // using a made-up SN0000 result.
        OGActivateActivity a = act(16, "OPU1001");
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivity(), Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "SN0000"));
        idle();
        assertEquals(a.getString(R.string.cda_replace_code_303), text(a, R.id.resetWarningText));
        a = act(1, "OPU1001");
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivity(), Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "SN0000"));
        idle();
        assertEquals(a.getString(R.string.cda_err_401), message());
        ok();
        assertTrue(a.isFinishing());
        a = act(3, "OPU1001");
        reply("REQUEST_ACTIVATION_ACK", "6200");
        assertEquals(a.getString(R.string.cda_code_6200), message());
        ok();
        // After the 6200 message is confirmed, the screen ends with Result 5; replies 7422 then
        // 200 end with 3, and 7311 ends with 2.
        assertResult(a, 5, "OPU1001");
        a = act(3, "OPU1001");
        reply("REQUEST_ACTIVATION_ACK", "7422");
        ok();
        reply("ACTIVATION_ACK", "200");
        assertResult(a, 3, "OPU1001");
        a = act(3, "OPU1001");
        reply("ACTIVATION_ACK", "7311");
        assertResult(a, 2, "OPU1001");
        a = act(1, "OPU1001");
        reply("ACTIVATION_ACK", "306");
        assertEquals(a.getString(R.string.cda_code_306), text(a, R.id.resetWarningText));
        reply("ACTIVATION_ACK", "7435");
        // A 7435 reply shows a dialog whose message contains the OPU id.
        assertTrue(message().contains("OPU1001"));
    }

    @Test
    public void timeoutShowsOnceAndBackWaitsOnlyWhileBusy() throws Exception {
        network(true, false, "OPLINK_C4MI", "00:11:22:33:44:99");
        OGActivateActivity a = act(0, null);
        assertEquals(a.getString(R.string.cda_err_401), message());
        ok();
        // After the first 401 dialog is confirmed, moving the clock 181 s forward shows no further
        // dialog.
        idleFor(181000);
        assertFalse(dialog().isShowing());
        network(true, false);
        a = act(0, null);
        // With no hub in the scan, back while the screen is still busy only shows a please-wait
        // toast. After 180 s the timeout message shows, and back then closes the screen.
        a.onBackPressed();
        assertEquals(a.getString(R.string.please_wait), ShadowToast.getTextOfLatestToast());
        idleFor(180000);
        assertEquals(a.getString(R.string.cda_timeout), message());
        a.onBackPressed();
        assertTrue(a.isFinishing());
        a = act(1, "OPU1001");
        a.findViewById(R.id.cda_cancel).performClick();
        assertTrue(a.isFinishing());
    }
}
