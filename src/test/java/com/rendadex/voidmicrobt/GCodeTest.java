/*
 * Checks the G-code that GCodeCalculate produces from bitmaps, Android paths and map items by
 * building small inputs whose output can be written out by hand, then comparing exact strings.
 * Raster output is checked for serpentine order, power taken from darkness and skipped white rows.
 * Vector output is checked for the backlash move on a reversing axis. Further tests pin the
 * word-omission rules of single G-code lines, the bounding frame used to locate items, zlib
 * splitting of print data, the send pool thresholds, mirror and turn matrices, locale-independent
 * numbers and the SVG path parser.
 */
package com.rendadex.voidmicrobt;

import static com.rendadex.voidmicrobt.MapEditingTest.drawRect;
import static com.rendadex.voidmicrobt.Phone.launch;
import static com.rendadex.voidmicrobt.Phone.map;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.PointF;
import android.graphics.RectF;

import com.rendadex.potracelib.PotraceClass;
import com.rendadex.voidmicrobt.Auxiliary.MirrorType;
import com.rendadex.voidmicrobt.Auxiliary.PathCalculation;
import com.rendadex.voidmicrobt.GCode.GCodeBuffer;
import com.rendadex.voidmicrobt.GCode.GCodeCalculate;
import com.rendadex.voidmicrobt.GCode.GCodeSendBufferPool;
import com.rendadex.voidmicrobt.Item.IVMItem;
import com.rendadex.voidmicrobt.Item.VMItemScanningType;
import com.rendadex.voidmicrobt.Item.VMItemType;
import com.rendadex.voidmicrobt.Util.ByteUtils;
import com.rendadex.voidmicrobt.Util.Util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.zip.Inflater;

@RunWith(RobolectricTestRunner.class)
public class GCodeTest {

