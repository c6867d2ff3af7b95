/*
 * Checks the main screen's first start: its labels, map size and buttons, the bundled font, and
 * OpenCV loading. It also checks the one-time copy of sample images once storage is granted, and
 * the layout after an item is selected. Each test builds its own activity, and the text helper
 * reads a label straight from the activity rather than from a root view.
 */
package com.rendadex.voidmicrobt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.rendadex.voidmicrobt.Auxiliary.VMItemPropertyTransfer;
import com.rendadex.voidmicrobt.View.VMMapView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void mainScreenOpensWithTheFirstStartSettings() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs the work the activity posted during setup, so the labels hold their final text.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("No device connected", text(activity, R.id.vm_main_title_connection_status));
        VMMapView map = (VMMapView) ((FrameLayout) activity.findViewById(R.id.doodle_container)).getChildAt(0);
        // A 150 mm print area at 12.5 per millimetre gives 1875 in both directions.
        assertEquals(1875f, (float) ReflectionHelpers.getField(map, "mWidth"), 0);
        assertEquals(1875f, (float) ReflectionHelpers.getField(map, "mHeight"), 0);
        assertEquals("X: 0mm", text(activity, R.id.vm_location_text_view_x));
        assertEquals("Y: 0mm", text(activity, R.id.vm_location_text_view_y));
        // Only the endings are checked, so the label prefixes are free to change.
        assertTrue(text(activity, R.id.vm_laser_text_view).endsWith("100.0"));
        assertTrue(text(activity, R.id.vm_speed_text_view).endsWith("250.0"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.vm_start_paint_button_view).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.vm_location_button_view).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.vm_add_item_button_view).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.vm_pause_paint_button_view).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.vm_stop_paint_button_view).getVisibility());
        // The application is cast to VMItemPropertyTransfer to read its font list, which must
        // include the bundled DejaVuSans.ttf.
        assertTrue(((VMItemPropertyTransfer) activity.getApplication()).getFontNameList().contains("DejaVuSans.ttf"));
        // OpenCV must have logged its load message under the OpenCV tag.
        assertTrue(ShadowLog.getLogsForTag("OpenCV").stream().anyMatch(log -> log.msg.equals("成功加载")));
    }

    @Test
    public void theFirstStorageGrantCopiesTheSampleImagesIntoTheGalleryOnce() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Granting storage on first start copies five non-empty samples into DCIM/Doodle.
        Phone.answerPermissions(activity, true);
        File doodle = new File(Environment.getExternalStorageDirectory(), "DCIM/Doodle");
        for (int i = 1; i <= 5; i++) {
            File sample = new File(doodle, "testImage" + i + ".jpg");
            assertTrue(sample.length() > 0);
            // Each sample is deleted after the check, so a second copy would show as a file that
            // exists again.
            assertTrue(sample.delete());
        }
        // The copies are also registered in the gallery, five rows in all.
        try (Cursor gallery = activity.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media.DISPLAY_NAME}, null, null, null)) {
            assertEquals(5, gallery.getCount());
        }
        // The first-start flag is cleared, which is what the repeated grant below relies on.
        assertFalse(activity.getSharedPreferences("lock", Context.MODE_PRIVATE).getBoolean("IsFirstStart", true));

        // A repeated grant: new int[3] holds zeros, which is PackageManager.PERMISSION_GRANTED,
        // yet no sample comes back.
        activity.onRequestPermissionsResult(MainActivity.REQ_WRITE_EXTERNAL_STORAGE, new String[3], new int[3]);
        assertFalse(new File(doodle, "testImage1.jpg").exists());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void onTheDefaultScreenAPlacedItemLeavesTheToolBarLowAndTheMapVisible() {
        // Runs with native graphics, so the views get real sizes.
        MainActivity main = Phone.launch();
        View toolBar = main.findViewById(R.id.vm_main_tool_bar);
        int height = toolBar.getHeight();
        // Draws a rectangle from screen point 1000,1000 to 1800,1800 and taps its centre to select
        // it; the X label then reads 80.00mm.
        MapEditingTest.drawRect(main, 1000, 1000, 1800, 1800);
        Phone.tap(Phone.map(main), 1400, 1400);
        assertEquals("X: 80.00mm", text(main, R.id.vm_location_text_view_x));
        // Selecting an item must not make the tool bar taller or squeeze the map to nothing.
        assertTrue(toolBar.getHeight() <= height);
        assertTrue(Phone.map(main).getHeight() > 0);
    }

    /**
     * Takes the activity instead of a root view; the view must be a TextView or the cast throws.
     */
    static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
