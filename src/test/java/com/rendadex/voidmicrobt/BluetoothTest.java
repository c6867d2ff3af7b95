/*
 * Drives MainActivity's Bluetooth path against an in-process fake engraver through the Phone
 * helpers. The tests cover scanning and connecting, the handshake and the machine's settings,
 * connection retries, the busy warning, and the parsing of notification text. They also cover
 * BlueToothController's write queue, where sends wait while mIsSending is set, a failed write is
 * resent before queued data, and a refused or lost link drops writes without stalling.
 */
package com.rendadex.voidmicrobt;

import static com.rendadex.voidmicrobt.Phone.click;
import static com.rendadex.voidmicrobt.Phone.connect;
import static com.rendadex.voidmicrobt.Phone.connected;
import static com.rendadex.voidmicrobt.Phone.field;
import static com.rendadex.voidmicrobt.Phone.idle;
import static com.rendadex.voidmicrobt.Phone.launch;
import static com.rendadex.voidmicrobt.Phone.showing;
import static com.rendadex.voidmicrobt.Phone.text;
import static com.rendadex.voidmicrobt.Phone.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothGatt;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.rendadex.voidmicrobt.Auxiliary.VMDefaultParameters;
import com.rendadex.voidmicrobt.Bluetooth.BlueToothController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.nio.charset.StandardCharsets;

import engraver.Engraver;

@RunWith(RobolectricTestRunner.class)
public class BluetoothTest {

    /**
     * JUnit builds a new test instance for each method, so every test gets a fresh engraver with
     * zeroed counters.
     */
    private final Engraver engraver = new Engraver("VM-Engraver", "00:11:22:33:44:55");

    @Test
    public void findListsEachEngraverOnceAndATapConnects() {
        MainActivity activity = launch();
        // After connect the engraver has seen one connection; a repeated discovery must add
        // neither a second row nor a second connection.
        connect(activity, engraver);
        // Found a second time, it is still listed once.
        engraver.found(activity);
        idle();

        // Private views are looked up by their field name, so renaming the field in MainActivity
        // breaks this lookup.
        ListView list = field(activity, "mBTListView");
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("VM-Engraver", list.getAdapter().getItem(0));
        assertEquals(1, engraver.connections);
    }

