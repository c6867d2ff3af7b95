/*
 * Checks printing end to end against the Engraver test double. ready() launches the app, draws two
 * rectangles, connects, and then clears everything the engraver received during the handshake, so
 * each test sees only its own traffic. Expected G-code comes from GCodeCalculate on the map's
 * current item list and is compared with the parts the engraver reassembled. Button visibility and
 * popup windows show the app's state. Engraver settings such as sdSize and withhold must be set
 * before the action they affect. Each test gets a fresh engraver, because JUnit makes a new
 * PrintTest instance for every test.
 */
package com.rendadex.voidmicrobt;

import static com.rendadex.voidmicrobt.MapEditingTest.drawRect;
import static com.rendadex.voidmicrobt.Phone.click;
import static com.rendadex.voidmicrobt.Phone.connected;
import static com.rendadex.voidmicrobt.Phone.field;
import static com.rendadex.voidmicrobt.Phone.idle;
import static com.rendadex.voidmicrobt.Phone.launch;
import static com.rendadex.voidmicrobt.Phone.map;
import static com.rendadex.voidmicrobt.Phone.showing;
import static com.rendadex.voidmicrobt.Phone.tap;
import static com.rendadex.voidmicrobt.Phone.text;
import static com.rendadex.voidmicrobt.Phone.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.PopupWindow;

import com.rendadex.voidmicrobt.GCode.GCodeCalculate;
import com.rendadex.voidmicrobt.Item.IVMItem;
import com.rendadex.voidmicrobt.Item.VMItemScanningType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import engraver.Engraver;

@RunWith(RobolectricTestRunner.class)
public class PrintTest {

    private final Engraver engraver = new Engraver("VM-Engraver", "00:11:22:33:44:55");

    /** The app on the map's items, connected to the engraver. */
    private MainActivity ready() throws Exception {
        MainActivity activity = launch();
        // These are map units at 12.5 per millimetre, as PropertyTest's rectangle shows. They give
        // 40 x 40 mm at 20, 40 mm, and 20 x 10 mm at 80, 80 mm.
        drawRect(activity, 250, 500, 750, 1000);
        drawRect(activity, 1000, 1000, 1250, 1125);
        connected(activity, engraver);
        // Draining and then clearing the text drops the handshake traffic, so header checks start
        // at the job's first line.
        engraver.drain();
        engraver.text.setLength(0);
        return activity;
    }

    static String gCode(MainActivity activity) {
        StringBuilder gCode = new StringBuilder();
        GCodeCalculate.itemList2GCode(gCode, map(activity).getItemList(), 1000, 200);
        return gCode.toString();
    }

    private static int visibility(MainActivity activity, int id) {
        return activity.findViewById(id).getVisibility();
    }

    private void printsTheJob(MainActivity activity, String header) {
        // Computed before the start click, from the same items the job sends.
        String expected = gCode(activity);
        click(activity, R.id.vm_start_paint_button);
        waitFor(() -> engraver.text.toString().endsWith("$@file done"));

        // The parts, joined in order with no failed inflation, equal the expected G-code. So
        // splitting and compressing the job into parts lost and reordered nothing.
        assertTrue(engraver.largestWrite <= 495);
        assertTrue(engraver.text.toString().startsWith(header));
        assertEquals(0, engraver.failedInflations);
        assertEquals(expected, String.join("", engraver.parts));
        assertTrue(expected.startsWith("M106"));
        assertTrue(expected.contains("G1"));
        PopupWindow loading = field(activity, "mLoadingWindow");
        // The loading window keeps its sending title but is already closed once the file is done.
        // Stop and pause are then shown in place of start.
        assertEquals("Sending print data…", text(loading.getContentView(), R.id.vm_loading_window_title));
        assertFalse(loading.isShowing());
        assertEquals(View.VISIBLE, visibility(activity, R.id.vm_stop_paint_button_view));
        assertEquals(View.VISIBLE, visibility(activity, R.id.vm_pause_paint_button_view));
        assertEquals(View.GONE, visibility(activity, R.id.vm_start_paint_button_view));

        // The machine's program-end message ends the job and brings the start button back.
        engraver.send("[MSG:Pgm End]");
        waitFor(() -> visibility(activity, R.id.vm_start_paint_button_view) == View.VISIBLE);
        assertEquals(View.GONE, visibility(activity, R.id.vm_stop_paint_button_view));
    }

