/*
 * Drives the settings screen the way the main screen starts it, edits its boxes and switches, and
 * checks what comes back on the main screen, in the "lock" preferences and, when connected, on the
 * test engraver. openSettings takes the intent the main screen fired and builds the settings
 * activity from it. close tears that activity down and hands its result to the main screen, so
 * each openSettings must be followed by a close before the main screen is checked. Throughout, the
 * map's mWidth and mHeight are expected at 12.5 per print-area millimetre: 150 mm gives 1875, 1000
 * mm gives 12500.
 */
package com.rendadex.voidmicrobt;

import static com.rendadex.voidmicrobt.Phone.click;
import static com.rendadex.voidmicrobt.Phone.connected;
import static com.rendadex.voidmicrobt.Phone.field;
import static com.rendadex.voidmicrobt.Phone.idle;
import static com.rendadex.voidmicrobt.Phone.launch;
import static com.rendadex.voidmicrobt.Phone.map;
import static com.rendadex.voidmicrobt.Phone.showing;
import static com.rendadex.voidmicrobt.Phone.text;
import static com.rendadex.voidmicrobt.Phone.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Matrix;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.Switch;

import com.rendadex.voidmicrobt.Util.Util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import engraver.Engraver;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * A fresh engraver for each test, since JUnit makes a new instance per test method, so its
     * writes and text start empty.
     */
    private final Engraver engraver = new Engraver("VM-Engraver", "00:11:22:33:44:55");

    /** The setting button's screen, as the app starts it. */
    private static ActivityController<SettingActivity> openSettings(MainActivity main) {
        // Clicking the settings button must start the screen for a result. The shadow records that
        // intent instead of launching anything, and it is taken here so that the same extras reach
        // the activity built below.
        click(main, R.id.vm_setting_button);
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(SettingActivity.class.getName(), started.intent.getComponent().getClassName());
        // setup runs create, start, resume and visible, so the screen's boxes are filled before
        // the test reads them.
        return Robolectric.buildActivity(SettingActivity.class, started.intent).setup();
    }

    /** The screen closes and its result reaches the main screen. */
    private static void close(MainActivity main, ActivityController<SettingActivity> settings) {
        // Kept before destroy so that the result code and intent it set can still be read from its
        // shadow afterwards.
        SettingActivity activity = settings.get();
        settings.pause().stop().destroy();
        // Delivers the screen's result to the main screen as onActivityResult would; the shadow
        // matches the request intent to the request that openSettings recorded.
        shadowOf(main).receiveResult(new Intent(activity, SettingActivity.class),
                shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
        // Runs whatever the main screen posted to its looper while handling the result, so the
        // checks that follow see it.
        idle();
    }

    /**
     * Leaving a box is what makes the screen read, clamp and apply it, so the focus-lost callback
     * is called by hand after setText. A box without a focus listener would throw here.
     */
    private static void type(SettingActivity activity, int id, String value) {
        EditText box = activity.findViewById(id);
        box.setText(value);
        box.getOnFocusChangeListener().onFocusChange(box, false);
    }

    @Test
    public void theSettingsScreenShowsClampsAndReturnsTheSettings() {
        MainActivity main = launch();
        ActivityController<SettingActivity> settings = openSettings(main);
        SettingActivity screen = settings.get();
        View root = screen.getWindow().getDecorView();
        // First-start values: laser 100, idle power 5, both speeds 250, and a 150 mm print area
        // written with two decimals.
        assertEquals("100.0", text(root, R.id.vm_setting_activity_laser_power_edit_box));
        assertEquals("5.0", text(root, R.id.vm_setting_activity_laser_power_at_idle_edit_box));
        assertEquals("250.0", text(root, R.id.vm_setting_activity_speed_edit_box));
        assertEquals("250.0", text(root, R.id.vm_setting_activity_speed_during_positioning_edit_box));
        assertEquals("150.00", text(root, R.id.vm_setting_activity_print_area_width));
        assertTrue(((Switch) screen.findViewById(R.id.vm_setting_activity_auxiliary_laser_switch)).isChecked());
        assertTrue(((Switch) screen.findViewById(R.id.vm_send_with_compressed_data_switch)).isChecked());
        // Without a machine the external motor switch is disabled; the connected test expects it
        // enabled.
        assertFalse(screen.findViewById(R.id.vm_setting_activity_external_motor_switch).isEnabled());

        // 120 is above the laser limit, so the box is rewritten to 100.0.
        type(screen, R.id.vm_setting_activity_laser_power_edit_box, "120");
        assertEquals("100.0", text(root, R.id.vm_setting_activity_laser_power_edit_box));
        // A lone minus sign becomes 0, and that 0 later reaches the preferences as
        // LaserPowerAtIdle.
        type(screen, R.id.vm_setting_activity_laser_power_at_idle_edit_box, "-");
        assertEquals("0", text(root, R.id.vm_setting_activity_laser_power_at_idle_edit_box));
        type(screen, R.id.vm_setting_activity_speed_edit_box, "300");
        // 1200 exceeds the 1000 mm maximum of the width box, which is rewritten with two decimals.
        type(screen, R.id.vm_setting_activity_print_area_width, "1200");
        assertEquals("1000.00", text(root, R.id.vm_setting_activity_print_area_width));
        // Within range, so it stays as typed: 80.5 mm later shows up as mHeight 80.5 × 12.5 =
        // 1006.25.
        type(screen, R.id.vm_setting_activity_print_area_height, "80.5");
        ((Switch) screen.findViewById(R.id.vm_send_with_compressed_data_switch)).setChecked(false);
        // Back is pressed before close, so the screen leaves as a user would leave it.
        click(screen, R.id.vm_setting_activity_back_button);
        close(main, settings);

        View mainRoot = main.getWindow().getDecorView();
        assertEquals("Laser: 100.0", text(mainRoot, R.id.vm_laser_text_view));
        assertEquals("Speed: 120.0", text(mainRoot, R.id.vm_speed_text_view));
        // The clamped width of 1000 mm × 12.5 = 12500.
        assertEquals(12500f, (float) field(map(main), "mWidth"), 0);
        assertEquals(1006.25f, (float) field(map(main), "mHeight"), 0);
        // The screen's choices are stored in the "lock" preferences, and a new launch reads them
        // from there.
        SharedPreferences lock = main.getSharedPreferences("lock", Context.MODE_PRIVATE);
        assertEquals(0f, lock.getFloat("LaserPowerAtIdle", -1), 0);
        assertFalse(lock.getBoolean("isSendGZip", true));

        // A second launch in the same test shares those preferences, so it must start with the
        // stored speed and a 1000 mm print area.
        MainActivity next = launch();
        assertEquals("Speed: 120.0", text(next.getWindow().getDecorView(), R.id.vm_speed_text_view));
        assertEquals(1000f, (float) field(next, "mPrintAreaWidth"), 0);
    }

    @Test
    public void resetAndSelfTestNeedAMachine() throws Exception {
        MainActivity main = launch();
        ActivityController<SettingActivity> settings = openSettings(main);
        click(settings.get(), R.id.vm_setting_activity_reset_btn);
        // While disconnected, each of the two buttons only shows a toast.
        assertEquals("Not connected to the machine", ShadowToast.getTextOfLatestToast());
        // Cleared so that the second assertion can only pass on the self-test button's own toast.
        ShadowToast.reset();
        click(settings.get(), R.id.vm_setting_activity_self_test_btn);
        assertEquals("Not connected to the machine", ShadowToast.getTextOfLatestToast());
        // The engraver was never connected and has received nothing.
        assertTrue(engraver.writes.isEmpty());
        // The screen stays open, unlike a reset while connected, which finishes it.
        assertFalse(settings.get().isFinishing());
    }

    @Test
    public void connectedTheScreenSendsItsCommandsAndResetRestoresTheMachine() throws Exception {
        MainActivity main = launch();
        connected(main, engraver);
        // Draining first lets the connect handshake's writes be recorded before text is cleared.
        // Otherwise late entries would break the exact match below.
        engraver.drain();
        engraver.text.setLength(0);
        ActivityController<SettingActivity> settings = openSettings(main);
        SettingActivity screen = settings.get();
        // Once connected, the external motor switch becomes usable.
        assertTrue(screen.findViewById(R.id.vm_setting_activity_external_motor_switch).isEnabled());

        type(screen, R.id.vm_setting_activity_laser_power_at_idle_edit_box, "20");
        // Text was just cleared, so equals proves that the idle power change sent exactly this one
        // line.
        waitFor(() -> engraver.text.toString().equals("M3 G1F100 S150.0\n"));
        ((Switch) screen.findViewById(R.id.vm_setting_activity_auxiliary_laser_switch)).setChecked(false);
        // Each switch change goes out as it happens; endsWith looks only at the latest write.
        waitFor(() -> engraver.text.toString().endsWith("mAuxiliaryLaserSwitch changed"));
        ((Switch) screen.findViewById(R.id.vm_setting_activity_external_motor_switch)).setChecked(true);
        waitFor(() -> engraver.text.toString().endsWith("$@STEX=1\n"));
        ((Switch) screen.findViewById(R.id.vm_setting_activity_external_motor_switch)).setChecked(false);
        // Turning the motor off sends STEX=10, not 0.
        waitFor(() -> engraver.text.toString().endsWith("$@STEX=10\n"));
        click(screen, R.id.vm_setting_activity_self_test_btn);
        // The self test is expected to end with a lone cancel character.
        waitFor(() -> engraver.text.toString().endsWith("\u0018"));

        // While connected, reset closes the settings screen at once.
        click(screen, R.id.vm_setting_activity_reset_btn);
        assertTrue(screen.isFinishing());
        close(main, settings);
        // The main screen then shows a loading window with this title; waitFor polls until it
        // hides.
        assertTrue(showing(main, "mLoadingWindow"));
        assertEquals("Restoring the machine…", text(Phone.<PopupWindow>field(main, "mLoadingWindow").getContentView(), R.id.vm_loading_window_title));
        waitFor(() -> !showing(main, "mLoadingWindow"));
        assertTrue(engraver.text.toString().endsWith("$RST=*\n"));
    }

    @Test
    public void theMachinePropertiesPopupSetsPowerAndSpeed() {
        // Speed 80 is stored before launch. The popup shows it as 100.0, and the checks below keep
        // the same ratio of 1.25: 60 stored shows 75.0, and 120 shows 150.0.
        RuntimeEnvironment.getApplication().getSharedPreferences("lock", Context.MODE_PRIVATE).edit().putFloat("Speed", 80).commit();
        MainActivity main = launch();
        click(main, R.id.vm_tool_bar_machine_properties_box);
        assertTrue(showing(main, "mMachinePropertiesMenuPopupWindow"));
        View popup = Phone.<PopupWindow>field(main, "mMachinePropertiesMenuPopupWindow").getContentView();
        assertEquals("100.0", text(popup, R.id.machine_properties_box_laser_text));
        assertEquals("100.0", text(popup, R.id.machine_properties_box_speed_text));

        SeekBar laser = popup.findViewById(R.id.machine_properties_box_laser_seek_bar);
        // Only the end of a drag applies the bar, so the listener is called by hand after
        // setProgress.
        laser.setProgress(40);
        shadowOf(laser).getOnSeekBarChangeListener().onStopTrackingTouch(laser);
        View root = main.getWindow().getDecorView();
        assertEquals("Laser: 40.0", text(root, R.id.vm_laser_text_view));
        SeekBar speed = popup.findViewById(R.id.machine_properties_box_speed_seek_bar);
        // 5000 of 10000 steps is half of the 150 maximum, so 75.0 is shown and 60 stored.
        speed.setProgress(5000);
        shadowOf(speed).getOnSeekBarChangeListener().onStopTrackingTouch(speed);
        assertEquals("Speed: 75.0", text(root, R.id.vm_speed_text_view));
        SharedPreferences lock = main.getSharedPreferences("lock", Context.MODE_PRIVATE);
        assertEquals(40f, lock.getFloat("LaserPower", 0), 0);
        assertEquals(60f, lock.getFloat("Speed", 0), 0);

        EditText speedText = popup.findViewById(R.id.machine_properties_box_speed_text);
        // 500 exceeds the 150 maximum. The box is rewritten to 150.0 and the bar moves to its end
        // at 10000.
        speedText.setText("500");
        speedText.getOnFocusChangeListener().onFocusChange(speedText, false);
        assertEquals("150.0", speedText.getText().toString());
        assertEquals(10000, speed.getProgress());
        assertEquals("Speed: 150.0", text(root, R.id.vm_speed_text_view));
        assertEquals(120f, lock.getFloat("Speed", 0), 0);
        EditText laserText = popup.findViewById(R.id.machine_properties_box_laser_text);
        // A negative laser power is raised to 0.
        laserText.setText("-3");
        laserText.getOnFocusChangeListener().onFocusChange(laserText, false);
        assertEquals("Laser: 0.0", text(root, R.id.vm_laser_text_view));
    }

    @Test
    public void theClampsRepairAndLimitWhatWasTyped() {
        EditText box = new EditText(RuntimeEnvironment.getApplication());
        // An empty string yields the minimum and writes "0" back into the box.
        assertEquals(0f, Util.maxAndMinLimit1("", 10f, 0f, box), 0);
        assertEquals("0", box.getText().toString());
        // A leading point is read as 0.5, and with a sign as -0.5 when the minimum allows it.
        assertEquals(0.5f, Util.maxAndMinLimit1(".5", 10f, 0f, box), 0);
        assertEquals(-0.5f, Util.maxAndMinLimit1("-.5", 10f, -1f, box), 0);
        // Over the maximum, the float version returns 10 and rewrites the box as 10.0.
        assertEquals(10f, Util.maxAndMinLimit1("12.25", 10f, 0f, box), 0);
        assertEquals("10.0", box.getText().toString());
        // The int version turns a lone minus into 0 and caps 60 at 50, written without decimals.
        assertEquals(0, Util.maxAndMinLimit("-", 50, 0, box));
        assertEquals(50, Util.maxAndMinLimit("60", 50, 0, box));
        assertEquals("50", box.getText().toString());
        // Floats passed to maxAndMinLimit pick the form that writes two decimals, 1000.00, as the
        // print-area boxes show.
        assertEquals(1000f, Util.maxAndMinLimit("1000.5", 1000f, 0f, box), 0);
        assertEquals("1000.00", box.getText().toString());
    }

    @Test
    public void theMapIsRefittedOnlyWhenThePrintAreaChanged() {
        MainActivity main = launch();
        // Pans the map by 40, so that any refit would show as a changed transform.
        map(main).translate(40, 0);
        // Copied so that the later comparison uses a snapshot, even if getTransform hands out the
        // map's own matrix.
        Matrix panned = new Matrix(map(main).getTransform());
        // Opened and closed with nothing changed, so the pan must survive.
        close(main, openSettings(main));
        assertEquals(panned, map(main).getTransform());

        ActivityController<SettingActivity> settings = openSettings(main);
        // A 100 mm width refits the map: the pan is gone and mWidth becomes 100 × 12.5 = 1250.
        type(settings.get(), R.id.vm_setting_activity_print_area_width, "100");
        close(main, settings);
        assertFalse(panned.equals(map(main).getTransform()));
        assertEquals(1250f, (float) field(map(main), "mWidth"), 0);
    }
}
