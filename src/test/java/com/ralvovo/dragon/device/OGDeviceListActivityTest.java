/*
 * Robolectric tests for the device list screen, which is opened through the shared DeviceFlow
 * helpers. The tests read the adapter's rows as trimmed strings and check the row labels: a hub,
 * camera or sensor prefix, with an offline suffix where it applies. They also check which screen
 * each row opens and that the list follows the rename and remove commands sent through
 * DeviceCommands.
 */
package com.ralvovo.dragon.device;

import static com.ralvovo.dragon.device.DeviceFlow.*;
import static org.junit.Assert.*;

import android.content.Intent;
import android.widget.ListAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import sdk.client.core.DeviceCommands;

@RunWith(RobolectricTestRunner.class)
public class OGDeviceListActivityTest {

    /**
     * Copies the adapter items into strings. Each item is cast to String, and trim() lets labels
     * with padding compare equal to the expected text.
     */
    private static List<String> rows(OGDeviceListActivity list) {
        ListAdapter adapter = list.getList().getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) rows.add(((String) adapter.getItem(i)).trim());
        return rows;
    }

    @Test
    public void listsHubsCamerasAndSensorsAndOpensTheirScreens() throws Exception {
        OGDeviceListActivity list = list();
        List<String> rows = rows(list);
        // Only the first two positions are pinned (hub first, then its camera). The other rows are
        // checked with contains, so their order is free.
        assertEquals("Hub: Home", rows.get(0));
        assertEquals("Camera: Living room", rows.get(1));
        assertTrue(rows.contains("Sensor: Back door"));
        assertTrue(rows.contains("Hub: Cabin (offline)"));
        assertTrue(rows.contains("Camera: Porch (offline)"));
        // Each case holds the row label, the expected tid, the expected duid and the target class.
        // Every case must also carry hub id OPU1001 and LINESTATE 1.
        Object[][] cases = {{"Home", "1", "OPU1001", OGDeviceModifyOpuActivity.class}, {"Living room", "2", "CAM2001", OGDeviceModifyIpcamActivity.class},
                {"Back door", "3", "SEN3001", OGDeviceModifySensorActivity.class}};
        for (Object[] c : cases) {
            clickRow(list, (String) c[0]);
            Intent i = started(list, (Class<?>) c[3]);
            assertEquals(c[1], i.getStringExtra("tid"));
            assertEquals(c[2], i.getStringExtra("duid"));
            assertEquals("OPU1001", i.getStringExtra("opuId"));
            assertEquals("1", i.getStringExtra("LINESTATE"));
        }
    }

    @Test
    public void listFollowsRenamesAndRemovals() throws Exception {
        OGDeviceListActivity list = list();
        DeviceCommands.getInstance().renameDevice("3", "SEN3001", "Side door");
        DeviceCommands.getInstance().removeDevice("OPU1001", "CAM2002");
        // The rows are read only after idle(), so the list may apply the rename and the removal
        // asynchronously.
        idle();
        List<String> rows = rows(list);
        assertTrue(rows.contains("Sensor: Side door"));
        assertFalse(rows.contains("Camera: Front door"));
    }
}
