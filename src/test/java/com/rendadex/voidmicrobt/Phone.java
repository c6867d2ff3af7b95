/*
 * Drives the running app under Robolectric the way a user would: it launches MainActivity, answers
 * the permission requests the app starts for result, presses views and popup buttons, and reads
 * private popups and views by field name. It also connects to an Engraver test double and feeds
 * finger gestures to the map. Gestures take points in map units and convert them through the map's
 * current transform, so they stay correct after a zoom or pan. Nearly every action ends by idling
 * the main looper, so work the app posted has run before the test looks. Each touch event also
 * moves the clock 16 ms.
 */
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
import org.robolectric.util.ReflectionHelpers;

import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;

import com.rendadex.voidmicrobt.View.VMMapView;

import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import engraver.Engraver;

/**
 * What a person does with the running app: start it, press, wait, read.
 */
final class Phone {

    /** Starts the app; its first permission request, for camera and storage, is declined. */
    static MainActivity launch() {
        // setup() brings the activity to the resumed state. The idle then lets the startup
        // permission request reach the shadow, because answerPermissions expects one to be
        // pending.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        answerPermissions(activity, false);
        return activity;
    }

    /** Answers the activity's pending permission request, as the system's dialog does. */
    static void answerPermissions(Activity activity, boolean grant) {
        // The pending request is the next activity started for result, and this call consumes it.
        // Its names extra lists the permissions asked for. The results array gets one entry per
        // name, all granted or all denied; for example, two names denied give {-1, -1}.
        android.content.Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        String[] names = request.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        int[] results = new int[names.length];
        java.util.Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (grant) {
            // Granting also marks the permissions on the application, so the app's later
            // permission checks agree with the answer. A denial leaves whatever was granted
            // before.
            shadowOf(activity.getApplication()).grantPermissions(names);
        }
        // receiveResult hands the answer back to the activity as the result of that same request,
        // with RESULT_OK and the names and results extras.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new android.content.Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
        idle();
    }

    static void idle() {
        // Runs every main-looper task that is due now, without moving the looper's clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the main looper and the app's threads run until the condition holds. */
    static void waitFor(BooleanSupplier condition) {
        // Polls against a 20 second wall-clock deadline. Each round idles the main looper and then
        // sleeps 2 ms, so the app's threads outside the looper can advance. The final idle runs
        // tasks posted since the last check.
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
        // The popup is read from the named private field, so the name must match the activity's
        // field. The view is looked up in the popup's own content view.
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

    /**
     * The value is cast to whatever type the caller expects, so a wrong type fails only where the
     * value is used.
     */
    static <T> T field(Object object, String name) {
        return ReflectionHelpers.getField(object, name);
    }

    /** Finds the engraver through the title bar's Bluetooth button and connects to it. */
    static void connect(MainActivity activity, Engraver engraver) {
        // Location permissions are granted first, and the request the Bluetooth button starts is
        // answered with a grant, so the device list popup opens. The engraver is reported only
        // once that popup shows.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        click(activity, R.id.vm_bt_list_button);
        answerPermissions(activity, true);
        assertTrue(showing(activity, "mBTPopupWindow"));
        engraver.found(activity);
        idle();
        ListView list = field(activity, "mBTListView");
        // Clicks the first row, so the engraver must be the first device listed.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        idle();
    }

    /** Connects and waits for the handshake to end. */
    static void connected(MainActivity activity, Engraver engraver) {
        connect(activity, engraver);
        waitFor(() -> text(activity.getWindow().getDecorView(), R.id.vm_main_title_connection_status).equals("Connected"));
    }

    static VMMapView map(MainActivity activity) {
        return field(activity, "mMapView");
    }

    /** Where a point of the map, given in map units, is on the screen now. */
    static float[] screen(VMMapView map, float... mapPoints) {
        // Works on a copy, so the caller's map points stay unchanged. Each x, y pair goes through
        // the map's current matrix; with a scale of 0.5 and no offset, the map point 500, 750
        // lands at 250, 375.
        float[] screen = mapPoints.clone();
        map.getTransform().mapPoints(screen);
        return screen;
    }

    /** A touch of one or more fingers, at points of the screen. */
    static void touch(VMMapView map, int action, long downTime, float... screen) {
        // screen holds x, y pairs, one per finger, with pointer ids 0, 1, and so on. An odd last
        // value is ignored. The action is used as given, so for a second finger the caller must
        // pass the pointer action with its index.
        int count = screen.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = screen[i * 2];
            coords[i].y = screen[i * 2 + 1];
        }
        MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, count, properties, coords,
                0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
        map.dispatchTouchEvent(event);
        event.recycle();
        // Moving the clock 16 ms after each event keeps the event times strictly increasing within
        // a gesture.
        ShadowSystemClock.advanceBy(Duration.ofMillis(16));
    }

    static void tap(VMMapView map, float x, float y) {
        // Down and up fall on the same point 16 ms apart. Idling the looper for 400 ms then runs
        // anything the map posted with a delay up to that long.
        long down = SystemClock.uptimeMillis();
        float[] at = screen(map, x, y);
        touch(map, MotionEvent.ACTION_DOWN, down, at);
        touch(map, MotionEvent.ACTION_UP, down, at);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }

    /** A finger put down at one map point and lifted at another, moving in ten steps. */
    static void drag(VMMapView map, float fromX, float fromY, float toX, float toY) {
        long down = SystemClock.uptimeMillis();
        float[] from = screen(map, fromX, fromY);
        float[] to = screen(map, toX, toY);
        touch(map, MotionEvent.ACTION_DOWN, down, from);
        // Move i lies i tenths of the way. A drag from screen 0, 0 to 100, 50 first moves to 10, 5
        // and last to 100, 50. With the down and the up, that is 12 events and 192 ms of clock.
        for (int i = 1; i <= 10; i++) {
            touch(map, MotionEvent.ACTION_MOVE, down, from[0] + (to[0] - from[0]) * i / 10, from[1] + (to[1] - from[1]) * i / 10);
        }
        touch(map, MotionEvent.ACTION_UP, down, to);
        idle();
    }

    /** The property screen the app started, run until its back button, its result delivered. */
    static void editProperties(MainActivity main, java.util.function.Consumer<PropertyActivity> edits) {
        // Takes the intent the main activity last started for result, so a start of the property
        // screen must be pending. The edits run only after setup and an idle, once the screen
        // shows its starting values.
        android.content.Intent started = shadowOf(main).getNextStartedActivityForResult().intent;
        org.robolectric.android.controller.ActivityController<PropertyActivity> controller =
                Robolectric.buildActivity(PropertyActivity.class, started).setup();
        idle();
        edits.accept(controller.get());
        // The back button sets the screen's result. The screen is then taken down, and its result
        // code and intent are delivered to the main activity as the answer to the same request.
        controller.get().findViewById(R.id.vm_property_modification_back_button).performClick();
        controller.pause().stop().destroy();
        shadowOf(main).receiveResult(started, shadowOf(controller.get()).getResultCode(),
                shadowOf(controller.get()).getResultIntent());
        idle();
    }

    private Phone() {
    }
}
