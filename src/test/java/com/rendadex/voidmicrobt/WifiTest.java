/*
 * Checks how print jobs reach the engraver over Wi-Fi. The phone and the engraver report the same
 * network name, the engraver listens on a loopback socket, and the app learns that address from a
 * WIFI line sent over Bluetooth. The engraver counts a job as an sd_card job only after its
 * Bluetooth header, and its socket handler waits for that count to change. For that reason the
 * socket tests first run one job over Bluetooth. Both engravers would bind port 3333, so they are
 * closed after every test.
 */
package com.rendadex.voidmicrobt;

import static com.rendadex.voidmicrobt.MapEditingTest.drawRect;
import static com.rendadex.voidmicrobt.Phone.click;
import static com.rendadex.voidmicrobt.Phone.connected;
import static com.rendadex.voidmicrobt.Phone.field;
import static com.rendadex.voidmicrobt.Phone.idle;
import static com.rendadex.voidmicrobt.Phone.launch;
import static com.rendadex.voidmicrobt.Phone.showing;
import static com.rendadex.voidmicrobt.Phone.waitFor;
import static com.rendadex.voidmicrobt.PrintTest.gCode;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.widget.PopupWindow;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetAddress;

import engraver.Engraver;

@RunWith(RobolectricTestRunner.class)
public class WifiTest {

    private final Engraver engraver = new Engraver("VM-Engraver", "00:11:22:33:44:55");
    private final Engraver second = new Engraver("VM-Engraver", "00:11:22:33:44:66");

    @After
    public void switchOff() throws Exception {
        // Closing frees port 3333 for the next test; for an engraver that never listened, close
        // does nothing.
        engraver.close();
        second.close();
    }