    @Test
    public void theRasterGoesInSerpentineRowsWithPowerByDarknessAndSkipsWhiteRows() {
        Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        bitmap.setPixel(1, 0, Color.BLACK);
        bitmap.setPixel(2, 0, Color.BLACK);
        bitmap.setPixel(1, 2, Color.rgb(128, 128, 128));
        bitmap.setPixel(2, 3, Color.BLACK);
        // At 0.08 per pixel the two-pixel black run in row 0 becomes X0.1600. S is 1000 times the
        // darkness, so black gets the full 1000 and grey 128 gets 1000 * (255 - 128) / 255 =
        // 498.0392.
        String raster = GCodeCalculate.image2GCodeIncrement(bitmap, 1, 0.08, "", 100, 1000, 0, 0, 1,
                new PointF(), new PointF(), 0, 0).toString();
        // The feed word F100 is written once, on the first burning move, and is not repeated on
        // later lines. The Y0.1600 step spans two rows of 0.08 because row 1 has nothing to burn.
        assertEquals("G90\nG0X0.0000Y0.0000\nG91X0.0000Y0.0000\n"
                // row 0, left to right: the black run at full power
                + "G1X0.1600S1000.0000F100.0000\n"
                // row 1 is white and gets no pass; row 2 runs right to left after a run-up
                + "G1Y0.1600S0.0000\nG1X-0.0800S0.0000\nG1X-0.0800S498.0392\n"
                // row 3, left to right again
                + "G1Y0.0800S0.0000\nG1X0.0800S0.0000\nG1X0.0800S1000.0000\n", raster);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aPathThatTurnsBackOnAnAxisGetsItsBacklashMove() {
        // Coordinates are multiplied by 0.08, so 100 becomes 8 and 50 becomes 4. The second
        // segment turns back along X, while Y only ever moves forward.
        Path path = new Path();
        path.moveTo(0, 0);
        path.lineTo(100, 0);
        path.lineTo(50, 0);
        path.lineTo(50, 50);
        String gCode = GCodeCalculate.path2GCodeIncrement(Collections.singletonList(path), 0.08f, 100, 1000,
                Collections.singletonList(1.0), Collections.singletonList(1.0),
                Collections.singletonList(0.1), Collections.singletonList(0.2)).toString();
        // After the X turn an extra G0 moves 0.1 further, to X8.1000, and the next X target
        // carries the same 0.1 shift (4.1000 instead of 4.0000). The Y target 4.0000 has no shift
        // because Y never reversed.
        assertEquals("G0X0.0000Y0.0000\nG1X8.0000S1000.0000F100.0000\nG0X8.1000Y0.0000\nG1X4.1000\nG1Y4.0000\n", gCode);
    }

    @Test
    public void gCodeWordsAreLeftOutByTheirRules() {
        // The arguments are G number, X, Y, S, F, M and a flag. With the flag false, a zero X and
        // a zero Y are dropped, so only G90 remains.
        assertEquals("G90\n", GCodeCalculate.toGCodeString(90, 0, 0, -1, -1, -1, false));
        // With the flag true, X0.0000 is written, the -1 Y, F and M are dropped, and S5 is kept.
        assertEquals("G1X0.0000S5.0000\n", GCodeCalculate.toGCodeString(1, 0, -1, 5, -1, -1, true));
        // A -1 X is still written as a coordinate, unlike -1 in the S and M places, which marks
        // those words absent.
        assertEquals("G1X-1.0000Y2.5000F3.0000\n", GCodeCalculate.toGCodeString(1, -1, 2.5, -1, 3, -1, false));
        // G number -2 is written as G00, here followed by M5.
        assertEquals("G00M5\n", GCodeCalculate.toGCodeString(-2, -1, -1, -1, -1, 5, true));
        // G number -3 gives an empty line whatever the other words hold.
        assertEquals("\n", GCodeCalculate.toGCodeString(-3, 1, 1, 1, 1, 1, true));
    }

    @Test
    public void locateFramesTheBoundsInMillimetres() {
        MainActivity main = launch();
        // Together the two rectangles span 250,125 to 1250,1000 in map units. At 0.08 mm per unit
        // the frame runs from X20 Y10 to X100 Y80.
        drawRect(main, 250, 500, 750, 1000);
        drawRect(main, 1000, 125, 1250, 250);
        // The frame ends at Y9.00, one millimetre past its starting Y10.00. The whole frame sits
        // between two M3 lines whose S50.0 comes from the third argument.
        String frame = "G00 G17 G40 G21 G54\nG90\nG0X20.00Y10.00\nG1X100.00F20000.0\nG1Y80.00\nG1X20.00\nG1Y9.00\nG0\nG90\n";
        assertEquals("M3 G1F100 S50.0\n" + frame + "M3 G1F100 S50.0\n",
                GCodeCalculate.locationGCodeCalculate(null, map(main).getItemList(), 50, 200));
        // Passing the first item frames only its own bounds, 250..750 by 500..1000, which is
        // 20..60 by 40..80 mm. The frame again closes 1 mm past its start, at Y39.
        assertTrue(GCodeCalculate.locationGCodeCalculate(map(main).getItemList().get(0), map(main).getItemList(), 50, 200)
                .contains("G0X20.00Y40.00\nG1X60.00F20000.0\nG1Y80.00\nG1X20.00\nG1Y39.00\n"));
        // No items means no frame and no M3 lines at all.
        assertEquals("", GCodeCalculate.locationGCodeCalculate(null, new ArrayList<>(), 50, 200));
    }

    @Test
    public void printDataIsCutIntoTwoMebibytePartsThatInflateBack() throws Exception {
        StringBuilder gCode = new StringBuilder();
        // Lines are appended until the text passes 4 MiB + 10 characters, then cut to exactly that
        // length, so the last part holds 10.
        while (gCode.length() < 2 * 2 * 1024 * 1024 + 10) {
            gCode.append("G1X").append(gCode.length() % 997).append('\n');
        }
        gCode.setLength(2 * 2 * 1024 * 1024 + 10);
        List<Integer> sizes = new ArrayList<>();
        List<byte[]> parts = ByteUtils.gCode2gzipList(gCode, sizes);
        // Each part covers at most 2097152 characters, and sizes records the uncompressed length
        // of each one.
        assertEquals(Arrays.asList(2097152, 2097152, 10), sizes);
        StringBuilder inflated = new StringBuilder();
        for (int i = 0; i < parts.size(); i++) {
            // A fresh Inflater per part shows that every part is a complete zlib stream on its
            // own, not a slice of one shared stream.
            Inflater inflater = new Inflater();
            inflater.setInput(parts.get(i));
            byte[] out = new byte[sizes.get(i)];
            assertEquals(sizes.get(i).intValue(), inflater.inflate(out));
            assertTrue(inflater.finished());
            inflated.append(new String(out, StandardCharsets.US_ASCII));
        }
        assertEquals(gCode.toString(), inflated.toString());

        // Compressing zero bytes still yields a finished stream that inflates to nothing.
        byte[] empty = PotraceClass.MiniZCompress(new byte[0]);
        Inflater inflater = new Inflater();
        inflater.setInput(empty);
        assertEquals(0, inflater.inflate(new byte[1]));
        assertTrue(inflater.finished());
    }

    @Test
    public void theSendPoolComparesItsQueuedBytesWithItsThresholds() {
        // Capacity is 2000. The 700 + 500 = 1200 queued bytes stay under the offer threshold, and
        // one more byte, making 1201, crosses it.
        GCodeSendBufferPool pool = new GCodeSendBufferPool(2000);
        pool.offerCommand(700);
        pool.offerCommand(500);
        assertFalse(pool.isThresholdOfferExceeded());
        pool.offerCommand(1);
        assertTrue(pool.isThresholdOfferExceeded());
        // Polling removes one command at a time. The poll threshold is not reached after the first
        // poll but is after the second, when only the 1-byte command is still counted.
        pool.pollCommand();
        assertFalse(pool.isThresholdPollExceeded());
        pool.pollCommand();
        assertTrue(pool.isThresholdPollExceeded());
        assertEquals(1, pool.bufferSize);
    }

    @Test
    public void mirrorsAndTurnsStayOnTheBoundsOfTheBitmapOrThePath() {
        Path path = new Path();
        path.addRect(0, 0, 100, 50, Path.Direction.CW);
        Matrix scale = new Matrix();
        scale.setScale(2, 2);
        RectF bounds = new RectF(0, 0, 100, 50);
        // Mirroring a path flips it within its own bounds. The corner (0,0) of the 100 x 50
        // rectangle lands at (100,0), not at a negative x.
        Matrix m = Util.setMirrorTransform(Arrays.asList(MirrorType.Horizontal), VMItemType.Path, null, path, new Matrix());
        float[] corner = {0, 0};
        m.mapPoints(corner);
        assertArrayEquals(new float[]{100, 0}, corner, 0.01f);
        // A right turn swaps width and height but keeps the result anchored at the origin, so 100
        // x 50 becomes 0,0 to 50,100.
        m = Util.setMirrorTransform(Arrays.asList(MirrorType.TurnRight), VMItemType.Path, null, path, new Matrix());
        RectF turned = new RectF();
        m.mapRect(turned, bounds);
        assertEquals(new RectF(0, 0, 50, 100), turned);

        Bitmap bitmap = Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888);
        // For an image the bounds come from the 30 x 20 bitmap under the given 2x scale, that is
        // 60 x 40. A vertical flip plus a left turn leaves 40 x 60 at the origin.
        m = Util.setMirrorTransform(Arrays.asList(MirrorType.Vertical, MirrorType.TurnLeft), VMItemType.Image, bitmap, path, scale);
        RectF image = new RectF(0, 0, 60, 40);
        m.mapRect(image);
        assertEquals(new RectF(0, 0, 40, 60), image);
    }

