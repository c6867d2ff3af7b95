/*
 * Exercises the overlay window that MainActivity binds through FloatingWindowServices once the
 * overlay permission is granted. The open helper fakes the return from the permission screen,
 * pre-registers the service's binder, and waits out the delay before the bind. The tests then
 * check the window's buttons, which send machine commands over the fake engraver's link. They also
 * check dragging, which moves the window without counting as a click, and the back button, which
 * brings the app's task forward.
 */
package com.rendadex.voidmicrobt;

import static com.rendadex.voidmicrobt.Phone.connected;
import static com.rendadex.voidmicrobt.Phone.field;
import static com.rendadex.voidmicrobt.Phone.idle;
import static com.rendadex.voidmicrobt.Phone.launch;
import static com.rendadex.voidmicrobt.Phone.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;

import java.time.Duration;
import java.util.Collections;

import engraver.Engraver;

@RunWith(RobolectricTestRunner.class)
public class FloatingWindowTest {

    private final Engraver engraver = new Engraver("VM-Engraver", "00:11:22:33:44:55");

    /**
     * The system returns from its overlay-permission screen; once the app binds the service, the
     * system creates it and hands its binder over.
     */
    private static View open(MainActivity main) {
        Application app = RuntimeEnvironment.getApplication();
        FloatingWindowServices service = Robolectric.buildService(FloatingWindowServices.class).create().get();
        // The binder that Robolectric hands back when MainActivity binds this component.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(main, FloatingWindowServices.class),
                service.new MyBinder());
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(main).callOnActivityResult(MainActivity.REQ_CODE_FLOATING_WINDOW_PERMISSION, Activity.RESULT_OK, null);
        idle();
        // Right after the result the bind has not happened yet; it only follows once a second of
        // looper time has passed.
        assertFalse(field(main, "hasBind"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(field(main, "hasBind"));
        assertTrue(shadowOf(app).getBoundServiceConnections().contains(field(main, "mFloatingWindowServiceConnection")));
        // onBind is called by hand because the binder was handed over above; its layout is the
        // view the tests inspect.
        service.onBind(new Intent(main, FloatingWindowServices.class));
        return field(service, "mFloatingLayout");
    }

    @Test
    public void grantedTheOverlayPermissionTheAppBindsTheWindowAndGoesToTheBack() {
        MainActivity main = launch();
        View window = open(main);
        WindowManager windowManager = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
        assertTrue(((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews().contains(window));
        assertEquals(View.VISIBLE, window.findViewById(R.id.vm_floating_window_pause).getVisibility());
        assertEquals(View.GONE, window.findViewById(R.id.vm_floating_window_paint).getVisibility());
        assertEquals(View.GONE, window.findViewById(R.id.vm_floating_window_stop).getVisibility());
    }

    @Test
    public void withoutThePermissionNothingIsBound() {
        MainActivity main = launch();
        // The result comes back without the permission, so the app shows its failure toast and
        // never binds, even after two seconds.
        ShadowSettings.setCanDrawOverlays(false);
        shadowOf(main).callOnActivityResult(MainActivity.REQ_CODE_FLOATING_WINDOW_PERMISSION, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("授权失败", ShadowToast.getTextOfLatestToast());
        assertFalse(field(main, "hasBind"));
    }

    /** A touch at x, y on the screen; the window follows the finger, so on the view it stays at 10, 10. */
    private static void touch(View view, int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0);
        // Only getX and getY move to 10, 10, while the raw coordinates stay at x, y, as they would
        // while the window follows the finger.
        event.offsetLocation(10 - x, 10 - y);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    public void pausePaintAndStopSendTheMachinesCommandsAndADragMovesTheWindow() throws Exception {
        MainActivity main = launch();
        connected(main, engraver);
        engraver.drain();
        View window = open(main);
        View pause = window.findViewById(R.id.vm_floating_window_pause);
        View paint = window.findViewById(R.id.vm_floating_window_paint);

        // Pause swaps itself for paint and stop and sends a command that must end the stream;
        // paint sends the next one.
        pause.performClick();
        assertEquals(View.GONE, pause.getVisibility());
        assertEquals(View.VISIBLE, paint.getVisibility());
        assertEquals(View.VISIBLE, window.findViewById(R.id.vm_floating_window_stop).getVisibility());
        waitFor(() -> engraver.text.toString().endsWith("!"));
        paint.performClick();
        assertEquals(View.VISIBLE, pause.getVisibility());
        assertEquals(View.GONE, paint.getVisibility());
        waitFor(() -> engraver.text.toString().endsWith("!~"));

        WindowManager.LayoutParams params = (WindowManager.LayoutParams) window.getLayoutParams();
        int x = params.x, y = params.y;
        // Raw positions go from 10,10 to 40,25, so the window moves by 30 right and 15 down.
        touch(pause, MotionEvent.ACTION_DOWN, 10, 10);
        touch(pause, MotionEvent.ACTION_MOVE, 25, 15);
        touch(pause, MotionEvent.ACTION_MOVE, 40, 25);
        touch(pause, MotionEvent.ACTION_UP, 40, 25);
        assertEquals(x + 30, params.x);
        assertEquals(y + 15, params.y);
        // The drag was no click: pause still shows.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, pause.getVisibility());
        // Pause again and then stop append their commands after the earlier ones.
        pause.performClick();
        window.findViewById(R.id.vm_floating_window_stop).performClick();
        waitFor(() -> engraver.text.toString().endsWith("!~!\u0018"));
    }

    @Test
    public void backBringsTheAppsTaskToTheFront() {
        MainActivity main = launch();
        View window = open(main);
        // Installed as the only running task, with MainActivity at its top and base.
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.id = 7;
        task.baseActivity = task.topActivity = new ComponentName(main, MainActivity.class);
        ActivityManager activityManager = (ActivityManager) main.getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(activityManager).setTasks(Collections.singletonList(task));

        window.findViewById(R.id.vm_floating_window_back).performClick();
        idle();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_MAIN, started.getAction());
        assertTrue(started.hasCategory(Intent.CATEGORY_LAUNCHER));
        // Back starts a launcher intent in a new task instead of finishing anything.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }
}
