/*
 * Tests the property screen opened from an item's popup. Values typed into a box take effect when
 * the box loses focus, are clamped and echoed back, and reach the item when the screen's result
 * returns to the main activity. A whole edit is recorded as one undo record whose execute swaps
 * between the old and the new state. Scan settings can be reset or saved as defaults; saved
 * defaults go to shared preferences and the static VMDefaultParameters fields. The @After method
 * restores those fields, because static state outlives each test. The last test draws a preview
 * into a bitmap and measures its painted pixels.
 */
package com.rendadex.voidmicrobt;

import static com.rendadex.voidmicrobt.MapEditingTest.assertBound;
import static com.rendadex.voidmicrobt.MapEditingTest.drawRect;
import static com.rendadex.voidmicrobt.Phone.click;
import static com.rendadex.voidmicrobt.Phone.editProperties;
import static com.rendadex.voidmicrobt.Phone.field;
import static com.rendadex.voidmicrobt.Phone.launch;
import static com.rendadex.voidmicrobt.Phone.map;
import static com.rendadex.voidmicrobt.Phone.tap;
import static com.rendadex.voidmicrobt.Phone.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.Rect;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;

import com.rendadex.voidmicrobt.Auxiliary.MirrorType;
import com.rendadex.voidmicrobt.Auxiliary.VMDefaultParameters;
import com.rendadex.voidmicrobt.Item.VMItemScanAttributes;
import com.rendadex.voidmicrobt.Item.VMItemScanningType;
import com.rendadex.voidmicrobt.Item.VMItemType;
import com.rendadex.voidmicrobt.Item.VMPathItem;
import com.rendadex.voidmicrobt.Uodo.IUndo;
import com.rendadex.voidmicrobt.Uodo.VMOperateList;
import com.rendadex.voidmicrobt.Uodo.VMPropertyUndo;
import com.rendadex.voidmicrobt.Util.Util;
import com.rendadex.voidmicrobt.View.VMPreviewView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PropertyTest {

    @After
    public void restoreTheDefaults() {
        // Without this, a test that saves defaults would change the scan values seen by later
        // tests.
        VMDefaultParameters.mScanAccuracy = VMDefaultParameters.mScanAccuracyDefault;
        VMDefaultParameters.mScanSpeed = VMDefaultParameters.mScanSpeedDefault;
        VMDefaultParameters.mScanPower = VMDefaultParameters.mScanPowerDefault;
        VMDefaultParameters.mScanBuffer = VMDefaultParameters.mScanBufferDefault;
        VMDefaultParameters.mScanError = VMDefaultParameters.mScanErrorDefault;
        VMDefaultParameters.mScanAngle = VMDefaultParameters.mScanAngleDefault;
        VMDefaultParameters.mXMotorMovementError = VMDefaultParameters.mXMotorMovementErrorDefault;
        VMDefaultParameters.mYMotorMovementError = VMDefaultParameters.mYMotorMovementErrorDefault;
    }

    /** Types into a box and leaves it, which commits the value. */
    static void type(PropertyActivity screen, int id, String value) {
        EditText box = screen.findViewById(id);
        // The box must gain focus for the later clearFocus to count as leaving it, which is when
        // the value commits.
        assertTrue(box.requestFocus());
        box.setText(value);
        box.clearFocus();
    }

    static void select(PropertyActivity screen, int id, int position) {
        Spinner spinner = screen.findViewById(id);
        spinner.setSelection(position);
        // The listener is also called directly, so the choice applies at once whatever the spinner
        // does itself. It may therefore see the same position twice.
        spinner.getOnItemSelectedListener().onItemSelected(spinner, null, position, position);
    }

    static List<IUndo> records(MainActivity main) {
        // The undo records in order, newest last.
        return Phone.<VMOperateList>field(main, "mOperateList").getOperateList();
    }

    /** A 40 x 40 mm rectangle at 20, 40 mm, its property screen open. */
    static VMPathItem rectWithProperties(MainActivity main) {
        // 250 to 750 map units at 12.5 per millimetre is 20 to 60 mm. Tapping the centre opens the
        // item popup, whose property button starts the screen that editProperties picks up.
        VMPathItem item = drawRect(main, 250, 500, 750, 1000);
        tap(map(main), 500, 750);
        click(main, "mItemPopupWindow", R.id.vm_item_property_button);
        return item;
    }

    @Test
    public void placeAndSizeMoveAndScaleTheItemAndAreRecordedForUndo() {
        MainActivity main = launch();
        VMPathItem item = rectWithProperties(main);
        editProperties(main, screen -> {
            View root = screen.getWindow().getDecorView();
            assertEquals("20.00", text(root, R.id.vm_translate_bar_location_bar_x_edit));
            assertEquals("40.00", text(root, R.id.vm_translate_bar_size_bar_width_edit));
            assertEquals(View.GONE, screen.findViewById(R.id.vm_property_modification_texts_bar).getVisibility());
            // X at 30 mm becomes 375 units. Y at 900 mm lies beyond the print area, so the box
            // shows the area's height instead.
            type(screen, R.id.vm_translate_bar_location_bar_x_edit, "30");
            type(screen, R.id.vm_translate_bar_location_bar_y_edit, "900");
            assertEquals(Util.decimalPlaces2(VMDefaultParameters.mPrintAreaHeight), text(root, R.id.vm_translate_bar_location_bar_y_edit));
            // A value begun with its point alone is no number yet.
            for (int id : new int[]{R.id.vm_translate_bar_size_bar_height_edit, R.id.vm_translate_bar_size_bar_width_edit}) {
                EditText box = screen.findViewById(id);
                box.requestFocus();
                box.setText(".");
            }
            type(screen, R.id.vm_translate_bar_size_bar_width_edit, "80");
            assertEquals("80.00", text(root, R.id.vm_translate_bar_size_bar_height_edit));
            ((Switch) screen.findViewById(R.id.vm_translate_bar_ratio_lock_switch)).setChecked(false);
            type(screen, R.id.vm_translate_bar_size_bar_height_edit, "40");
            assertEquals("80.00", text(root, R.id.vm_translate_bar_size_bar_width_edit));
        });
        // Width 80 mm and height 40 mm give 1000 x 500 units from x 375. The y value is the
        // clamped top, the print area height times 12.5. The first execute of the single property
        // record restores the drawn bounds, and the second re-applies the edit.
        float y = VMDefaultParameters.mPrintAreaHeight * 12.5f;
        assertBound(375, y, 375 + 1000, y + 500, item);
        IUndo last = records(main).get(records(main).size() - 1);
        assertTrue(last instanceof VMPropertyUndo);
        ((VMPropertyUndo) last).execute();
        assertBound(250, 500, 750, 1000, item);
        ((VMPropertyUndo) last).execute();
        assertBound(375, y, 375 + 1000, y + 500, item);
    }

    @Test
    public void mirrorAndTurnFollowTheOrderPressed() {
        MainActivity main = launch();
        // A 40 x 20 mm rectangle, tapped inside at 500, 600.
        VMPathItem item = drawRect(main, 250, 500, 750, 750);
        tap(map(main), 500, 600);
        click(main, "mItemPopupWindow", R.id.vm_item_property_button);
        editProperties(main, screen -> {
            // Turning right swaps the size to 20 x 40 mm before the horizontal mirror. The item
            // keeps both in press order, and its top-left stays at 250, 500, giving 250 to 500 by
            // 500 to 1000.
            screen.findViewById(R.id.vm_mirror_bar_turn_right_button).performClick();
            screen.findViewById(R.id.vm_mirror_bar_horizontal_button).performClick();
            View root = screen.getWindow().getDecorView();
            assertEquals("20.00", text(root, R.id.vm_translate_bar_size_bar_width_edit));
            assertEquals("40.00", text(root, R.id.vm_translate_bar_size_bar_height_edit));
        });
        assertEquals(Arrays.asList(MirrorType.TurnRight, MirrorType.Horizontal), item.getMirrorList());
        assertBound(250, 500, 500, 1000, item);
    }

    @Test
    public void scanSettingsAreClampedAndCanBecomeTheDefaults() {
        MainActivity main = launch();
        VMPathItem item = rectWithProperties(main);
        editProperties(main, screen -> {
            View root = screen.getWindow().getDecorView();
            // Position 0 is filling, as checked below. Times 0 rises to 1, power 150 shows 100.00
            // but is stored as 1.0, and an empty speed becomes 0.
            select(screen, R.id.vm_paint_bar_mode_bar, 0);
            type(screen, R.id.vm_paint_bar_times_edit, "0");
            assertEquals("1", text(root, R.id.vm_paint_bar_times_edit));
            type(screen, R.id.vm_paint_bar_power_edit, "150");
            assertEquals("100.00", text(root, R.id.vm_paint_bar_power_edit));
            type(screen, R.id.vm_paint_bar_speed_edit, "");
            assertEquals("0", text(root, R.id.vm_paint_bar_speed_edit));
            assertEquals(View.GONE, screen.findViewById(R.id.vm_paint_bar_advanced_properties_view).getVisibility());
            screen.findViewById(R.id.vm_paint_bar_advanced_properties_display_button).performClick();
            assertEquals(View.VISIBLE, screen.findViewById(R.id.vm_paint_bar_advanced_properties_view).getVisibility());
            // The checks after the screen closes show the other limits. Accuracy 2 is stored as
            // 1.0, error -9 as -5, over-scanning 30 as a buffer of 20, a lone minus sign as 0, and
            // -3 as -1.
            type(screen, R.id.vm_paint_bar_accuracy_edit, "2");
            type(screen, R.id.vm_paint_bar_error_edit, "-9");
            type(screen, R.id.vm_paint_bar_over_scanning_edit, "30");
            type(screen, R.id.vm_paint_bar_x_motor_movement_error_edit, "-");
            type(screen, R.id.vm_paint_bar_y_motor_movement_error_edit, "-3");
            assertEquals("-1.00", text(root, R.id.vm_paint_bar_y_motor_movement_error_edit));
        });
        // These read the item after the result reached the main activity, so they prove the values
        // were carried over.
        VMItemScanAttributes scan = item.getScanAttributes();
        assertEquals(VMItemScanningType.Filling, scan.getItemScanningType());
        assertEquals(1, scan.getScanTimes());
        assertEquals(1.0, scan.getScanPower(), 1e-9);
        assertEquals(0.0, scan.getScanSpeed(), 0);
        assertEquals(1.0, scan.getScanAccuracy(), 0);
        assertEquals(-5.0, scan.getScanError(), 0);
        assertEquals(20.0, scan.getScanBuffer(), 0);
        assertEquals(0.0, item.getXMotorMovementError(), 0);
        assertEquals(-1.0, item.getYMotorMovementError(), 0);

        // The same item's popup opens the screen again. The advanced part's shown state carries
        // over to the new screen.
        click(main, "mItemPopupWindow", R.id.vm_item_property_button);
        editProperties(main, screen -> {
            // The advanced part stays shown.
            assertEquals(View.VISIBLE, screen.findViewById(R.id.vm_paint_bar_advanced_properties_view).getVisibility());
            screen.findViewById(R.id.vm_paint_default_settings_button).performClick();
            // Default settings restore accuracy to 0.0250. Set-as-default then saves the buffer of
            // 7 under ScanBuffer in the preferences named lock.
            assertEquals("0.0250", text(screen.getWindow().getDecorView(), R.id.vm_paint_bar_accuracy_edit));
            type(screen, R.id.vm_paint_bar_over_scanning_edit, "7");
            screen.findViewById(R.id.vm_paint_bar_set_as_default_button).performClick();
        });
        assertEquals(0.025, item.getScanAttributes().getScanAccuracy(), 0);
        assertEquals(7f, main.getSharedPreferences("lock", Context.MODE_PRIVATE).getFloat("ScanBuffer", 0), 0);
        // The static is set to 5 and the app launched again, so a 7 afterwards shows that launch
        // reads the saved value back and new scan attributes start from it.
        VMDefaultParameters.mScanBuffer = 5.0;
        launch();
        assertEquals(7.0, VMDefaultParameters.mScanBuffer, 0);
        assertEquals(7.0, new VMItemScanAttributes().getScanBuffer(), 0);
    }

    @Test
    public void theClampRepairsWhatWasTyped() {
        EditText box = new EditText(RuntimeEnvironment.getApplication());
        // The arguments are the text, maximum, minimum and box. A leading point or minus-point
        // reads as 0.5 or -0.5 and is written back in full. An empty text or a lone minus gives 0.
        // -7 clamps to -1 and is written with two decimals.
        assertEquals(0.5, Util.maxAndMinLimit(".5", 1.0, 0.0, box), 0);
        assertEquals("0.5", box.getText().toString());
        assertEquals(-0.5, Util.maxAndMinLimit("-.5", 1.0, -1.0, box), 0);
        assertEquals("-0.5", box.getText().toString());
        assertEquals(0.0, Util.maxAndMinLimit("", 1.0, -1.0, box), 0);
        assertEquals(0.0, Util.maxAndMinLimit("-", 1.0, -1.0, box), 0);
        assertEquals(-1.0, Util.maxAndMinLimit("-7", 1.0, -1.0, box), 0);
        assertEquals("-1.00", box.getText().toString());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void thePreviewFitsAndCentresAnItemAwayFromTheOrigin() {
        Path path = new Path();
        // A 50 x 20 rectangle at 50, 50, away from the origin, drawn in a 210 x 110 view.
        path.addRect(50, 50, 100, 70, Path.Direction.CW);
        VMPreviewView preview = new VMPreviewView(RuntimeEnvironment.getApplication(), null, path,
                VMItemScanningType.Filling, VMItemType.Path, new Matrix());
        preview.layout(0, 0, 210, 110);
        Bitmap picture = Bitmap.createBitmap(210, 110, Bitmap.Config.ARGB_8888);
        preview.draw(new Canvas(picture));
        // The Rect starts inverted, so the painted pixels set its edges. Point union is inclusive,
        // so right is 5 + 200 - 1 = 204 and bottom is 15 + 80 - 1 = 94, the last painted column
        // and row.
        Rect drawn = new Rect(210, 110, 0, 0);
        for (int x = 0; x < 210; x++) {
            for (int y = 0; y < 110; y++) {
                if (Color.alpha(picture.getPixel(x, y)) != 0) {
                    drawn.union(x, y);
                }
            }
        }
        // 50 x 20 scaled by 4, 5 px left and right, 15 above and below
        assertEquals(new Rect(5, 15, 204, 94), drawn);
    }
}
