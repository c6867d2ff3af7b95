/*
 * Drives MainActivity's map through simulated taps, drags and pinches to check selecting, moving,
 * panning, zooming, shape drawing, item removal and undo. Moves and additions are checked through
 * the records in the activity's operation list, and the list's own pointer rules are tested
 * directly. Map units show as millimetres at 0.08 per unit, so 250 reads as 20.00mm. Scale
 * gestures are fed a fixed factor to show that small steps are gathered before the transform
 * changes.
 */
package com.rendadex.voidmicrobt;

import static com.rendadex.voidmicrobt.Phone.click;
import static com.rendadex.voidmicrobt.Phone.drag;
import static com.rendadex.voidmicrobt.Phone.field;
import static com.rendadex.voidmicrobt.Phone.launch;
import static com.rendadex.voidmicrobt.Phone.map;
import static com.rendadex.voidmicrobt.Phone.showing;
import static com.rendadex.voidmicrobt.Phone.tap;
import static com.rendadex.voidmicrobt.Phone.text;
import static com.rendadex.voidmicrobt.Phone.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.rendadex.voidmicrobt.Item.IVMItem;
import com.rendadex.voidmicrobt.Item.VMItemScanningType;
import com.rendadex.voidmicrobt.Item.VMPathItem;
import com.rendadex.voidmicrobt.Uodo.IUndo;
import com.rendadex.voidmicrobt.Uodo.UndoModel;
import com.rendadex.voidmicrobt.Uodo.VMAddUndo;
import com.rendadex.voidmicrobt.Uodo.VMCoordinateUndo;
import com.rendadex.voidmicrobt.Uodo.VMOperateList;
import com.rendadex.voidmicrobt.View.IMapView;
import com.rendadex.voidmicrobt.View.VMMapView;
import com.rendadex.voidmicrobt.View.VMOnTouchGestureListener;
import com.rendadex.voidmicrobt.View.VMOperatingMode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cn.forward.androids.ScaleGestureDetectorApi27;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MapEditingTest {

    /** Draws a rectangle through the add menu's path menu, then goes back to Select mode. */
    static VMPathItem drawRect(MainActivity activity, float left, float top, float right, float bottom) {
        // Each call reopens the add menu and the path menu, then draws with the rect tool.
        // Pressing back leaves the map in Select mode, and the item drawn last is the list's last
        // entry.
        click(activity, R.id.vm_add_item_button);
        click(activity, "mAddItemListPopupWindow", R.id.vm_add_list_path_button);
        click(activity, "mAddItemListPathMenuPopupWindow", R.id.vm_add_list_path_menu_rect_button);
        drag(map(activity), left, top, right, bottom);
        click(activity, "mAddItemListPathMenuPopupWindow", R.id.vm_add_list_path_menu_back_button);
        List<IVMItem> items = map(activity).getItemList();
        return (VMPathItem) items.get(items.size() - 1);
    }

    private static List<IUndo> records(MainActivity activity) {
        // mOperateList is a field of the activity, read through Phone.field.
        return Phone.<VMOperateList>field(activity, "mOperateList").getOperateList();
    }

    @Test
    public void aTapSelectsAnItemAndATapOnEmptyMapDeselectsIt() {
        MainActivity activity = launch();
        VMPathItem item = drawRect(activity, 250, 500, 750, 1000);

        // The tap lands on the centre of the 250..750 by 500..1000 rectangle.
        tap(map(activity), 500, 750);
        assertTrue(item.isSelected());
        assertSame(item, map(activity).getSelectedItem());
        assertTrue(showing(activity, "mItemPopupWindow"));
        // The location text shows the item's coordinate in millimetres: 250 * 0.08 = 20.00 and 500
        // * 0.08 = 40.00.
        assertEquals("X: 20.00mm", text(activity.getWindow().getDecorView(), R.id.vm_location_text_view_x));
        assertEquals("Y: 40.00mm", text(activity.getWindow().getDecorView(), R.id.vm_location_text_view_y));

        // (1500,1500) is outside the rectangle, so the tap deselects the item and closes its
        // popup.
        tap(map(activity), 1500, 1500);
        assertFalse(item.isSelected());
        assertFalse(showing(activity, "mItemPopupWindow"));
    }

    @Test
    public void draggingAnItemMovesItAndRecordsItsOldPlace() {
        MainActivity activity = launch();
        VMPathItem item = drawRect(activity, 250, 500, 750, 1000);
        tap(map(activity), 500, 750);

        // With the item selected, dragging from its centre by +300 x and -100 y moves the
        // coordinate from (250,500) to (550,400). The x value shows as 550 * 0.08 = 44.00mm.
        drag(map(activity), 500, 750, 800, 650);
        assertEquals(550, item.getCoordinate().x, 1);
        assertEquals(400, item.getCoordinate().y, 1);
        assertEquals("X: 44.00mm", text(activity.getWindow().getDecorView(), R.id.vm_location_text_view_x));
        // The drag leaves a VMCoordinateUndo as the last record, and executing it puts the old
        // coordinate back.
        IUndo last = records(activity).get(records(activity).size() - 1);
        assertTrue(last instanceof VMCoordinateUndo);
        ((VMCoordinateUndo) last).execute();
        assertEquals(new PointF(250, 500), item.getCoordinate());
    }

    @Test
    public void draggingEmptyMapPansAndAPinchZoomsAboutItsCentre() {
        MainActivity activity = launch();
        VMMapView map = map(activity);
        Matrix before = new Matrix(map.getTransform());
        float[] origin = {0, 0};
        before.mapPoints(origin);

        // A 500-unit drag on empty map should shift the screen origin by 500 times the starting x
        // scale, with y unchanged.
        drag(map, 900, 900, 1400, 900);
        float[] panned = {0, 0};
        map.getTransform().mapPoints(panned);
        assertEquals(origin[0] + 500 * scale(before), panned[0], 1);
        assertEquals(origin[1], panned[1], 1);

        Matrix beforePinch = new Matrix(map.getTransform());
        float[] centre = {900, 900};
        // The screen point of map point (900,900) is the pinch centre.
        beforePinch.mapPoints(centre);
        // Two fingers 40 px either side of the centre spread to 90 px either side.
        long down = SystemClock.uptimeMillis();
        float x = centre[0], y = centre[1];
        touch(map, MotionEvent.ACTION_DOWN, down, x - 40, y);
        // The second pointer is index 1, encoded into the action with ACTION_POINTER_INDEX_SHIFT.
        touch(map, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), down, x - 40, y, x + 40, y);
        // Five moves spread each finger 10 further each time, from 40 to 90 either side of the
        // centre.
        for (int i = 1; i <= 5; i++) {
            touch(map, MotionEvent.ACTION_MOVE, down, x - 40 - 10 * i, y, x + 40 + 10 * i, y);
        }
        touch(map, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), down, x - 90, y, x + 90, y);
        touch(map, MotionEvent.ACTION_UP, down, x - 90, y);

        // Spreading the fingers from 80 apart to 180 apart must raise the scale more than 1.2
        // times. Map point (900,900) must stay within 2 px of where it was, so the zoom happens
        // about the pinch centre.
        assertTrue(scale(map.getTransform()) > scale(beforePinch) * 1.2f);
        float[] centreAfter = {900, 900};
        map.getTransform().mapPoints(centreAfter);
        assertEquals(centre[0], centreAfter[0], 2);
        assertEquals(centre[1], centreAfter[1], 2);
    }

    static void assertBound(float left, float top, float right, float bottom, IVMItem item) {
        RectF bound = item.getBound();
        assertEquals(left, bound.left, 0.5);
        assertEquals(top, bound.top, 0.5);
        assertEquals(right, bound.right, 0.5);
        assertEquals(bottom, bound.bottom, 0.5);
    }

    /**
     * MSCALE_X equals the zoom factor as long as the transform has no rotation.
     */
    private static float scale(Matrix matrix) {
        float[] values = new float[9];
        matrix.getValues(values);
        return values[Matrix.MSCALE_X];
    }

    @Test
    public void theShapeToolsDrawEdgePathItemsWhereTheDragWent() {
        MainActivity activity = launch();
        // Dragging from bottom-right to top-left still gives a bound ordered 250..750 by
        // 500..1000.
        VMPathItem rect = drawRect(activity, 750, 1000, 250, 500);
        // A drawn shape starts as an Edge item, its addition is recorded as VMAddUndo, and the map
        // returns to Select mode.
        assertEquals(VMItemScanningType.Edge, rect.getItemScanningType());
        assertBound(250, 500, 750, 1000, rect);
        assertTrue(records(activity).get(records(activity).size() - 1) instanceof VMAddUndo);
        assertEquals(VMOperatingMode.Select, map(activity).getOperatingMode());

        click(activity, R.id.vm_add_item_button);
        click(activity, "mAddItemListPopupWindow", R.id.vm_add_list_path_button);
        click(activity, "mAddItemListPathMenuPopupWindow", R.id.vm_add_list_path_menu_circle_button);
        // Here the bound is 900..1100 on both axes: a circle of radius 100, the drag's x offset,
        // centred on the drag start (1000,1000).
        drag(map(activity), 1000, 1000, 1100, 1060);
        VMPathItem circle = (VMPathItem) map(activity).getItemList().get(1);
        assertBound(900, 900, 1100, 1100, circle);

        // The path menu is still open after the circle, so the doodle tool is picked without
        // reopening the add menu. The doodle's bound is the span of the drag.
        click(activity, "mAddItemListPathMenuPopupWindow", R.id.vm_add_list_path_menu_doodle_button);
        drag(map(activity), 100, 100, 300, 200);
        VMPathItem doodle = (VMPathItem) map(activity).getItemList().get(2);
        assertBound(100, 100, 300, 200, doodle);
        // There is one record per drawn item.
        assertEquals(3, records(activity).size());
    }

    @Test
    public void theItemMenuRemovesTheItemOrOpensItsProperties() {
        MainActivity activity = launch();
        // The helper opens the properties screen, which starts PropertyActivity for a result.
        VMPathItem item = PropertyTest.rectWithProperties(activity);
        assertEquals(PropertyActivity.class.getName(),
                shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());

        // The remove button takes the item off the map and closes its popup.
        click(activity, "mItemPopupWindow", R.id.vm_item_remove_button);
        assertFalse(map(activity).getItemList().contains(item));
        assertFalse(showing(activity, "mItemPopupWindow"));
    }

    @Test
    public void undoAndRedoRestoreAndReapplyAnAddAndAMove() {
        MainActivity activity = launch();
        VMPathItem item = drawRect(activity, 250, 500, 750, 1000);
        tap(map(activity), 500, 750);
        drag(map(activity), 500, 750, 600, 750);
        VMOperateList operations = field(activity, "mOperateList");

        // Records are undone newest first: the move goes back to 250, then the add is undone and
        // the item leaves the map. Redo reapplies them in the original order, so x returns to 350
        // after the +100 drag.
        operations.undo();
        assertEquals(250, item.getCoordinate().x, 0);
        operations.undo();
        assertFalse(map(activity).getItemList().contains(item));
        operations.redo();
        assertTrue(map(activity).getItemList().contains(item));
        operations.redo();
        assertEquals(350, item.getCoordinate().x, 1);
    }

    @Test
    public void theOperationPointerFollowsUndoRedoAndAnAppendDropsTheUndoneTail() {
        VMOperateList list = new VMOperateList();
        IMapView map = new VMMapView(RuntimeEnvironment.getApplication(), 100, 100, null);
        VMPathItem item = new VMPathItem(map, new PointF(0, 0), new android.graphics.Path());
        // Three appends leave the pointer on the last record, index 2.
        for (int i = 0; i < 3; i++) {
            list.append(new VMCoordinateUndo(map, item, new PointF(i, i)));
        }
        list.undo();
        // After two undos the pointer is 0. Three redos stop at the last record, 2, instead of
        // running past it.
        list.undo();
        assertEquals(0, (int) field(list, "mWhichOperate"));
        list.redo();
        list.redo();
        list.redo();
        assertEquals(2, (int) field(list, "mWhichOperate"));
        list.undo();
        list.undo();
        // Appending after two undos drops the two undone records, so the list keeps index 0 plus
        // the new Add at index 1.
        list.append(new VMAddUndo(map, item));
        assertEquals(2, list.getOperateList().size());
        assertEquals(UndoModel.Add, list.getOperateList().get(1).model());
        // Three undos on two records stop at -1, meaning no record is applied.
        list.undo();
        list.undo();
        list.undo();
        assertEquals(-1, (int) field(list, "mWhichOperate"));
    }

    @Test
    public void smallScaleStepsAreGatheredUntilTogetherTheyCount() {
        VMMapView map = new VMMapView(RuntimeEnvironment.getApplication(), 100, 100, null);
        // A fresh 100 x 100 map starts at scale 1, and the detector subclass returns whatever
        // factor the test sets.
        VMOnTouchGestureListener listener = new VMOnTouchGestureListener(map, null);
        float[] factor = new float[1];
        ScaleGestureDetectorApi27 detector = new ScaleGestureDetectorApi27(listener) {
            @Override
            public float getScaleFactor() {
                return factor[0];
            }
        };
        // Two steps of 1.002 gather to 1.004004, still below 1.005, so the transform stays at
        // scale 1.
        factor[0] = 1.002f;
        listener.onScale(detector);
        listener.onScale(detector);
        assertEquals(1f, scale(map.getTransform()), 0);
        // A slow pinch: the third small step takes the gathered scale past half a percent.
        listener.onScale(detector);
        // 1.002 cubed is about 1.006012, and the whole gathered product is applied at once.
        assertEquals(1.002f * 1.002f * 1.002f, scale(map.getTransform()), 1e-5);
    }
}