    /** The phone is on the Wi-Fi network of that name. */
    private static void phoneOnWifi(String name) {
        // Makes the Wi-Fi manager report a connection whose SSID is the given name.
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(name);
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifi).setConnectionInfo(info);
    }

    private MainActivity ready() throws Exception {
        phoneOnWifi("Workshop");
        // The engraver's network name matches the phone's. With a name set, it sends a WIFI line
        // pointing at the loopback address during the handshake.
        engraver.wifiName = "Workshop";
        // A nonzero size for the engraver to report when asked get_size.
        engraver.sdSize = 4096;
        MainActivity activity = launch();
        // One rectangle gives the job something to print.
        drawRect(activity, 250, 500, 750, 1000);
        connected(activity, engraver);
        // Waits until the handshake's replies have reached the app.
        engraver.drain();
        return activity;
    }

    /** Connected and listening; the app learns of the SD card in a job's header, so its first job still goes over Bluetooth. */
    private MainActivity afterAJobOverBluetooth() throws Exception {
        // Listening starts before ready, so the socket is open from the first job on.
        engraver.listen();
        MainActivity activity = ready();
        click(activity, R.id.vm_start_paint_button);
        // The app's closing line of the Bluetooth transfer.
        waitFor(() -> engraver.text.toString().endsWith("$@file done"));
        // The engraver reports the program end, after which the start button shows again.
        engraver.send("[MSG:Pgm End]");
        waitFor(() -> activity.findViewById(R.id.vm_start_paint_button_view).getVisibility() == android.view.View.VISIBLE);
        // Cleared so the next job's checks see only its own parts and commands; writes is kept and
        // counted instead.
        engraver.parts.clear();
        engraver.text.setLength(0);
        return activity;
    }

    @Test
    public void onTheMachinesWifiTheJobGoesOverTheSocket() throws Exception {
        MainActivity activity = afterAJobOverBluetooth();
        // The address came from the engraver's WIFI line.
        assertEquals(InetAddress.getLoopbackAddress(), field(activity, "mServerIP"));
        int bluetoothWrites = engraver.writes.size();

        click(activity, R.id.vm_start_paint_button);
        // socketClosed turns true once the engraver reads the end of the stream after the last
        // part.
        waitFor(() -> engraver.socketClosed);
        waitFor(() -> !showing(activity, "mLoadingWindow"));

        assertNull(engraver.socketError);
        // The engraver records each socket part in both lists, so both must rebuild the job's
        // G-code.
        assertEquals(gCode(activity), String.join("", engraver.socketParts));
        assertEquals(gCode(activity), String.join("", engraver.parts));
        assertEquals(0, engraver.failedInflations);
        // Text was cleared before this job, so it runs from get_size to the storage-mode line.
        assertTrue(engraver.text.toString().endsWith("$@print@storage=sd_card\n"));
        assertTrue(engraver.text.toString().startsWith("$@tf get_size\n"));
        // Over Bluetooth only the header went: get_size, part count, file line, storage mode.
        assertEquals(bluetoothWrites + 4, engraver.writes.size());
    }

    @Test
    public void withTheSocketRefusedOrCompressionOffTheJobGoesOverBluetooth() throws Exception {
        // This engraver does not listen, so no socket can be opened and the parts go over
        // Bluetooth.
        MainActivity activity = ready();
        click(activity, R.id.vm_start_paint_button);
        waitFor(() -> engraver.text.toString().endsWith("$@file done"));
        assertEquals(gCode(activity), String.join("", engraver.parts));

        engraver.parts.clear();
        // With compression off, the parts go over Bluetooth even though the second engraver
        // listens and shares the network name.
        activity.getSharedPreferences("lock", Context.MODE_PRIVATE).edit().putBoolean("isSendGZip", false).commit();
        second.wifiName = "Workshop";
        second.sdSize = 4096;
        second.listen();
        MainActivity compressionOff = launch();
        drawRect(compressionOff, 250, 500, 750, 1000);
        connected(compressionOff, second);
        click(compressionOff, R.id.vm_start_paint_button);
        waitFor(() -> second.text.toString().endsWith("$@file done"));
        assertEquals(gCode(compressionOff), String.join("", second.parts));
        assertTrue(second.socketParts.isEmpty());
    }

    @Test
    public void stoppingAWifiTransferClosesTheSocketAndWaitsForTheMachine() throws Exception {
        MainActivity activity = afterAJobOverBluetooth();
        // The engraver stays silent on the storage-mode line, which holds the app just before the
        // parts go.
        engraver.withhold = "$@print@storage";
        click(activity, R.id.vm_start_paint_button);
        waitFor(() -> engraver.text.toString().contains("$@print@storage=sd_card"));
        waitFor(() -> (boolean) field(activity, "isWifiLinked"));
        // Stop-sending is pressed as the parts are about to go.
        ReflectionHelpers.setField(activity, "isStopSending", true);
        // The storage reply is sent by hand only after stop has been set.
        engraver.send("msg@printing receive storage_mode");
        // The app drops the Wi-Fi link instead of sending parts.
        waitFor(() -> !(boolean) field(activity, "isWifiLinked"));
        idle();
        assertTrue(engraver.socketParts.isEmpty());
        assertTrue(showing(activity, "mLoadingWindow"));
        // The loading window stays open with its stop button disabled until the machine answers
        // out_time.
        assertFalse(Phone.<PopupWindow>field(activity, "mLoadingWindow").getContentView()
                .findViewById(R.id.vm_loading_window_print_data_stop_sending_button).isEnabled());
        engraver.send("msg@printing receive out_time");
        waitFor(() -> !showing(activity, "mLoadingWindow"));
    }

    @Test
    public void theWifiLineGivesTheNameAndTheFirstAddressThatIsOne() throws Exception {
        MainActivity activity = launch();
        // The line is fed straight into the Bluetooth handler. A name containing a space is kept
        // whole, and ip= gives the server address.
        activity.onBTCharacteristicChanged("WIFI ssid=My Net password=x ip=127.0.0.1 gw=127.0.0.9\n");
        assertEquals("My Net", field(activity, "mWifiNameConnectedToLowerComputer"));
        assertEquals(InetAddress.getByName("127.0.0.1"), field(activity, "mServerIP"));
        // 300 is not a valid octet: the name still updates, while the server address keeps
        // 127.0.0.1.
        activity.onBTCharacteristicChanged("WIFI ssid=Other password=x ip=300.1.1.1\n");
        assertEquals("Other", field(activity, "mWifiNameConnectedToLowerComputer"));
        assertEquals(InetAddress.getByName("127.0.0.1"), field(activity, "mServerIP"));
    }
}
