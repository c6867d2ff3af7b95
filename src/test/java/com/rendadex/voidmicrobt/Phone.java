package com.rendadex.voidmicrobt;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.util.ReflectionHelpers;

import java.util.function.BooleanSupplier;

import engraver.Engraver;

/**
 * What a person does with the running app: start it, press, wait, read.
 */
final class Phone {

    static MainActivity launch() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return activity;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the main looper and the app's threads run until the condition holds. */
    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle();
            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        idle();
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    /** Presses a view of one of the activity's popups. */
    static void click(Object activity, String popup, int id) {
        PopupWindow window = field(activity, popup);
        window.getContentView().findViewById(id).performClick();
        idle();
    }

    static boolean showing(Object activity, String popup) {
        return Phone.<PopupWindow>field(activity, popup).isShowing();
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static <T> T field(Object object, String name) {
        return ReflectionHelpers.getField(object, name);
    }

    /** Finds the engraver through the title bar's Bluetooth button and connects to it. */
    static void connect(MainActivity activity, Engraver engraver) {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        click(activity, R.id.vm_bt_list_button);
        activity.onRequestPermissionsResult(MainActivity.REQ_BT_SEARCH,
                new String[]{Manifest.permission.BLUETOOTH},
                new int[]{PackageManager.PERMISSION_GRANTED});
        engraver.found(activity);
        idle();
        ListView list = field(activity, "mBTListView");
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        idle();
    }

    /** Connects and waits for the handshake to end. */
    static void connected(MainActivity activity, Engraver engraver) {
        connect(activity, engraver);
        waitFor(() -> text(activity.getWindow().getDecorView(), R.id.vm_main_title_connection_status).equals("Connected"));
    }

    private Phone() {
    }
}