    @Test
    public void aRasterRowThatStartsGreyGetsItsStartMoveAndReverseRowsTheirPaintError() {
        Bitmap bitmap = Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        // Grey 128 gives the same S498.0392 as in the first raster test. Because row 0 starts on
        // this grey pixel, a G0 first moves one pixel, 0.08, to its left.
        bitmap.setPixel(0, 0, Color.rgb(128, 128, 128));
        bitmap.setPixel(2, 1, Color.rgb(128, 128, 128));
        // This form appends GCodeBuffer lines to the given list instead of returning one string.
        List<GCodeBuffer> raster = new ArrayList<>();
        GCodeCalculate.image2GcodeBufferIncrement(raster, bitmap, 1, 0, "", 100, 1000, 0.5, 0, 1,
                new PointF(), new PointF(), 0, 0);
        StringBuilder gCode = new StringBuilder();
        // Each buffer prints as a whole line including its newline, so plain appending rebuilds
        // the full text.
        for (GCodeBuffer line : raster) {
            gCode.append(line);
        }
        assertEquals("G0X-0.0800Y0.0000\nG91X0.0000Y0.0000\nG1X0.0800S498.0392F100.0000\n"
                // the reverse row: run-up, start at the right edge, the grey run, all shifted by 0.5 px
                + "G1X0.2000Y0.0800S0.0000\nG1S0.0000\nG1X-0.0800S498.0392\n", gCode.toString());
    }

