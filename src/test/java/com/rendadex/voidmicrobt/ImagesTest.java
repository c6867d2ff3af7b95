/*
 * Tests the image features against generated bitmaps of two black squares. Covered are adding an
 * image through the add menu and the gallery result, switching image modes from the property
 * screen, the per-pixel rules of the threshold, negative, grey and halftone conversions, and
 * tracing ink regions into closed contours. squares, save and addImage are shared helpers.
 * addImage drives the whole pick, from the chooser intent through the loading window to the
 * selected item, and the other tests build on it.
 */
package com.rendadex.voidmicrobt;

import static com.rendadex.voidmicrobt.Phone.click;
import static com.rendadex.voidmicrobt.Phone.editProperties;
import static com.rendadex.voidmicrobt.Phone.field;
import static com.rendadex.voidmicrobt.Phone.launch;
import static com.rendadex.voidmicrobt.Phone.map;
import static com.rendadex.voidmicrobt.Phone.showing;
import static com.rendadex.voidmicrobt.Phone.text;
import static com.rendadex.voidmicrobt.Phone.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Path;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.Spinner;

import com.rendadex.voidmicrobt.Auxiliary.ImageProcess;
import com.rendadex.voidmicrobt.Auxiliary.VMItemPropertyTransfer;
import com.rendadex.voidmicrobt.Item.VMImageItem;
import com.rendadex.voidmicrobt.Item.VMImageProcessingType;

