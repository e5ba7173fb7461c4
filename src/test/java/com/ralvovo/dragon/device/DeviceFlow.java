package com.ralvovo.dragon.device;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ralvovo.dragon.AppStart;
import com.ralvovo.dragon.R;
import com.ralvovo.model.SidebarItem;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import sdk.client.core.AppConfig;
import sdk.client.core.DeviceManager;

/** The way to the device screens from the home screen, and what the device tests read off them. */
final class DeviceFlow {
    private DeviceFlow() {}

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Home, then sidebar item 1. */
    static OGDeviceListActivity list() throws Exception {
        Activity home = AppStart.launch();
        ListView side = home.findViewById(R.id.sidebar_list);
        for (int i = 0; i < side.getCount(); i++) {
            if (((SidebarItem) side.getAdapter().getItem(i)).id == 1) side.performItemClick(null, i, i);
        }
        return next(home, OGDeviceListActivity.class);
    }

    /** The device list, then the row of the named device. */
    static <T extends Activity> T open(String name, Class<T> cls) throws Exception {
        OGDeviceListActivity list = list();
        clickRow(list, name);
        return next(list, cls);
    }

    static void clickRow(OGDeviceListActivity list, String name) {
        ListView rows = list.getList();
        for (int i = 0; i < rows.getCount(); i++) {
            if (((String) rows.getAdapter().getItem(i)).contains(": " + name)) rows.performItemClick(null, i, i);
        }
    }

    /** Opens the named device's screen, the connection dropping between its create and start. */
    static <T extends Activity> T openWhileDisconnected(String name, Class<T> cls) throws Exception {
        OGDeviceListActivity list = list();
        clickRow(list, name);
        ActivityController<T> c = Robolectric.buildActivity(cls, started(list, cls)).create();
        AppConfig.setConnected(false);
        return c.start().resume().visible().get();
    }

    /** The connection comes back (the next listener reconnects) and its messages are delivered. */
    static void reconnect() {
        DeviceManager.getInstance().addObserver((o, data) -> { });
        idle();
    }

    /** Builds the screen the activity started last. */
    static <T extends Activity> T next(Activity from, Class<T> cls) {
        T screen = Robolectric.buildActivity(cls, started(from, cls)).setup().get();
        idle();
        return screen;
    }

    /** The last intent started for the class (the home screen may start others meanwhile). */
    static Intent started(Activity from, Class<?> cls) {
        Intent intent;
        do {
            intent = shadowOf(from).getNextStartedActivity();
        } while (intent != null && !cls.getName().equals(intent.getComponent().getClassName()));
        assertEquals(cls.getName(), intent == null ? null : intent.getComponent().getClassName());
        return intent;
    }

    /** Clicks the view and returns the class name of the screen it started (null if none). */
    static String clickOpens(Activity a, int id) {
        while (shadowOf(a).getNextStartedActivity() != null) idle();
        a.findViewById(id).performClick();
        Intent intent = shadowOf(a).getNextStartedActivity();
        return intent == null ? null : intent.getComponent().getShortClassName();
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static boolean shown(Activity a, int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static String dialogText() {
        AlertDialog d = dialog();
        return d == null ? null : String.valueOf(shadowOf(d).getMessage());
    }

    /** Presses the dialog's button (AlertDialog.BUTTON_POSITIVE / _NEGATIVE) and delivers the replies. */
    static void press(int button) {
        dialog().getButton(button).performClick();
        idle();
    }
}
