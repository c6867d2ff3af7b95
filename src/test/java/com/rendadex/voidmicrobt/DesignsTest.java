/*
 * Covers saving designs as XML files under external storage, listing them, deleting them in delete
 * mode, and loading them back into the map. Helpers drive the save window and the design list, and
 * files are also written by hand to test lenient reading. The list is rebuilt on each open. A
 * failed load must close the list and loading windows and leave the map empty.
 */
package com.rendadex.voidmicrobt;

import static com.rendadex.voidmicrobt.MapEditingTest.drawRect;
import static com.rendadex.voidmicrobt.Phone.click;
import static com.rendadex.voidmicrobt.Phone.editProperties;
import static com.rendadex.voidmicrobt.Phone.field;
import static com.rendadex.voidmicrobt.Phone.launch;
import static com.rendadex.voidmicrobt.Phone.map;
import static com.rendadex.voidmicrobt.Phone.showing;
import static com.rendadex.voidmicrobt.PropertyTest.select;
import static com.rendadex.voidmicrobt.PropertyTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Path;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.rendadex.voidmicrobt.Auxiliary.MirrorType;
import com.rendadex.voidmicrobt.Item.IVMItem;
import com.rendadex.voidmicrobt.Item.VMImageItem;
import com.rendadex.voidmicrobt.Item.VMItemScanningType;
import com.rendadex.voidmicrobt.Item.VMItemType;
import com.rendadex.voidmicrobt.Item.VMPathItem;
import com.rendadex.voidmicrobt.Item.VMTextItem;
import com.rendadex.voidmicrobt.Util.Util;
import com.rendadex.voidmicrobt.View.VMMyListAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DesignsTest {

    /**
     * Where a design named name is saved: DCIM/Doodle/XML/name.xml under external storage.
     */
    static File design(String name) {
        return new File(Environment.getExternalStorageDirectory(), "DCIM/Doodle/XML/" + name + ".xml");
    }

    /**
     * Types name into the save window and presses save; the caller checks whether the window
     * closed.
     */
    private static void save(MainActivity main, String name) {
        // The phone's shared storage, which the all-files-access check looks at.
        ShadowEnvironment.addExternalDir("shared");
        click(main, R.id.vm_save_button);
        assertTrue(showing(main, "mSaveWindow"));
        PopupWindow window = field(main, "mSaveWindow");
        ((EditText) window.getContentView().findViewById(R.id.vm_save_window_file_name_edit_view)).setText(name);
        click(main, "mSaveWindow", R.id.vm_save_window_save_button);
    }

    /**
     * Opens the design list from the add-item menu and returns its ListView.
     */
    private static ListView openList(MainActivity main) {
        click(main, R.id.vm_add_item_button);
        click(main, "mAddItemListPopupWindow", R.id.vm_add_list_xml_button);
        assertTrue(showing(main, "mXMLPopupWindow"));
        return field(main, "mXMLListView");
    }

    /**
     * Taps the first row whose file name matches, then idles; throws AssertionError when no row
     * matches.
     */
    private static void tapRow(ListView list, String name) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((VMMyListAdapter) list.getAdapter()).getFileName(i).equals(name)) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                Phone.idle();
                return;
            }
        }
        throw new AssertionError(name + " is not listed");
    }

    @Test
    public void saveWritesTheItemsAndABlankNameWritesNothing() throws Exception {
        MainActivity main = launch();
        drawRect(main, 250, 500, 750, 1000);
        // A name of only spaces keeps the save window open and writes no file.
        save(main, "   ");
        assertTrue(showing(main, "mSaveWindow"));
        assertFalse(design("   ").exists());
        click(main, "mSaveWindow", R.id.vm_save_window_cancel_button);
        assertFalse(showing(main, "mSaveWindow"));

        save(main, "frame");
        assertFalse(showing(main, "mSaveWindow"));
        String xml = new String(Files.readAllBytes(design("frame").toPath()), StandardCharsets.UTF_8);
        assertTrue(xml.contains("<Type>Path</Type>"));
        assertTrue(xml.contains("<ScanningType>Edge</ScanningType>"));
        assertTrue(xml.contains("<X>250"));

        // A save that cannot be written keeps the window.
        design("taken").mkdirs();
        save(main, "taken");
        assertTrue(showing(main, "mSaveWindow"));
    }

    @Test
    public void theListIsFreshOnEveryOpenAndDeleteModeRemovesMarkedDesigns() {
        MainActivity main = launch();
        drawRect(main, 250, 500, 750, 1000);
        save(main, "one");
        ListView list = openList(main);
        int before = list.getAdapter().getCount();
        save(main, "one-2");
        list = openList(main);
        // The second save appears only because the list is read again on each open.
        assertEquals(before + 1, list.getAdapter().getCount());

        View title = Phone.<View>field(main, "mXMLListTitleView");
        View toolBar = Phone.<View>field(main, "mXMLListToolBar");
        // A long click enters delete mode: the title is hidden, the toolbar is shown, and each row
        // shows its mark image.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        assertEquals(View.GONE, title.getVisibility());
        assertEquals(View.VISIBLE, toolBar.getVisibility());
        VMMyListAdapter adapter = (VMMyListAdapter) list.getAdapter();
        assertEquals(View.VISIBLE, adapter.getView(0, null, list).findViewById(R.id.xml_list_item_image).getVisibility());
        // one is marked once, and one-2 is marked and then unmarked by the second tap, so remove
        // deletes only one and leaves delete mode.
        tapRow(list, "one");
        tapRow(list, "one-2");
        tapRow(list, "one-2");
        click(main, "mXMLPopupWindow", R.id.vm_xml_list_remove_btn);
        assertFalse(design("one").exists());
        assertTrue(design("one-2").exists());
        assertEquals(View.VISIBLE, title.getVisibility());
        assertFalse(adapter.isDelete());

        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        // Cancel also leaves delete mode and hides the toolbar, without deleting anything.
        click(main, "mXMLPopupWindow", R.id.vm_xml_list_cancel_remove_btn);
        assertFalse(adapter.isDelete());
        assertEquals(View.GONE, toolBar.getVisibility());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aSaveThenAnOpenGivesTheSameTextPathAndImageItems() throws Exception {
        MainActivity main = launch();
        VMPathItem rect = drawRect(main, 250, 500, 750, 1000);
        // Non-default scan times and mirrors, so the round trip must carry them rather than
        // defaults.
        rect.getScanAttributes().setScanTimes(3);
        rect.setMirrorList(Arrays.asList(MirrorType.Vertical, MirrorType.TurnLeft));
        click(main, R.id.vm_add_item_button);
        click(main, "mAddItemListPopupWindow", R.id.vm_add_list_text_button);
        // A text item with content Hi, the align option at index 2 and a horizontal mirror.
        editProperties(main, screen -> {
            type(screen, R.id.vm_text_content_input_box_edit, "Hi");
            select(screen, R.id.vm_character_bar_align_bar, 2);
            screen.findViewById(R.id.vm_mirror_bar_horizontal_button).performClick();
        });
        Bitmap squares = ImagesTest.squares();
        VMImageItem image = ImagesTest.addImage(main, Uri.fromFile(ImagesTest.save(squares, "squares.png", Bitmap.CompressFormat.PNG)));
        // The image item gets the processing mode at index 2.
        editProperties(main, screen -> select(screen, R.id.vm_image_bar_mode, 2));
        save(main, "all");

        // A fresh activity loads the file, and items are compared pairwise in saved order:
        // rectangle, text, image.
        MainActivity next = launch();
        tapRow(openList(next), "all");
        assertFalse(showing(next, "mXMLPopupWindow"));
        List<IVMItem> saved = map(main).getItemList();
        List<IVMItem> loaded = map(next).getItemList();
        assertEquals(3, loaded.size());
        for (int i = 0; i < 3; i++) {
            assertEquals(saved.get(i).getType(), loaded.get(i).getType());
            assertEquals(saved.get(i).getCoordinate().x, loaded.get(i).getCoordinate().x, 0.01);
            assertEquals(saved.get(i).getCoordinate().y, loaded.get(i).getCoordinate().y, 0.01);
            assertEquals(saved.get(i).getScanTimes(), loaded.get(i).getScanTimes());
            assertEquals(saved.get(i).getItemScanningType(), loaded.get(i).getItemScanningType());
            assertEquals(saved.get(i).getScanAccuracy(), loaded.get(i).getScanAccuracy(), 1e-4);
            assertEquals(saved.get(i).getMirrorList(), loaded.get(i).getMirrorList());
        }
        assertEquals(rect.getBound().width(), loaded.get(0).getBound().width(), 1);
        assertEquals(rect.getBound().height(), loaded.get(0).getBound().height(), 1);
        VMTextItem text = (VMTextItem) loaded.get(1);
        assertEquals("Hi", text.getText());
        assertEquals("DejaVuSans.ttf", text.getFontName());
        assertEquals(saved.get(1).getBound().width(), text.getBound().width(), 1);
        VMImageItem picture = (VMImageItem) loaded.get(2);
        assertEquals(image.getFilePath(), picture.getFilePath());
        assertEquals(image.getImageProcessingType(), picture.getImageProcessingType());
        RectF outline = new RectF();
        picture.getPath().computeBounds(outline, true);
        assertEquals(120, outline.width(), 1);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void anUnknownTypeIsReadAsAnImageAndAnUnknownScanningTypeAsFilling() throws Exception {
        MainActivity main = launch();
        File picture = ImagesTest.save(ImagesTest.squares(), "squares.png", Bitmap.CompressFormat.PNG);
        // An unknown Type and ScanningType, and a MirrorList with an unknown name and a trailing
        // comma.
        String item = "<Item><Type>Hologram</Type><ImagePath>" + picture.getAbsolutePath() + "</ImagePath>"
                + "<ImageProcessingType>Threshold</ImageProcessingType><X>10.0</X><Y>20.0</Y><Width>0</Width><Height>0</Height>"
                + "<ScanTimes>2</ScanTimes><ScanBuffer>5.0</ScanBuffer><ScanError>0.1</ScanError><ScanPower>1.0</ScanPower>"
                + "<ScanSpeed>1.0</ScanSpeed><ScanAccuracy>0.025</ScanAccuracy><ScanningType>Dots</ScanningType>"
                + "<XMotorMovementError>0.0</XMotorMovementError><YMotorMovementError>0.0</YMotorMovementError>"
                + "<Left>0</Left><Top>0</Top><Right>1</Right><Bottom>1</Bottom><MirrorList>Sideways,Vertical,</MirrorList>"
                + "<Matrix>Matrix{[1.0, 0.0, 0.0][0.0, 1.0, 0.0][0.0, 0.0, 1.0]}</Matrix></Item>";
        design("odd").getParentFile().mkdirs();
        Files.write(design("odd").toPath(), ("<Root>" + item + "</Root>").getBytes(StandardCharsets.UTF_8));
        // The name is passed without extension; the reader adds the folder and .xml as design()
        // does.
        main.readXmlByDocument("odd");
        IVMItem loaded = map(main).getItemList().get(0);
        assertEquals(VMItemType.Image, loaded.getType());
        assertEquals(VMItemScanningType.Filling, loaded.getItemScanningType());
        // The unknown mirror name is dropped and the trailing comma adds nothing, leaving only
        // Vertical.
        assertEquals(Arrays.asList(MirrorType.Vertical), loaded.getMirrorList());
        assertEquals(2, loaded.getScanTimes());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void anImageWhoseFileIsGoneIsLeftOutOfTheDesign() throws Exception {
        MainActivity main = launch();
        drawRect(main, 250, 500, 750, 1000);
        save(main, "frame");
        String xml = new String(Files.readAllBytes(design("frame").toPath()), StandardCharsets.UTF_8);
        // Copies the saved path item as an image item whose file does not exist and puts it in
        // front of the original.
        String image = xml.substring(xml.indexOf("<Item>"), xml.indexOf("</Item>") + 7)
                .replace("<Type>Path</Type>", "<Type>Image</Type><ImagePath>/gone.png</ImagePath>");
        Files.write(design("frame").toPath(), xml.replace("<Item>", image + "<Item>").getBytes(StandardCharsets.UTF_8));
        MainActivity next = launch();
        tapRow(openList(next), "frame");
        // The missing image is skipped, the path item still loads, and the loading window does not
        // stay open.
        assertEquals(1, map(next).getItemList().size());
        assertEquals(VMItemType.Path, map(next).getItemList().get(0).getType());
        assertFalse(showing(next, "mLoadingWindow"));
    }

    @Test
    public void aDesignFileThatIsNotWellFormedOrNotReadableClosesTheListAndTheLoadingWindow() throws Exception {
        MainActivity main = launch();
        design("broken").getParentFile().mkdirs();
        // A truncated document that no parser can finish.
        Files.write(design("broken").toPath(), "<Root><Item>".getBytes(StandardCharsets.UTF_8));
        // Well formed, but one number is not a number and another is missing.
        Files.write(design("unreadable").toPath(), "<Root><Item><X>one</X><Y>2</Y></Item></Root>".getBytes(StandardCharsets.UTF_8));
        Files.write(design("short").toPath(), "<Root><Item><X>1</X></Item></Root>".getBytes(StandardCharsets.UTF_8));
        // Each kind of bad file must close both windows and add no item.
        for (String name : new String[]{"broken", "unreadable", "short"}) {
            tapRow(openList(main), name);
            assertFalse(showing(main, "mXMLPopupWindow"));
            assertFalse(showing(main, "mLoadingWindow"));
            assertTrue(map(main).getItemList().isEmpty());
        }
    }

    @Test
    public void pathTextSkipsMalformedSegments() {
        // The bounds 0,0 to 20,3 show that only M 0,0, L 10.5,3 and L 20,0 reach the path. The
        // negative point, the exponent, the unknown X command and Lfoo are all left out.
        Path path = Util.string2Path("M 0,0;L 10.5,3;L -4,2;X 1,1;L 7,7e2;Lfoo;L 20,0");
        RectF bounds = new RectF();
        path.computeBounds(bounds, true);
        assertEquals(new RectF(0, 0, 20, 3), bounds);
    }
}