    @Test
    public void noAdapterOrNoLocationPermissionShowsItsHint() {
        MainActivity activity = launch();
        click(activity, R.id.vm_bt_list_button);
        // Denying the permission request leaves only the location hint to show.
        Phone.answerPermissions(activity, false);
        assertTrue(showing(activity, "mWarningHintWindow"));
        assertEquals("Without the location permission no Bluetooth device can be found.",
                text(Phone.<PopupWindow>field(activity, "mWarningHintWindow").getContentView(), R.id.vm_warning_hint_window_content));

        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        // A second activity with location already granted, so the only cause left for a hint is
        // the missing adapter.
        MainActivity noAdapter = launch();
        shadowOf(noAdapter.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        click(noAdapter, R.id.vm_bt_list_button);
        Phone.answerPermissions(noAdapter, true);
        assertEquals("This device does not support Bluetooth.",
                text(Phone.<PopupWindow>field(noAdapter, "mWarningHintWindow").getContentView(), R.id.vm_warning_hint_window_content));
    }

    @Test
    public void connectingRunsTheHandshakeAndTakesTheMachinesSettings() throws Exception {
        // Settings the fake machine reports; after the handshake they must appear in
        // VMDefaultParameters.
        engraver.printAreaWidth = 200;
        engraver.printAreaHeight = 100;
        MainActivity activity = launch();
        connect(activity, engraver);
        assertEquals("Connecting…", text(Phone.<PopupWindow>field(activity, "mLoadingWindow").getContentView(), R.id.vm_loading_window_title));
        waitFor(() -> !showing(activity, "mLoadingWindow"));

        // The exact handshake text in send order; any change to the commands or their order fails
        // this check.
        assertEquals("\n$@link=ble\n$I\n$H\n$$\nM3 G1F100 S50.0\n", engraver.text.toString());
        assertEquals(200f, VMDefaultParameters.mPrintAreaWidth, 0);
        assertEquals(100f, VMDefaultParameters.mPrintAreaHeight, 0);
        assertEquals(2500f, (float) field(field(activity, "mMapView"), "mWidth"), 0);
        assertEquals(120.0, (double) field(activity, "mMaxScanSpeed"), 0);
        assertEquals("Connected", ShadowToast.getTextOfLatestToast());
        View title = activity.findViewById(R.id.vm_main_title_bar);
        assertEquals("Connected", text(title, R.id.vm_main_title_connection_status));
        assertEquals("VM-Engraver", text(title, R.id.vm_main_title_connection_device));

        // Losing the link must produce the Disconnected toast and reset the title bar's status
        // text.
        engraver.dropLink();
        waitFor(() -> "Disconnected".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Disconnected", ShadowToast.getTextOfLatestToast());
        assertEquals("No device connected", text(title, R.id.vm_main_title_connection_status));
    }

    @Test
    public void anUnreachableMachineIsTriedThreeTimesMoreThenReported() {
        engraver.reachable = false;
        MainActivity activity = launch();
        connect(activity, engraver);
        waitFor(() -> "Connection failed".equals(ShadowToast.getTextOfLatestToast()));
        // One attempt plus three retries gives 4 connections, and the loading window is closed
        // after the last one.
        assertEquals(4, engraver.connections);
        assertFalse(showing(activity, "mLoadingWindow"));

        // After a handshake's time has run out, a failed attempt is reported and not tried again.
        ReflectionHelpers.setField(activity, "isConnectionTimeout", true);
        ListView list = field(activity, "mBTListView");
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        // Runs a bounded twenty tasks instead of waitFor, so an endless retry loop cannot hang the
        // test; a count of 5 then shows that exactly one more attempt was made.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        assertEquals(5, engraver.connections);
        assertFalse(showing(activity, "mLoadingWindow"));
    }

    @Test
    public void aBusyMachineShowsTheWarningWhoseButtonsResetOrDisconnect() throws Exception {
        engraver.busy = true;
        MainActivity activity = launch();
        connect(activity, engraver);
        waitFor(() -> showing(activity, "mWarningWindow"));

        // The warning's enter button sends the text that must end the engraver's stream and closes
        // the warning.
        click(activity, "mWarningWindow", R.id.vm_warning_window_enter_button);
        waitFor(() -> engraver.text.toString().endsWith("\u0018$I\n$H\n"));
        assertFalse(showing(activity, "mWarningWindow"));

        // A later busy message from the machine brings the warning back.
        engraver.send("msg@system busy");
        waitFor(() -> showing(activity, "mWarningWindow"));
        // Cancel disconnects: the fake's GATT ends up closed and the Disconnected toast shows.
        click(activity, "mWarningWindow", R.id.vm_warning_window_cancel_button);
        engraver.drain();
        assertTrue(shadowOf(engraver.gatt).isClosed());
        assertEquals("Disconnected", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theDeviceListsWifiButtonOpensTheWifiSettingsAndCancelClosesThem() {
        MainActivity activity = launch();
        click(activity, "mBTPopupWindow", R.id.vm_bt_list_wifi_setting_button);
        assertTrue(showing(activity, "mWifiSettingPopupWindow"));
        click(activity, "mWifiSettingPopupWindow", R.id.vm_wifi_setting_cancel);
        assertFalse(showing(activity, "mWifiSettingPopupWindow"));
    }

    @Test
    public void aCommandWithoutALinkSaysSoAndSendsNothing() {
        MainActivity activity = launch();
        // With no link, a machine command only raises a toast, and the engraver records no write.
        click(activity, R.id.vm_location_button);
        waitFor(() -> "Not connected to the machine".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(engraver.writes.isEmpty());
    }

    @Test
    public void linesSplitAcrossNotificationsAreJoinedAndOnlyDecimalsAreTaken() {
        MainActivity activity = launch();
        // The first fragment has no newline, so it is held; joined with the next one it reads
        // $130=200.000, which sets the width to 200. $110=9000.000 becomes a max scan speed of
        // 90.0.
        activity.onBTCharacteristicChanged("$130=20");
        activity.onBTCharacteristicChanged("0.000\n$110=9000.000\n$131=");
        assertEquals(200f, (float) field(activity, "mPrintAreaWidth"), 0);
        assertEquals(90.0, (double) field(activity, "mMaxScanSpeed"), 0);
        // A value without a decimal point leaves the previous one.
        activity.onBTCharacteristicChanged("80\n$111=5000\n");
        assertEquals(150f, (float) field(activity, "mPrintAreaHeight"), 0);
        assertEquals(90.0, (double) field(activity, "mMaxScanSpeed"), 0);
    }

    @Test
    public void writesWaitWhileOneIsInFlightAndAFailedWriteIsResentAtMostFourTimes() throws Exception {
        MainActivity activity = launch();
        connected(activity, engraver);
        BlueToothController controller = activity.mBTController;
        engraver.drain();

        // While mIsSending is true, sendData only queues; A1 and B2, from a String and from bytes,
        // wait together.
        controller.mIsSending = true;
        controller.sendData("A1");
        controller.sendData("B2".getBytes());
        int before = engraver.writes.size();
        controller.mIsSending = false;
        // C3 goes out first, then the queued A1 and B2 leave as one write, A1B2, and the flag ends
        // false.
        controller.sendData("C3");
        waitFor(() -> engraver.writes.size() == before + 2);
        assertArrayEquals("C3".getBytes(), engraver.writes.get(before));
        assertArrayEquals("A1B2".getBytes(), engraver.writes.get(before + 1));
        assertFalse(controller.mIsSending);

        // A failed write goes out again at once, ahead of what waits behind it.
        engraver.failingWrites = 2;
        int sent = engraver.writes.size();
        controller.sendData("X");
        controller.sendData("Z");
        waitFor(() -> engraver.writes.size() == sent + 2);
        assertEquals("X", new String(engraver.writes.get(sent), StandardCharsets.UTF_8));
        assertEquals("Z", new String(engraver.writes.get(sent + 1), StandardCharsets.UTF_8));
        // The fifth failure in a row is not resent.
        engraver.failingWrites = 5;
        controller.sendData("W");
        waitFor(() -> engraver.failingWrites == 0 && !controller.mIsSending);
        controller.sendData("T");
        waitFor(() -> engraver.writes.size() == sent + 3);
        assertEquals("T", new String(engraver.writes.get(sent + 2), StandardCharsets.UTF_8));
    }

    @Test
    public void aRefusedWriteOrALostLinkNeitherStallsNorCrashesTheWrites() throws Exception {
        MainActivity activity = launch();
        connected(activity, engraver);
        BlueToothController controller = activity.mBTController;
        engraver.drain();
        int sent = engraver.writes.size();
        // The stack refuses the write and calls nothing back.
        shadowOf(engraver.gatt).setWriteCharacteristicResult(BluetoothGatt.GATT_FAILURE);
        controller.sendData("A");
        shadowOf(engraver.gatt).setWriteCharacteristicResult(BluetoothGatt.GATT_SUCCESS);
        controller.sendData("B");
        waitFor(() -> engraver.writes.size() == sent + 1);
        assertEquals("B", new String(engraver.writes.get(sent), StandardCharsets.UTF_8));

        engraver.dropLink();
        waitFor(() -> "Disconnected".equals(ShadowToast.getTextOfLatestToast()));
        // After the disconnect, both send forms return without writing or throwing, and the count
        // stays at sent + 1.
        controller.sendData("C");
        controller.sendData("D".getBytes());
        engraver.drain();
        assertEquals(sent + 1, engraver.writes.size());
    }
}