    @Test
    public void gCodeNumbersKeepTheirPointInACommaLocale() {
        // The German default format uses a decimal comma. The saved default is restored in finally
        // so later tests keep their own locale.
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY);
        try {
            // The argument order is the same as toGCodeString, so the zero Y is dropped because
            // the flag is false.
            assertEquals("G1X1.5000S2.2500\n", new GCodeBuffer(1, 1.5, 0, 2.25, -1, -1, false).toString());
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theBufferAndSplitFormsGiveThePrintedGCode() {
        MainActivity main = launch();
        IVMItem item = drawRect(main, 250, 500, 750, 1000);
        // Scaling the rectangle by 2 and filling it at 0.16 spacing gives a raster long enough to
        // compare.
        Matrix twice = new Matrix();
        twice.setScale(2, 2);
        item.postTransform(twice);
        item.setItemScanningType(VMItemScanningType.Filling);
        item.setScanAccuracy(0.16);
        item.setScanBuffer(0);
        item.setScanError(0);
        List<IVMItem> items = Collections.singletonList(item);
        StringBuilder printed = new StringBuilder();
        GCodeCalculate.itemList2GCode(printed, items, 50, 200);
        StringBuilder info = new StringBuilder();
        // The two-builder form writes into the first builder a text in which the raster part lies
        // between M8 and M107.
        GCodeCalculate.itemList2GCode(info, new StringBuilder(), items, 50, 200);
        String raster = info.substring(info.indexOf("M8\n") + 3, info.indexOf("M107"));
        assertTrue(raster.length() > 100);
        // That same raster text must appear unchanged in the single-builder output and in the
        // buffer list.
        assertTrue(printed.toString().contains(raster));
        assertTrue(buffer(items).contains(raster));

        // As an edge item the rectangle is cut as a path. The first feed word, from F to the end
        // of its line, must also appear in the buffer form.
        item.setItemScanningType(VMItemScanningType.Edge);
        printed.setLength(0);
        GCodeCalculate.itemList2GCode(printed, items, 50, 200);
        String feed = printed.substring(printed.indexOf("F"), printed.indexOf("\n", printed.indexOf("F")));
        assertTrue(buffer(items).contains(feed + "\n"));
    }

    /**
     * Joins the lines from itemList2GCodeBuffer, using the same 50 and 200 arguments as the string
     * forms, into one string.
     */
    private static String buffer(List<IVMItem> items) {
        StringBuilder gCode = new StringBuilder();
        for (GCodeBuffer line : GCodeCalculate.itemList2GCodeBuffer(items, 50, 200)) {
            gCode.append(line);
        }
        return gCode.toString();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void pathDataKeepsThePenPositionTheSmoothControlsAndEveryNumberForm() {
        // The relative l5,5 after M10,10 draws from (10,10) to (15,15), length sqrt(50) = 7.07.
        // The last case reads .5 and 1e1 as 0.5 and 10, so L1.5,10 is a 1-unit line ending at
        // (1.5,10).
        PathCalculation parser = new PathCalculation();
        // relative after a moveto: from the moveto's point
        assertArrayEquals(new float[]{7.07f, 15, 15}, measure(parser.getPathTraitFromString("M10,10 l5,5")), 0.01f);
        // S and T after a line take the current point as their first control, so T runs straight on
        Path smooth = new Path();
        // The reference path builds by hand what S after a line must mean: a cubic whose first
        // control point is the current point (10,0).
        smooth.moveTo(0, 0);
        smooth.lineTo(10, 0);
        smooth.cubicTo(10, 0, 20, 10, 30, 0);
        assertArrayEquals(measure(smooth), measure(parser.getPathTraitFromString("M0,0 L10,0 S20,10 30,0")), 0.01f);
        // T30,0 after L10,0 puts the quadratic control on (10,0), which lies on the line. The
        // curve is therefore a straight run of length 30 ending at (30,0).
        assertArrayEquals(new float[]{30, 30, 0}, measure(parser.getPathTraitFromString("M0,0 L10,0 T30,0")), 0.01f);
        // numbers that start with a point or carry an exponent
        assertArrayEquals(new float[]{1, 1.5f, 10}, measure(parser.getPathTraitFromString("M.5,1e1 L1.5,10")), 0.01f);
    }

    /** The length of all contours and the end point of the last one. */
    private static float[] measure(Path path) {
        // forceClosed is false, so open contours are measured as drawn, without a closing segment.
        PathMeasure measure = new PathMeasure(path, false);
        float[] result = new float[3];
        float[] end = new float[2];
        // A do-while is used because PathMeasure already starts on the first contour. nextContour
        // moves on and returns false after the last one.
        do {
            result[0] += measure.getLength();
            // Zero-length contours are skipped so that they cannot overwrite the end point.
            // getPosTan at the full length gives the contour's last point.
            if (measure.getLength() > 0 && measure.getPosTan(measure.getLength(), end, null)) {
                result[1] = end[0];
                result[2] = end[1];
            }
        } while (measure.nextContour());
        return result;
    }
}
