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
import android.graphics.PointF;
import android.graphics.RectF;

import com.rendadex.potracelib.PotraceClass;
import com.rendadex.voidmicrobt.Auxiliary.MirrorType;
import com.rendadex.voidmicrobt.GCode.GCodeCalculate;
import com.rendadex.voidmicrobt.GCode.GCodeSendBufferPool;
import com.rendadex.voidmicrobt.Item.VMItemType;
import com.rendadex.voidmicrobt.Util.ByteUtils;
import com.rendadex.voidmicrobt.Util.Util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.zip.Inflater;

@RunWith(GraphicsRunner.class)
public class GCodeTest {

    @Test
    public void theRasterGoesInSerpentineRowsWithPowerByDarknessAndSkipsWhiteRows() {
        Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        bitmap.setPixel(1, 0, Color.BLACK);
        bitmap.setPixel(2, 0, Color.BLACK);
        bitmap.setPixel(1, 2, Color.rgb(128, 128, 128));
        bitmap.setPixel(2, 3, Color.BLACK);
        String raster = GCodeCalculate.image2GCodeIncrement(bitmap, 1, 0.08, "", 100, 1000, 0, 0, 1,
                new PointF(), new PointF(), 0, 0).toString();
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
        Path path = new Path();
        path.moveTo(0, 0);
        path.lineTo(100, 0);
        path.lineTo(50, 0);
        path.lineTo(50, 50);
        String gCode = GCodeCalculate.path2GCodeIncrement(Collections.singletonList(path), 0.08f, 100, 1000,
                Collections.singletonList(1.0), Collections.singletonList(1.0),
                Collections.singletonList(0.1), Collections.singletonList(0.2)).toString();
        assertEquals("G0X0.0000Y0.0000\nG1X8.0000S1000.0000F100.0000\nG0X8.1000Y0.0000\nG1X4.1000\nG1Y4.0000\n", gCode);
    }

    @Test
    public void gCodeWordsAreLeftOutByTheirRules() {
        assertEquals("G90\n", GCodeCalculate.toGCodeString(90, 0, 0, -1, -1, -1, false));
        assertEquals("G1X0.0000S5.0000\n", GCodeCalculate.toGCodeString(1, 0, -1, 5, -1, -1, true));
        assertEquals("G1X-1.0000Y2.5000F3.0000\n", GCodeCalculate.toGCodeString(1, -1, 2.5, -1, 3, -1, false));
        assertEquals("G00M5\n", GCodeCalculate.toGCodeString(-2, -1, -1, -1, -1, 5, true));
        assertEquals("\n", GCodeCalculate.toGCodeString(-3, 1, 1, 1, 1, 1, true));
    }

    @Test
    public void locateFramesTheBoundsInMillimetres() {
        MainActivity main = launch();
        drawRect(main, 250, 500, 750, 1000);
        drawRect(main, 1000, 125, 1250, 250);
        String frame = "G00 G17 G40 G21 G54\nG90\nG0X20.00Y10.00\nG1X100.00F20000.0\nG1Y80.00\nG1X20.00\nG1Y9.00\nG0\nG90\n";
        assertEquals("M3 G1F100 S50.0\n" + frame + "M3 G1F100 S50.0\n",
                GCodeCalculate.locationGCodeCalculate(null, map(main).getItemList(), 50, 200));
        assertTrue(GCodeCalculate.locationGCodeCalculate(map(main).getItemList().get(0), map(main).getItemList(), 50, 200)
                .contains("G0X20.00Y40.00\nG1X60.00F20000.0\nG1Y80.00\nG1X20.00\nG1Y39.00\n"));
        assertEquals("", GCodeCalculate.locationGCodeCalculate(null, new ArrayList<>(), 50, 200));
    }

    @Test
    public void printDataIsCutIntoTwoMebibytePartsThatInflateBack() throws Exception {
        StringBuilder gCode = new StringBuilder();
        while (gCode.length() < 2 * 2 * 1024 * 1024 + 10) {
            gCode.append("G1X").append(gCode.length() % 997).append('\n');
        }
        gCode.setLength(2 * 2 * 1024 * 1024 + 10);
        List<Integer> sizes = new ArrayList<>();
        List<byte[]> parts = ByteUtils.gCode2gzipList(gCode, sizes);
        assertEquals(Arrays.asList(2097152, 2097152, 10), sizes);
        StringBuilder inflated = new StringBuilder();
        for (int i = 0; i < parts.size(); i++) {
            Inflater inflater = new Inflater();
            inflater.setInput(parts.get(i));
            byte[] out = new byte[sizes.get(i)];
            assertEquals(sizes.get(i).intValue(), inflater.inflate(out));
            assertTrue(inflater.finished());
            inflated.append(new String(out, StandardCharsets.US_ASCII));
        }
        assertEquals(gCode.toString(), inflated.toString());

        byte[] empty = PotraceClass.MiniZCompress(new byte[0]);
        Inflater inflater = new Inflater();
        inflater.setInput(empty);
        assertEquals(0, inflater.inflate(new byte[1]));
        assertTrue(inflater.finished());
    }

    @Test
    public void theSendPoolComparesItsQueuedBytesWithItsThresholds() {
        GCodeSendBufferPool pool = new GCodeSendBufferPool(2000);
        pool.offerCommand(700);
        pool.offerCommand(500);
        assertFalse(pool.isThresholdOfferExceeded());
        pool.offerCommand(1);
        assertTrue(pool.isThresholdOfferExceeded());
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
        Matrix m = Util.setMirrorTransform(Arrays.asList(MirrorType.Horizontal), VMItemType.Path, null, path, new Matrix());
        float[] corner = {0, 0};
        m.mapPoints(corner);
        assertArrayEquals(new float[]{100, 0}, corner, 0.01f);
        m = Util.setMirrorTransform(Arrays.asList(MirrorType.TurnRight), VMItemType.Path, null, path, new Matrix());
        RectF turned = new RectF();
        m.mapRect(turned, bounds);
        assertEquals(new RectF(0, 0, 50, 100), turned);

        Bitmap bitmap = Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888);
        m = Util.setMirrorTransform(Arrays.asList(MirrorType.Vertical, MirrorType.TurnLeft), VMItemType.Image, bitmap, path, scale);
        RectF image = new RectF(0, 0, 60, 40);
        m.mapRect(image);
        assertEquals(new RectF(0, 0, 40, 60), image);
    }
}
