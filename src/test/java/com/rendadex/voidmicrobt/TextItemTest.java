/*
 * Adds text items through the main screen's add menu, edits them on the property screen through
 * editProperties, and checks what the item keeps. It also lays out text with Util.string2Path
 * directly to check alignment and direction. Native graphics give glyph outlines real sizes, so
 * their paths can be measured with bounds. The helpers for typing and spinner choices come from
 * PropertyTest.
 */
package com.rendadex.voidmicrobt;

import static com.rendadex.voidmicrobt.Phone.click;
import static com.rendadex.voidmicrobt.Phone.editProperties;
import static com.rendadex.voidmicrobt.Phone.field;
import static com.rendadex.voidmicrobt.Phone.launch;
import static com.rendadex.voidmicrobt.Phone.map;
import static com.rendadex.voidmicrobt.Phone.text;
import static com.rendadex.voidmicrobt.PropertyTest.records;
import static com.rendadex.voidmicrobt.PropertyTest.select;
import static com.rendadex.voidmicrobt.PropertyTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Environment;
import android.view.View;
import android.widget.Spinner;

import com.rendadex.voidmicrobt.Item.VMTextAlignment;
import com.rendadex.voidmicrobt.Item.VMTextItem;
import com.rendadex.voidmicrobt.Uodo.VMAddUndo;
import com.rendadex.voidmicrobt.Util.Util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TextItemTest {

    private static RectF bounds(Path path) {
        RectF bounds = new RectF();
        path.computeBounds(bounds, true);
        return bounds;
    }

    private static VMTextItem addText(MainActivity main) {
        click(main, R.id.vm_add_item_button);
        // The text button lives in the add popup, which is found through the activity's
        // mAddItemListPopupWindow field.
        click(main, "mAddItemListPopupWindow", R.id.vm_add_list_text_button);
        // The new item is taken as the last one in the map's list, so this relies on additions
        // being appended.
        return (VMTextItem) map(main).getItemList().get(map(main).getItemList().size() - 1);
    }

    @Test
    public void aNewTextItemTakesTheTypedTextAndCharacterSettings() throws Exception {
        // A font file placed in DCIM/TTF before launch must appear as the second entry of the font
        // spinner.
        File fonts = new File(Environment.getExternalStorageDirectory(), "DCIM/TTF");
        fonts.mkdirs();
        // Copied from the app's own assets, so the extra font is a real TrueType file.
        // REPLACE_EXISTING lets the test run again on the same storage.
        Files.copy(new File("src/main/assets/fonts/DejaVuSans.ttf").toPath(), new File(fonts, "Extra.ttf").toPath(),
                StandardCopyOption.REPLACE_EXISTING);
        MainActivity main = launch();
        VMTextItem item = addText(main);
        // The lambda runs on the property screen, and the item's values are read only after
        // editProperties returns.
        editProperties(main, screen -> {
            assertEquals(View.VISIBLE, screen.findViewById(R.id.vm_property_modification_texts_bar).getVisibility());
            assertEquals(View.VISIBLE, screen.findViewById(R.id.vm_property_modification_character_bar).getVisibility());
            assertEquals(View.VISIBLE, screen.findViewById(R.id.vm_property_modification_paint_bar).getVisibility());
            assertEquals(View.GONE, screen.findViewById(R.id.vm_property_modification_image_bar).getVisibility());
            Spinner fontSpinner = screen.findViewById(R.id.vm_character_bar_font_bar);
            assertEquals("DejaVuSans.ttf", fontSpinner.getSelectedItem());
            assertEquals("Extra.ttf", fontSpinner.getAdapter().getItem(1));

            type(screen, R.id.vm_text_content_input_box_edit, "AB");
            // The screen keeps its preview in mItemPath; two glyphs side by side are wider than
            // tall.
            RectF across = bounds(field(screen, "mItemPath"));
            assertTrue(across.width() > across.height());
            // Direction index 1 stacks the glyphs, so the path becomes taller than wide, and the
            // item later reports a true text direction.
            select(screen, R.id.vm_character_bar_direction_bar, 1);
            RectF down = bounds(field(screen, "mItemPath"));
            assertTrue(down.height() > down.width());
            // Alignment index 0 is later read back as AlignLeft, and font index 1 as Extra.ttf.
            select(screen, R.id.vm_character_bar_align_bar, 0);
            select(screen, R.id.vm_character_bar_font_bar, 1);
            // 60 is over the word-spacing limit, so the box is rewritten to 50.
            type(screen, R.id.vm_character_bar_word_space_edit, "60");
            assertEquals("50", text(screen.getWindow().getDecorView(), R.id.vm_character_bar_word_space_edit));
            type(screen, R.id.vm_character_bar_line_space_edit, "12");
        });
        assertEquals("AB", item.getText());
        assertTrue(item.getTextDirection());
        assertEquals(VMTextAlignment.AlignLeft, item.getTextAlignment());
        assertEquals("Extra.ttf", item.getFontName());
        assertEquals(50, item.getWordSpacing());
        assertEquals(12, item.getLineSpacing());
        assertTrue(bounds(item.getPath()).height() > 0);
        // The newest undo record is an add record.
        assertTrue(records(main).get(records(main).size() - 1) instanceof VMAddUndo);
    }

    @Test
    public void backWithNoTextRemovesTheItem() {
        MainActivity main = launch();
        VMTextItem item = addText(main);
        // Nothing is typed, so the item ends with no text and leaves the map.
        editProperties(main, screen -> { });
        assertFalse(map(main).getItemList().contains(item));
    }

    /** The x extent of the first line of "i" over "WWWW", laid out with that alignment. */
    private static RectF firstLine(VMTextAlignment alignment, RectF[] whole) {
        // A narrow "i" over a wide "WWWW" makes the first line's place within the whole text
        // depend visibly on the alignment.
        Path path = Util.string2Path("i\nWWWW", false, 4, 5, alignment, Typeface.DEFAULT);
        // The whole bounds go back through whole[0], for the caller to compare against.
        whole[0] = bounds(path);
        Path band = new Path();
        // A band over the top part of the text, ending 10 above its centre, so only the first line
        // falls inside it.
        band.addRect(whole[0].left - 1, whole[0].top - 1, whole[0].right + 1, whole[0].centerY() - 10, Path.Direction.CW);
        // INTERSECT replaces the band with the overlap, leaving only the outline of the "i" to
        // measure.
        band.op(path, Path.Op.INTERSECT);
        return bounds(band);
    }

    @Test
    public void linesAreAlignedAndStackedByDirection() {
        RectF[] whole = new RectF[1];
        RectF left = firstLine(VMTextAlignment.AlignLeft, whole);
        // Within 8 units, the left edge of the "i" meets the whole text's left edge; the right and
        // centre cases are checked likewise.
        assertEquals(whole[0].left, left.left, 8);
        RectF right = firstLine(VMTextAlignment.AlignRight, whole);
        assertEquals(whole[0].right, right.right, 8);
        RectF centre = firstLine(VMTextAlignment.AlignCenter, whole);
        assertEquals(whole[0].centerX(), centre.centerX(), 8);

        // The boolean picks the direction: false lays ABC across and true lays it down.
        RectF horizontal = bounds(Util.string2Path("ABC", false, 4, 5, VMTextAlignment.AlignLeft, Typeface.DEFAULT));
        RectF vertical = bounds(Util.string2Path("ABC", true, 4, 5, VMTextAlignment.AlignLeft, Typeface.DEFAULT));
        assertTrue(horizontal.width() > horizontal.height());
        assertTrue(vertical.height() > vertical.width());
    }
}