import cn.forward.androids.utils.ImageUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImagesTest {

    /** White, 200 x 100, with black squares at (20,20)-(60,60) and (100,40)-(140,80). */
    static Bitmap squares() {
        Bitmap bitmap = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        for (int x = 0; x < 40; x++) {
            for (int y = 0; y < 40; y++) {
                bitmap.setPixel(20 + x, 20 + y, Color.BLACK);
                bitmap.setPixel(100 + x, 40 + y, Color.BLACK);
            }
        }
        return bitmap;
    }

    static File save(Bitmap bitmap, String name, Bitmap.CompressFormat format) throws Exception {
        // Files go under Robolectric's external storage directory, where a file Uri or a
        // MediaStore entry can point at them. Quality 100 matters only for JPEG, since PNG is
        // lossless.
        File file = new File(Environment.getExternalStorageDirectory(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(format, 100, out);
        }
        return file;
    }

    /** Picks an image through the add menu; the gallery answers with the Uri. */
    static VMImageItem addImage(MainActivity main, Uri picked) {
        click(main, R.id.vm_add_item_button);
        click(main, "mAddItemListPopupWindow", R.id.vm_add_list_image_button);
        // The add button starts a chooser for a result. Its wrapped intent is the gallery request
        // checked below, and the permission request is answered before the result arrives.
        Intent chooser = shadowOf(main).getNextStartedActivityForResult().intent;
        Phone.answerPermissions(main, false);
        Intent gallery = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
        assertEquals("image/*", gallery.getType());
        // Delivering RESULT_OK with the Uri as data starts loading. The loading popup must be up,
        // with its title and animation, before it closes.
        shadowOf(main).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
        assertTrue(showing(main, "mLoadingWindow"));
        View loading = Phone.<PopupWindow>field(main, "mLoadingWindow").getContentView();
        assertEquals("Loading image…", text(loading, R.id.vm_loading_window_title));
        assertTrue(((ImageView) loading.findViewById(R.id.vm_loading_window_loading_gif)).getDrawable() != null);
        // Loading finishes asynchronously. The new item is read only once the popup is gone, as
        // the map's selected item.
        waitFor(() -> !showing(main, "mLoadingWindow"));
        return (VMImageItem) map(main).getSelectedItem();
    }

    static void assertBounds(float left, float top, float right, float bottom, RectF bounds) {
        // Each edge may differ from the expected value by up to 0.5.
        assertEquals(left, bounds.left, 0.5);
        assertEquals(top, bounds.top, 0.5);
        assertEquals(right, bounds.right, 0.5);
        assertEquals(bottom, bounds.bottom, 0.5);
    }

    @Test
    public void aPickedImageIsTracedCentredAndOpenedInThresholdMode() throws Exception {
        MainActivity main = launch();
        File png = save(squares(), "squares.png", Bitmap.CompressFormat.PNG);
        VMImageItem item = addImage(main, Uri.fromFile(png));

        assertTrue(item.isSelected());
        assertEquals(837.5f, item.getCoordinate().x, 0);
        assertEquals(887.5f, item.getCoordinate().y, 0);
        RectF outline = new RectF();
        // The traced path is in bitmap pixels. Its bounds are the union of the two black squares,
        // 20..140 by 20..80, not the full 200 x 100 image.
        item.getPath().computeBounds(outline, true);
        assertBounds(20, 20, 140, 80, outline);
        // The chosen mode is kept on the application object, and a new image starts in Threshold
        // mode.
        assertEquals(VMImageProcessingType.Threshold, ((VMItemPropertyTransfer) main.getApplication()).getImageProcessingType());
        // Opening and closing the properties without any change must keep the item on the map.
        editProperties(main, property -> { });
        assertTrue(map(main).getItemList().contains(item));

        // A MediaStore content Uri of a JPEG.
        File jpeg = save(squares(), "squares.jpeg", Bitmap.CompressFormat.JPEG);
        // Inserting the JPEG through MediaStore gives a content Uri instead of a file Uri.
        Uri content = ImageUtils.addImage(main.getContentResolver(), jpeg.getAbsolutePath());
        assertEquals("content", content.getScheme());
        VMImageItem second = addImage(main, content);
        // Even from a content Uri the item ends up with a file path that exists on disk, and both
        // items stay on the map.
        assertTrue(new File(second.getFilePath()).exists());
        assertEquals(2, map(main).getItemList().size());
    }

    @Test
    public void aPickWithoutDataChangesNothing() {
        MainActivity main = launch();
        click(main, R.id.vm_add_item_button);
        click(main, "mAddItemListPopupWindow", R.id.vm_add_list_image_button);
        Intent chooser = shadowOf(main).getNextStartedActivityForResult().intent;
        Phone.answerPermissions(main, false);
        // A cancelled pick with null data starts no loading and adds no item.
        shadowOf(main).receiveResult(chooser, Activity.RESULT_CANCELED, null);
        assertFalse(showing(main, "mLoadingWindow"));
        assertTrue(map(main).getItemList().isEmpty());
    }

    @Test
    public void theImageModeSpinnerReplacesTheBitmap() throws Exception {
        MainActivity main = launch();
        VMImageItem item = addImage(main, Uri.fromFile(save(squares(), "squares.png", Bitmap.CompressFormat.PNG)));
        editProperties(main, property -> {
            Spinner modes = property.findViewById(R.id.vm_image_bar_mode);
            // Position 3 of the mode spinner selects Negative. Calling the listener directly makes
            // that choice as a tap would.
            modes.getOnItemSelectedListener().onItemSelected(modes, null, 3, 3);
        });
        assertEquals(VMImageProcessingType.Negative, item.getImageProcessingType());
        // The bitmap itself is replaced, not only the mode: (30,30) inside the first square turns
        // white and (5,5) in the background turns black.
        assertEquals(Color.WHITE, item.getBitmap().getPixel(30, 30));
        assertEquals(Color.BLACK, item.getBitmap().getPixel(5, 5));
    }

    @Test
    public void theModesFollowTheirPixelRules() {
        Bitmap grey = Bitmap.createBitmap(6, 3, Bitmap.Config.ARGB_8888);
        // Each column gets one grey level. With threshold 125 the levels 0, 125 and 64 go black
        // and 126, 255 and 128 go white, so a level equal to the threshold counts as dark.
        int[] levels = {0, 125, 126, 255, 128, 64};
        for (int x = 0; x < 6; x++) {
            for (int y = 0; y < 3; y++) {
                grey.setPixel(x, y, Color.rgb(levels[x], levels[x], levels[x]));
            }
        }
        Bitmap bw = ImageProcess.convertbw(grey, 125);
        Bitmap negative = ImageProcess.convertNegative(grey);
        for (int x = 0; x < 6; x++) {
            int expected = levels[x] > 125 ? Color.WHITE : Color.BLACK;
            assertEquals(expected, bw.getPixel(x, 1));
            // The negative is expected to be the exact opposite of that black-and-white result, so
            // grey 128 becomes black rather than 127 grey.
            assertEquals(expected == Color.WHITE ? Color.BLACK : Color.WHITE, negative.getPixel(x, 1));
        }
        Bitmap colour = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        colour.setPixel(0, 0, Color.rgb(200, 100, 50));
        // RGB 200, 100, 50 must give one equal value in all three channels, lying strictly between
        // the darkest and brightest input channels.
        int g = ImageProcess.convertGray(colour).getPixel(0, 0);
        assertEquals(Color.red(g), Color.green(g));
        assertEquals(Color.red(g), Color.blue(g));
        assertTrue(Color.red(g) > 50 && Color.red(g) < 200);

        // Each pixel of a third-size copy becomes a 3x3 cell: black stays black, white stays white.
        Bitmap halftone = ImageProcess.Halftone(Bitmap.createBitmap(squares(), 0, 0, 60, 60));
        // The output keeps the 60-pixel width. (40,40) lies inside the square covering 20..59, and
        // (5,5) lies outside it.
        assertEquals(60, halftone.getWidth());
        assertEquals(Color.BLACK, halftone.getPixel(40, 40));
        assertEquals(Color.WHITE, halftone.getPixel(5, 5));
    }

    @Test
    public void tracingGivesOneClosedContourPerInkRegionAtItsPlace() {
        // bitmap2Path traces the two squares in bitmap coordinates, so its bounds match the black
        // pixels.
        Path path = ImageProcess.bitmap2Path(squares());
        RectF bounds = new RectF();
        path.computeBounds(bounds, true);
        assertBounds(20, 20, 140, 80, bounds);

        // The grey map is 50 x 20, stored row-major as y * 50 + x. Value 255 marks the pixels
        // traced as regions, here x 5..14 and 30..39 on rows 5..14.
        int[] grey = new int[50 * 20];
        for (int y = 5; y < 15; y++) {
            for (int x = 5; x < 15; x++) {
                grey[y * 50 + x] = 255;
                grey[y * 50 + x + 25] = 255;
            }
        }
        // The result has one first line followed by one line per contour, so two regions give
        // three lines.
        String[] lines = com.rendadex.potracelib.PotraceClass.garyMapToPath(50, 20, grey).split("\n");
        assertEquals(3, lines.length);
        for (int i = 1; i < 3; i++) {
            assertTrue(lines[i].startsWith("M "));
            assertTrue(lines[i].endsWith(" Z"));
        }
        // Each square's left edge, 5 or 30, must appear in one of the two contours, in either
        // order.
        assertTrue(lines[1].contains("5.000000,") || lines[2].contains("5.000000,"));
        assertTrue(lines[1].contains("30.000000,") || lines[2].contains("30.000000,"));
    }
}