    @Test
    public void aJobWithoutAnSdCardGoesPartByPartIntoTheMachinesMemory() throws Exception {
        MainActivity activity = ready();
        printsTheJob(activity, "$@tf get_size\n$@print@storage=psram\n$@file@name=print_part0.gzip@size=");
    }

    @Test
    public void aJobWithAnSdCardAnnouncesItsPartsFirst() throws Exception {
        // Set before ready, so the machine reports a card. The app then announces part=1 first and
        // sends storage=sd_card just before the final file done.
        engraver.sdSize = 1024;
        MainActivity activity = ready();
        printsTheJob(activity, "$@tf get_size\n$@print@part=1\n$@file@name=print_part0.gzip@size=");
        assertTrue(engraver.text.toString().contains("\n$@print@storage=sd_card\n$@file done"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aFillingItemIsSentAsARaster() throws Exception {
        MainActivity activity = ready();
        IVMItem item = map(activity).getItemList().get(0);
        // Switching the first rectangle to filling makes its G-code contain G91, relative moves.
        // Only the header's get_size line is checked for this job.
        item.setItemScanningType(VMItemScanningType.Filling);
        String expected = gCode(activity);
        assertTrue(expected.contains("G91"));
        printsTheJob(activity, "$@tf get_size\n");
    }

    @Test
    public void withNoItemsStartAndLocateSendNothing() throws Exception {
        MainActivity activity = launch();
        connected(activity, engraver);
        engraver.drain();
        // Writes are counted after the handshake. The sleep and the second drain give any
        // background sending time to arrive before the count is compared, so a late write would
        // still be caught.
        int writes = engraver.writes.size();
        click(activity, R.id.vm_start_paint_button);
        click(activity, R.id.vm_location_button);
        Thread.sleep(200);
        engraver.drain();
        idle();
        assertEquals(writes, engraver.writes.size());
    }

    @Test
    public void pauseSendsItsCommandAndStartThenContinues() throws Exception {
        MainActivity activity = ready();
        click(activity, R.id.vm_start_paint_button);
        waitFor(() -> engraver.text.toString().endsWith("$@file done"));

        // Pause sends "!". Start after a pause sends "~" and resumes the job instead of starting a
        // new one, so get_size occurs only once. It is counted as pieces minus one: "a get_size b"
        // splits into two. The -1 limit keeps a trailing empty piece, so an occurrence at the very
        // end still counts.
        click(activity, R.id.vm_pause_paint_button);
        waitFor(() -> engraver.text.toString().endsWith("!"));
        assertEquals(View.VISIBLE, visibility(activity, R.id.vm_start_paint_button_view));
        assertEquals(View.GONE, visibility(activity, R.id.vm_pause_paint_button_view));

        click(activity, R.id.vm_start_paint_button);
        waitFor(() -> engraver.text.toString().endsWith("!~"));
        assertEquals(View.VISIBLE, visibility(activity, R.id.vm_pause_paint_button_view));
        assertEquals(1, engraver.text.toString().split("get_size", -1).length - 1);
    }

    @Test
    public void stopSendsTheResetByteAndStopSendingEndsATransfer() throws Exception {
        MainActivity activity = ready();
        click(activity, R.id.vm_start_paint_button);
        waitFor(() -> engraver.text.toString().endsWith("$@file done"));
        click(activity, R.id.vm_stop_paint_button);
        // Stop ends with the reset byte 0x18 and brings start back.
        waitFor(() -> engraver.text.toString().endsWith("\u0018"));
        assertEquals(View.VISIBLE, visibility(activity, R.id.vm_start_paint_button_view));

        // Without an SD card the window closes at once and the machine is stopped.
        engraver.withhold = "$@file@name";
        // Clearing the text makes the next wait see only this job's file-name line. With withhold
        // set on that line, the transfer is still under way when stop sending is pressed.
        engraver.text.setLength(0);
        click(activity, R.id.vm_start_paint_button);
        waitFor(() -> engraver.text.toString().contains("$@file@name"));
        click(activity, "mLoadingWindow", R.id.vm_loading_window_print_data_stop_sending_button);
        waitFor(() -> engraver.text.toString().endsWith("\u0018"));
        assertFalse(showing(activity, "mLoadingWindow"));
    }

    @Test
    public void withAnSdCardStopSendingWaitsForTheMachine() throws Exception {
        engraver.sdSize = 1024;
        engraver.withhold = "$@print@storage";
        MainActivity activity = ready();
        click(activity, R.id.vm_start_paint_button);
        waitFor(() -> engraver.text.toString().contains("$@print@storage=sd_card"));
        ((android.widget.Button) Phone.<PopupWindow>field(activity, "mLoadingWindow").getContentView()
                .findViewById(R.id.vm_loading_window_print_data_stop_sending_button)).setEnabled(true);
        // The test enables the stop-sending button itself before pressing it. With an SD card, the
        // window then stays up with the waiting title until the machine sends its receive time-out
        // message.
        click(activity, "mLoadingWindow", R.id.vm_loading_window_print_data_stop_sending_button);
        assertEquals("Waiting for the machine…", text(Phone.<PopupWindow>field(activity, "mLoadingWindow").getContentView(), R.id.vm_loading_window_title));
        assertTrue(showing(activity, "mLoadingWindow"));
        engraver.send("msg@printing receive out_time");
        waitFor(() -> !showing(activity, "mLoadingWindow"));
    }

    @Test
    public void theMachinesErrorsAreAnswered() throws Exception {
        MainActivity activity = ready();
        // An SD error from the machine is answered with the reset byte and a warning window. Each
        // error:8 or error:9 line gets its own "$X\n", so two errors leave two of them at the end.
        engraver.send("msg@sd error");
        waitFor(() -> engraver.text.toString().endsWith("\u0018"));
        assertTrue(showing(activity, "mWarningHintWindow"));
        assertEquals("SD card error", text(Phone.<PopupWindow>field(activity, "mWarningHintWindow").getContentView(), R.id.vm_warning_hint_window_title));

        engraver.send("error:8");
        waitFor(() -> engraver.text.toString().endsWith("$X\n"));
        engraver.send("error:9");
        waitFor(() -> engraver.text.toString().endsWith("$X\n$X\n"));
    }

    @Test
    public void locateFramesTheSelectedItemOrAllItems() throws Exception {
        MainActivity activity = ready();
        // Tapping the first rectangle's centre, 500, 750, selects it. Locate then sends exactly
        // that item's frame and nothing else.
        tap(map(activity), 500, 750);
        IVMItem selected = map(activity).getSelectedItem();
        String frame = GCodeCalculate.locationGCodeCalculate(selected, map(activity).getItemList(), 50, 200);
        click(activity, R.id.vm_location_button);
        waitFor(() -> engraver.text.toString().equals(frame));

        // A tap on empty space makes locate frame all items, computed with no selected item. That
        // frame is checked to differ from the single one, so the test can tell the two cases
        // apart.
        tap(map(activity), 1800, 1800);
        engraver.text.setLength(0);
        String all = GCodeCalculate.locationGCodeCalculate(null, map(activity).getItemList(), 50, 200);
        assertFalse(all.equals(frame));
        click(activity, R.id.vm_location_button);
        waitFor(() -> engraver.text.toString().equals(all));
    }
}
