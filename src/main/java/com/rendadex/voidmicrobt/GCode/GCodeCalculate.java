/*
 * Turns a list of layout items (bitmaps, text outlines and vector paths) into laser G-code, either
 * as GCodeBuffer command objects or as text lines built by toGCodeString. Filling items are drawn
 * into a bitmap, scaled by their scan accuracy and scanned row by row in alternating directions.
 * These raster passes use relative moves whose S value follows each pixel's gray level, and they
 * are written as each item is reached. Edge items are transformed into canvas paths and collected
 * with their power, speed and per-axis reversal offsets; after every item has been visited, they
 * become absolute G0/G1 moves in millimetres, with an extra move wherever an axis reverses. The
 * item-list methods wrap these outputs in fixed header and trailer commands, the buffer methods
 * largely mirror the string methods, and locationGCodeCalculate traces the bounding rectangle of
 * one item or of all items.
 */
package com.rendadex.voidmicrobt.GCode;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.Log;

import com.rendadex.voidmicrobt.Auxiliary.ImageProcess;
import com.rendadex.voidmicrobt.Auxiliary.MirrorType;
import com.rendadex.voidmicrobt.Auxiliary.MotorMovementDirection;
import com.rendadex.voidmicrobt.Auxiliary.VMDefaultParameters;
import com.rendadex.voidmicrobt.Auxiliary.VMPathSupport;
import com.rendadex.voidmicrobt.Auxiliary.VMPathSupportElement;
import com.rendadex.voidmicrobt.Item.IVMItem;
import com.rendadex.voidmicrobt.Item.VMImageItem;
import com.rendadex.voidmicrobt.Item.VMItemScanningType;
import com.rendadex.voidmicrobt.Item.VMItemType;
import com.rendadex.voidmicrobt.Item.VMPathItem;
import com.rendadex.voidmicrobt.Item.VMTextItem;
import com.rendadex.voidmicrobt.Util.Util;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds no fields: every method is static, and running state travels through parameters, locals or
 * one-element arrays that a helper updates for its caller.
 */
public class GCodeCalculate {
    // 0.08 converts pixels to millimetres
    public static List<GCodeBuffer> gcodeBufferIncrementImage(boolean[] isFirst, double x, double y, double s, double[] lastS, double[] lastX, double[] lastY, double paintErr){
        // Converts one raster point into commands. The first call of a scan emits a rapid move to
        // the absolute start, converted from pixels to millimetres, followed by relative mode.
        // Every later call emits a G1 whose X and Y are the change from the previous point.
        // Callers must therefore pass points in scan order and share the same isFirst, lastS,
        // lastX and lastY arrays for the whole scan.
        List<GCodeBuffer> ret = new ArrayList<>();
        // isFirst is cleared at the end of the method, so only the first point of a scan takes
        // this branch, and its s is not written.
        if(isFirst[0]){
            ret.add(new GCodeBuffer(0, x * VMDefaultParameters.CONFIG_PIX_TO_MM, y * VMDefaultParameters.CONFIG_PIX_TO_MM, -1, -1,-1, true));
            // Everything after this command is a delta, which is why lastX and lastY must be
            // seeded just below.
            ret.add(new GCodeBuffer(91, 0, 0, -1, -1,-1, true));
            // lastX and lastY stay in pixels; conversion to millimetres happens only when a delta
            // is written.
            lastX[0] = x;
            lastY[0] = y;
        }
        else {
            // paintErr is added in pixel units and then stored into lastX, so consecutive points
            // that all carry the same paintErr shift together. The step into such a row gains
            // paintErr, steps inside it gain nothing, and the step back out loses it. With lastX
            // 100, paintErr 2 and x 90, the written delta is -8 pixels and lastX becomes 92.
            x += paintErr;
            // The feed slot takes lastS[0], which the caller seeds with the feed rate, so F rides
            // on the first G1 after the start move; s is this point's power. The false flag
            // matches gCodeIncrementImage, where toGCodeString leaves out a zero X or Y delta.
            ret.add(new GCodeBuffer(1, (x - lastX[0]) * VMDefaultParameters.CONFIG_PIX_TO_MM, (y - lastY[0]) * VMDefaultParameters.CONFIG_PIX_TO_MM, s, lastS[0],-1, false));
            // Setting -1 here means later moves carry no F word, because -1 marks an omitted
            // value.
            lastS[0] = -1;
            lastX[0] = x;
            lastY[0] = y;
        }
        isFirst[0] = false;
        return ret;
    }

    /**
     * Wraps one absolute path command in a list; with the true flag, -1 in x, y, s or f marks a
     * word to leave out, which is how path2GcodeBufferIncrement drops unchanged coordinates.
     */
    public static List<GCodeBuffer> gcodeBufferIncrementPath(double g, double x, double y, double s, double f){
        List<GCodeBuffer> ret = new ArrayList<>();
        ret.add(new GCodeBuffer(g, x, y, s, f,-1, true));
        return ret;
    }

    public static void image2GcodeBufferIncrement(List<GCodeBuffer> gcodeOut, Bitmap bm, float accuracy,
                                                  double buffer, String title, double f, double s, double paintErr, double xs, double re, PointF xr, PointF yr,
                                                  double x0, double y0){
        // These one-element arrays let gcodeBufferIncrementImage update the previous point, the
        // pending feed and the first-point flag. They are created fresh on every call, so each
        // bitmap begins with its own absolute start move.
        double[] lastX = {0},lastY = {0};
        double[] lastS = {f};
        boolean[] isFirst = {true};

        // With pixelOffset at 1, every accuracy / pixelOffset below equals accuracy, so column j
        // maps to x0 + j * accuracy and row i maps to y0 + i * accuracy.
        int pixelOffset = 1;
        int cutHeight = 300;
        int fullTimes = bm.getHeight() / cutHeight;
        int extra = bm.getHeight() % cutHeight;
        List<Integer> heightList = new ArrayList<>();
        for(int i = 0; i < fullTimes; i++) heightList.add(cutHeight);
        if(extra != 0) heightList.add(extra);

        int width = bm.getWidth();
        int height = bm.getHeight();
        // Holds a single row that getPixels refills for each row, so memory use does not grow with
        // the bitmap height.
        int [] rgbPixel = new int[bm.getWidth()];
        // scan direction of the current row: left to right when true
        boolean fl = true;
        // Set to 1 after any row that had a non-white pixel, and cleared once the next such row
        // has written its lead-in. As a result, every drawn row after the first approaches its
        // first mark from buffer away, behind it in that row's direction.
        int prevBlack = 0;
        for(int i = 0; i < height; i++){
            // Copies row i into rgbPixel as packed ARGB ints; the stride and the width are both
            // the bitmap width.
            bm.getPixels(rgbPixel, 0, bm.getWidth(), 0, i, bm.getWidth(), 1);
            if(fl) {
                int count = 0;
                // (i - i) * width is zero, so each index reduces to the column in the one-row
                // buffer. Masking with 0xff keeps the lowest byte, the blue channel of the ARGB
                // int, which serves as the gray level; 255 counts as blank.
                int pixel = rgbPixel[(i - i) * width] & 0xff;
                // A row that starts with a mark needs a start point one pixel left of column 0, so
                // that the first run can be burned from there.
                if(pixel != 255){
                    if(prevBlack == 1) {
                        // The lead-in lands at x0 - accuracy - buffer and is travelled with power
                        // 0. With accuracy 0.5 and buffer 3, this is x0 + (-1 - 6) * 0.5, which is
                        // 3.5 canvas pixels left of x0.
                        gcodeOut.addAll(gcodeBufferIncrementImage(isFirst, x0 + (-pixelOffset - buffer / (accuracy / pixelOffset)) * accuracy / pixelOffset, y0 + i * accuracy / pixelOffset, 0, lastS, lastX, lastY, 0));
                        prevBlack = 0;
                    }
                    // Power-0 move to one pixel before column 0; when this is the scan's first
                    // point, it becomes the absolute start move.
                    gcodeOut.addAll(gcodeBufferIncrementImage(isFirst, x0 + -pixelOffset * accuracy / pixelOffset, y0 + i * accuracy / pixelOffset, 0, lastS, lastX, lastY, 0));
                }
                // Each change in gray level closes the run that held the value in pixel; white
                // runs get power 0, so gaps are crossed without burning.
                for(int j = 0; j < width; j++){
                    if((rgbPixel[(i - i) * width + j] & 0xff) != pixel){
                        if(prevBlack == 1){
                            // For a row that starts white, the lead-in is placed buffer before the
                            // first change instead, at x0 + (j - 1) * accuracy - buffer.
                            gcodeOut.addAll(gcodeBufferIncrementImage(isFirst, x0 + (j - pixelOffset - buffer / (accuracy / pixelOffset)) * accuracy / pixelOffset, y0 + i * accuracy / pixelOffset, 0, lastS, lastX, lastY, 0));
                            prevBlack = 0;
                        }
                        // Ends the finished run at column j - 1 with that run's power. Take the
                        // first drawn row [255,255,0,0,255] with s 100 and accuracy 1. At j 2, a
                        // power-0 point at x0 + 1 is written, which becomes the start move. At j
                        // 4, a power-100 move to x0 + 3 is written. The trailing white run writes
                        // nothing.
                        gcodeOut.addAll(gcodeBufferIncrementImage(isFirst, x0 + (j - pixelOffset) * accuracy / pixelOffset, y0 + i * accuracy / pixelOffset, (255 - pixel) / 255.0 * s, lastS, lastX, lastY, 0));
                        // Only now does pixel take the new value, so the next change is compared
                        // against the run that just began.
                        pixel = rgbPixel[(i - i) * width + j] & 0xff;
                    }
                    // count tallies white pixels so that a row with nothing to burn can be
                    // recognised after the loop.
                    if((rgbPixel[(i - i) * width + j] & 0xff) == 255){
                        count++;
                    }
                }
                // A row ending in a mark still needs its last run closed at the right edge, x0 +
                // (width - 1) * accuracy.
                if(pixel != 255)
                    gcodeOut.addAll(gcodeBufferIncrementImage(isFirst, x0 + (width - pixelOffset) * accuracy / pixelOffset, y0 + i * accuracy / pixelOffset, (255 - pixel) / 255.0 * s, lastS, lastX, lastY, 0));

                // An all-white row emits nothing and leaves both the direction and prevBlack
                // untouched. Blank rows are therefore skipped, and the next drawn row still runs
                // opposite to the last drawn one.
                if(count == width) fl = true;
                else {
                    // A drawn row flips the direction for the next row and requests a lead-in
                    // there.
                    fl = false;
                    prevBlack = 1;
                }
            }
            else {
                int count = 0;
                // In a right-to-left row, the scan starts from the last column, and every point
                // passes paintErr, which shifts this row as a whole.
                int pixel = rgbPixel[(i - i) * width + width - 1] & 0xff;
                if(pixel != 255){
                    if(prevBlack == 1) {
                        // Lead-in from the right side, at x0 + (width - 1) * accuracy + buffer,
                        // travelled with power 0.
                        gcodeOut.addAll(gcodeBufferIncrementImage(isFirst, x0 + (width - pixelOffset + buffer / (accuracy / pixelOffset)) * accuracy / pixelOffset, y0 + i * accuracy / pixelOffset, 0, lastS, lastX, lastY, paintErr));
                        prevBlack = 0;
                    }
                    // Power-0 move to the last column, from which the first leftward run is
                    // burned.
                    gcodeOut.addAll(gcodeBufferIncrementImage(isFirst, x0 + (width - pixelOffset) * accuracy / pixelOffset, y0 + i * accuracy / pixelOffset, 0, lastS, lastX, lastY, paintErr));
                }
                // Walking leftward, a change at column j closes the run that covered the columns
                // above j. Its end point is written at column j itself, while forward rows write j
                // - 1.
                for(int j = width - 1; j >= 0; j--){
                    if((rgbPixel[(i - i) * width + j] & 0xff) != pixel){
                        if(prevBlack == 1){
                            // Lead-in for a reverse row that starts white, placed at x0 + j *
                            // accuracy + buffer, to the right of the first change.
                            gcodeOut.addAll(gcodeBufferIncrementImage(isFirst, x0 + (j + buffer / (accuracy / pixelOffset)) * accuracy / pixelOffset, y0 + i * accuracy / pixelOffset, 0, lastS, lastX, lastY, paintErr));
                            prevBlack = 0;
                        }
                        // Same power rule as in forward rows, (255 - pixel) / 255 * s, for the run
                        // just finished; for a pixel of 128 and s 50, that is about 24.9.
                        gcodeOut.addAll(gcodeBufferIncrementImage(isFirst, x0 + j * accuracy / pixelOffset, y0 + i * accuracy / pixelOffset, (255 - pixel) / 255.0 * s, lastS, lastX, lastY, paintErr));
                        pixel = rgbPixel[(i - i) * width + j] & 0xff;
                    }
                    if((rgbPixel[(i - i) * width + j] & 0xff) == 255){
                        count++;
                    }
                }
                // A final dark run closes at x0, the column 0 edge.
                if(pixel != 255)
                    gcodeOut.addAll(gcodeBufferIncrementImage(isFirst, x0, y0 + i * accuracy / pixelOffset, (255 - pixel) / 255.0 * s, lastS, lastX, lastY, paintErr));
                // Mirror of the forward case: a blank row keeps the scan leftward, and a drawn row
                // switches back to left-to-right and asks for a lead-in.
                if(count == width) fl = false;
                else {
                    fl = true;
                    prevBlack = 1;
                }
            }
        }
        // The logged size includes any commands gcodeOut already held before this call.
        Log.e("gcodeOut", "gcodeOut.size = " + gcodeOut.size());
    }

    /**
     * Turns edge paths into absolute move commands in millimetres. Each path pairs by index with
     * listScanPower, listScanSpeed, listXResValue and listYResValue, so all five lists must have
     * the same length. MoveTo elements become G0 moves, LineTo elements become G1 moves, and any
     * other element kind is skipped. Direction state, accumulated offsets and the last position
     * carry over from one path to the next.
     */
    public static List<GCodeBuffer> path2GcodeBufferIncrement(List<Path> pathList, float accuracy, double speedRatio, double powerRatio, List<Double> listScanPower, List<Double> listScanSpeed, List<Double> listXResValue, List<Double> listYResValue){
        List<GCodeBuffer> ret = new ArrayList<>();
        // Absolute mode comes first, because a raster pass earlier in the job ends in relative
        // mode.
        ret.add(new GCodeBuffer(90, 0, 0, -1, -1,-1, false));
        List<VMPathSupport> pathSupportList = new ArrayList<>();
        // Each Path is wrapped so that its elements can be read by index through size and
        // elementAt.
        for (Path path: pathList) {
            pathSupportList.add(new VMPathSupport(path));
        }

        // Both axes start undetermined; the first element only records a direction for each axis
        // and adds no offset.
        MotorMovementDirection motorMovementXDirection = MotorMovementDirection.MoveStart;
        MotorMovementDirection motorMovementYDirection = MotorMovementDirection.MoveStart;

        // lastX and lastY start at 0, so the first element's direction is judged relative to the
        // origin.
        double lastX = 0, lastY = 0;
        // Running sums of reversal offsets, added to every later raw coordinate on that axis.
        double resErrorX = 0, resErrorY = 0;
        // extra move emitted when an axis reverses direction, 0 when none is pending
        double compensateX = 0, compensateY = 0;

        double lastS = 0, lastF = 0;
        for(int i = 0; i < pathSupportList.size(); i++){
            // S and F for this path are the scaled scan power and speed, or -1 when they equal the
            // value still held. lastS and lastF are reset to -1 after a path's first line, so the
            // check matters mainly for a path that drew no line, or for the first path, where a
            // power of 0 matches the start value and comes out as -1. A power of 0.8 with
            // powerRatio 100 puts an S of 80 on the path's first G1.
            lastS = listScanPower.get(i) * powerRatio == lastS ? -1 : listScanPower.get(i) * powerRatio;
            lastF = listScanSpeed.get(i) * speedRatio == lastF ? -1 : listScanSpeed.get(i) * speedRatio;

            // Per-path reversal amounts, added directly to the millimetre coordinates by the
            // direction switches below.
            double xRes = listXResValue.get(i);
            double yRes = listYResValue.get(i);

            VMPathSupport pathSupport = pathSupportList.get(i);
            for(int j = 0; j < pathSupport.size(); j++){
                VMPathSupportElement pathSupportElement = pathSupport.elementAt(j);
                // Scales canvas pixels to millimetres and adds the offset from earlier reversals,
                // so once an axis has reversed, every later point on that axis is shifted.
                double x = pathSupportElement.x * accuracy + resErrorX;
                double y = pathSupportElement.y * accuracy + resErrorY;
                // Direction tracking runs before travel moves as well as before lines, so a jump
                // between strokes can also trigger compensation.
                if(pathSupportElement.isMoveTo()){
                    switch (motorMovementXDirection) {
                        case MoveStart:
                            if (x - lastX >= 0) {
                                motorMovementXDirection = MotorMovementDirection.MoveUp;
                            } else {
                                motorMovementXDirection = MotorMovementDirection.MoveDown;
                            }
                            break;
                        case MoveUp:
                            // Changes of 0.0001 or less are ignored, so tiny back-steps do not
                            // toggle the direction. With xRes 0.2, lastX 10 moving up and a next x
                            // of 8, a compensation point of 10.2 is queued, the target becomes
                            // 8.2, and resErrorX becomes 0.2.
                            if (x - lastX < -0.0001) {
                                motorMovementXDirection = MotorMovementDirection.MoveDown;
                                resErrorX += xRes;
                                compensateX = lastX + xRes;
                                x += xRes;
                            }
                            break;
                        case MoveDown:
                            if (x - lastX > 0.0001) {
                                motorMovementXDirection = MotorMovementDirection.MoveUp;
                                // Reversing back upward removes the same amount. While xRes stays
                                // constant, the offset therefore swings between 0 and plus or
                                // minus xRes, depending on the first direction taken.
                                resErrorX -= xRes;
                                compensateX = lastX - xRes;
                                x -= xRes;
                            }

                            break;
                    }
                    // Y follows the same rules with its own direction, offset and yRes.
                    switch (motorMovementYDirection) {
                        case MoveStart:
                            if (y - lastY >= 0) {
                                motorMovementYDirection = MotorMovementDirection.MoveUp;
                            } else {
                                motorMovementYDirection = MotorMovementDirection.MoveDown;
                            }
                            break;
                        case MoveUp:
                            if (y - lastY < -0.0001) {
                                motorMovementYDirection = MotorMovementDirection.MoveDown;
                                resErrorY += yRes;
                                compensateY = lastY + yRes;
                                y += yRes;
                            }
                            break;
                        case MoveDown:
                            if (y - lastY > 0.0001) {
                                motorMovementYDirection = MotorMovementDirection.MoveUp;
                                resErrorY -= yRes;
                                compensateY = lastY - yRes;
                                y -= yRes;
                            }

                            break;
                    }

                    // If either axis reversed, a G0 to the compensation point is written first,
                    // with any axis that did not reverse held at its last position. Both values
                    // are then cleared, so the extra move happens once.
                    if (compensateX != 0 || compensateY != 0) {
                        ret.addAll(gcodeBufferIncrementPath(0, compensateX == 0 ? lastX : compensateX, compensateY == 0 ? lastY : compensateY, -1, -1));
                        compensateX = 0;
                        compensateY = 0;
                    }
                    // Travel to the start of the next stroke, including any offset just added.
                    ret.addAll(gcodeBufferIncrementPath(0, x, y, -1, -1));
                    lastX = x;
                    lastY = y;
                }
                else if(pathSupportElement.isLineTo()){
                    switch (motorMovementXDirection) {
                        case MoveStart:
                            if (x - lastX >= 0) {
                                motorMovementXDirection = MotorMovementDirection.MoveUp;
                            } else {
                                motorMovementXDirection = MotorMovementDirection.MoveDown;
                            }

                            break;
                        case MoveUp:
                            if (x - lastX < -0.0001) {
                                motorMovementXDirection = MotorMovementDirection.MoveDown;
                                resErrorX += xRes;
                                compensateX = lastX + xRes;
                                x += xRes;
                            }

                            break;
                        case MoveDown:
                            if (x - lastX > 0.0001) {
                                motorMovementXDirection = MotorMovementDirection.MoveUp;
                                resErrorX -= xRes;
                                compensateX = lastX - xRes;
                                x -= xRes;
                            }
                            break;
                    }
                    switch (motorMovementYDirection) {
                        case MoveStart:
                            if (y - lastY >= 0) {
                                motorMovementYDirection = MotorMovementDirection.MoveUp;
                            } else {
                                motorMovementYDirection = MotorMovementDirection.MoveDown;
                            }
                            break;
                        case MoveUp:
                            if (y - lastY < -0.0001) {
                                motorMovementYDirection = MotorMovementDirection.MoveDown;
                                resErrorY += yRes;
                                compensateY = lastY + yRes;
                                y += yRes;
                            }

                            break;
                        case MoveDown:
                            if (y - lastY > 0.0001) {
                                motorMovementYDirection = MotorMovementDirection.MoveUp;
                                resErrorY -= yRes;
                                compensateY = lastY - yRes;
                                y -= yRes;
                            }
                            break;
                    }
                    // The compensation move is a G0 here too, without S or F, even when it falls
                    // between two lines of one stroke.
                    if (compensateX != 0 || compensateY != 0) {
                        ret.addAll(gcodeBufferIncrementPath(0, compensateX == 0 ? lastX : compensateX, compensateY == 0 ? lastY : compensateY, -1, -1));
                        compensateX = 0;
                        compensateY = 0;
                    }
                    // An axis equal to its last value is passed as -1 and left out. S and F appear
                    // only on the path's first line, because both are cleared just below.
                    ret.addAll(gcodeBufferIncrementPath(1, x == lastX ? -1 : x, y == lastY ? -1 : y, lastS, lastF));

                    lastX = x;
                    lastY = y;
                    lastS = -1;
                    lastF = -1;
                }
            }
        }
        return ret;
    }

    /**
     * Builds the command list for a whole job: header commands, then each Filling item's raster
     * passes in list order, then one block of edge paths for all Edge items, then trailer
     * commands. power and speed are job-wide multipliers on each item's scan power and speed. An
     * item whose type or scanning type matches no case adds nothing.
     */
    public static List<GCodeBuffer> itemList2GCodeBuffer(List<IVMItem> itemList, float power, float speed) {
        List<GCodeBuffer> ret = new ArrayList<>();
        // Starts in absolute mode, followed by M4 and M8 commands that carry only an m value.
        ret.add(new GCodeBuffer(90, 0, 0, -1, -1,-1, false));
        ret.add(new GCodeBuffer(-1, -1, -1, -1, -1, 4, true));
        ret.add(new GCodeBuffer(-1, -1, -1, -1, -1, 8, true));
        // Edge items are not emitted inside the loop; their transformed paths and settings are
        // collected here in parallel lists, index for index, for one call after the loop.
        List<Path> pathList = new ArrayList<>();
        List<Double> listScanPower = new ArrayList<>();
        List<Double> listScanSpeed = new ArrayList<>();
        List<Double> listXResValue = new ArrayList<>();
        List<Double> listYResValue = new ArrayList<>();

        for (int j = 0; j < itemList.size(); j++) {
            IVMItem item = itemList.get(j);

            VMItemType itemType = item.getType();
            PointF coordinate = item.getCoordinate();
            int scanTimes = item.getScanTimes();
            double scanPower = item.getScanPower();
            double scanSpeed = item.getScanSpeed();
            VMItemScanningType scanningType = item.getItemScanningType();
            double scanAngle = item.getScanAngle();
            double scanBuffer = item.getScanBuffer();
            double scanError = item.getScanError();
            // scanAccuracy from Util.printSpacingUtil is a scale factor. The bitmap is enlarged by
            // it, and each resulting pixel then counts as 1 / scanAccuracy canvas units, so a
            // value of 2 gives twice the rows at half the spacing.
            float scanAccuracy = (float) Util.printSpacingUtil(item.getScanAccuracy());
            double xMotorMoveErr = item.getXMotorMovementError();
            double yMotorMoveErr = item.getYMotorMovementError();

            // The mirror matrix is applied to paths, while Filling images use the mirror list
            // instead.
            Matrix mirrorMatrix = item.getMirrorMatrix();
            Matrix resMatrix = item.getTransform();

            switch (itemType) {
                case Image:
                    switch (scanningType){
                        case Filling:
                        {
                            // Copies the item transform and appends the accuracy scale, so one
                            // createBitmap call both transforms and resamples the image; the false
                            // filter argument keeps pixels unsmoothed.
                            Matrix m = new Matrix(resMatrix);
                            m.postScale(scanAccuracy, scanAccuracy);
                            Bitmap bitmap = Bitmap.createBitmap(((VMImageItem)item).getBitmap(), 0, 0, ((VMImageItem)item).getBitmap().getWidth(), ((VMImageItem)item).getBitmap().getHeight(), m, false);
                            // Mirrors and turns are applied one after another in list order, each
                            // producing a new bitmap.
                            List<MirrorType> mirrorList = item.getMirrorList();
                            if (mirrorList.size() != 0) {
                                for (MirrorType elem : mirrorList) {
                                    switch (elem) {
                                        case Horizontal:
                                            bitmap = ImageProcess.Mirror_horizontal(bitmap);
                                            break;
                                        case Vertical:
                                            bitmap = ImageProcess.Mirror_vertical(bitmap);
                                            break;
                                        case TurnRight:
                                            bitmap = ImageProcess.Turn_Right(bitmap);
                                            break;
                                        case TurnLeft:
                                            bitmap = ImageProcess.Turn_Left(bitmap);
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            }

                            List<GCodeBuffer> gcodeOut = new ArrayList<>();
                            // Scans the bitmap once, with the item coordinate as origin; the feed
                            // is scanSpeed * speed * 100 and the peak power is scanPower * power.
                            // For scanSpeed 0.5 and speed 20, the feed is 1000.
                            image2GcodeBufferIncrement(gcodeOut, bitmap, 1 / scanAccuracy, scanBuffer, "", scanSpeed * speed * 100.0, scanPower * power, scanError, 0, scanTimes, new PointF(0, 0), new PointF(0, 0), coordinate.x, coordinate.y);

                            // The single scan is repeated scanTimes times, each copy preceded by
                            // absolute mode so that its own start move places it at the same
                            // point; scanTimes 0 leaves the item out.
                            for(int i = 0; i < scanTimes; i++) {
                                ret.add(new GCodeBuffer(90, 0, 0, -1, -1,-1, false));
                                ret.addAll(gcodeOut);
                            }
                            Log.e("GCodeBufferBuffer", "GCodeBufferBuffer.size = " + ret.size());
                            break;
                        }
                        case Edge:
                        {
                            // Edge images use the item's outline path, transformed by the item
                            // matrix, then the mirror matrix, then moved to the item coordinate.
                            Path path = ((VMImageItem)item).getPath();
                            Path newPath = new Path();
                            Matrix matrix = new Matrix(resMatrix);
                            matrix.postConcat(mirrorMatrix);
                            matrix.postTranslate(coordinate.x, coordinate.y);
                            path.transform(matrix, newPath);
                            // A snapshot of one pass is appended scanTimes - 1 more times, giving
                            // scanTimes passes, and still one pass when scanTimes is 0.
                            Path singlePass = new Path(newPath);
                            for (int i = 0; i < scanTimes - 1; i++) {
                                newPath.addPath(singlePass);
                            }
                            pathList.add(newPath);

                            // These are raw per-item values; the job multipliers are applied
                            // later, inside path2GcodeBufferIncrement.
                            listScanPower.add(scanPower);
                            listScanSpeed.add(scanSpeed);

                            listXResValue.add(xMotorMoveErr);
                            listYResValue.add(yMotorMoveErr);
                            break;
                        }
                    }

                    break;

                case Text:
                {
                    // Text and path items share one transform for both scanning types: the item
                    // matrix, then the mirror matrix, then translation to the coordinate.
                    Path p = ((VMTextItem) item).getPath();
                    Path newPath = new Path();
                    Matrix matrix = new Matrix(resMatrix);
                    matrix.postConcat(mirrorMatrix);
                    matrix.postTranslate(coordinate.x, coordinate.y);
                    p.transform(matrix, newPath);

                    switch (scanningType){
                        case Filling:
                        {
                            // Filling text is drawn from the already transformed outline, so only
                            // the accuracy scale is applied when resampling.
                            Bitmap bitmap = Util.path2Image(newPath);
                            Matrix m = new Matrix();
                            m.postScale(scanAccuracy, scanAccuracy);
                            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, false);
                            List<GCodeBuffer> gcodeOut = new ArrayList<>();
                            image2GcodeBufferIncrement(gcodeOut, bitmap, 1 / scanAccuracy, scanBuffer, "", scanSpeed * speed * 100.0, scanPower * power, scanError, 0, scanTimes, new PointF(0, 0), new PointF(0, 0), coordinate.x, coordinate.y);
                            for(int i = 0; i < scanTimes; i++) {
                                ret.add(new GCodeBuffer(90, 0, 0, -1, -1,-1, false));
                                ret.addAll(gcodeOut);
                            }
                            break;
                        }
                        case Edge:
                        {
                            Path singlePass = new Path(newPath);
                            for (int i = 0; i < scanTimes - 1; i++) {
                                newPath.addPath(singlePass);
                            }
                            pathList.add(newPath);

                            listScanPower.add(scanPower);
                            listScanSpeed.add(scanSpeed);

                            listXResValue.add(xMotorMoveErr);
                            listYResValue.add(yMotorMoveErr);
                            break;
                        }
                    }
                }
                break;

                case Path:
                {
                    // Path items are handled like text items, reading the outline from the
                    // VMPathItem.
                    Path p = ((VMPathItem) item).getPath();
                    Path newPath = new Path();
                    Matrix matrix = new Matrix(resMatrix);
                    matrix.postConcat(mirrorMatrix);
                    matrix.postTranslate(coordinate.x, coordinate.y);
                    p.transform(matrix, newPath);

                    switch (scanningType){
                        case Filling:
                        {
                            Bitmap bitmap = Util.path2Image(newPath);
                            Matrix m = new Matrix();
                            m.postScale(scanAccuracy, scanAccuracy);
                            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, false);
                            List<GCodeBuffer> gcodeOut = new ArrayList<>();
                            image2GcodeBufferIncrement(gcodeOut, bitmap, 1 / scanAccuracy, scanBuffer, "", scanSpeed * speed * 100.0, scanPower * power, scanError, 0, scanTimes, new PointF(0, 0), new PointF(0, 0), coordinate.x, coordinate.y);
                            for(int i = 0; i < scanTimes; i++) {
                                ret.add(new GCodeBuffer(90, 0, 0, -1, -1,-1, false));
                                ret.addAll(gcodeOut);
                            }
                            break;
                        }
                        case Edge:
                        {
                            Path singlePass = new Path(newPath);
                            for (int i = 0; i < scanTimes - 1; i++) {
                                newPath.addPath(singlePass);
                            }
                            pathList.add(newPath);

                            listScanPower.add(scanPower);
                            listScanSpeed.add(scanSpeed);

                            listXResValue.add(xMotorMoveErr);
                            listYResValue.add(yMotorMoveErr);
                            break;
                        }
                    }
                }
                break;
            }
        }

        // All edge paths are written after every raster, converted with CONFIG_PIX_TO_MM, with
        // speed ratio 100 * speed and power ratio power.
        ret.addAll(path2GcodeBufferIncrement(pathList, (float) VMDefaultParameters.CONFIG_PIX_TO_MM, 100 * speed, power, listScanPower, listScanSpeed, listXResValue, listYResValue));

        // The trailer is M107, absolute mode, M9, a G1 carrying only an S of 0, M5, G90 with no
        // coordinates, a G0 to X0 Y0, and M2.
        ret.add(new GCodeBuffer(-1, -1, -1, -1, -1, 107, true));
        ret.add(new GCodeBuffer(90, 0, 0, -1, -1,-1, false));
        ret.add(new GCodeBuffer(-1, -1, -1, -1, -1,9, true));
        ret.add(new GCodeBuffer(1, -1, -1, 0, -1, -1, true));
        ret.add(new GCodeBuffer(-1, -1, -1, -1, -1,5, true));
        ret.add(new GCodeBuffer(90, -1, -1, -1, -1, -1 ,true));
        ret.add(new GCodeBuffer(0, 0, 0, -1, -1, -1, true));
        ret.add(new GCodeBuffer(-1, -1, -1, -1, -1,2, true));
        return ret;
    }

    // -1 leaves a word out; g == -2 writes "G00", g == -3 yields an empty line
    public static String toGCodeString(double g, double x, double y, double s, double f, double m, boolean isRelative){
        // Builds one line from the G word, the M word, then X, Y, S and F, each number formatted
        // by Util.decimalPlaces4, and ends it with a newline. With isRelative false, a zero X or Y
        // is dropped; with it true, a -1 X or Y is dropped instead, so a zero coordinate is kept.
        // For example, (1, 2.5, 0, 50, -1, -1, false) gives G1, an X of 2.5, no Y, an S of 50 and
        // no F.
        String outString = "";
        if(g != -1){
            if(g == -2) outString = "G00";
            else if(g == -3){
                return "\n";
            }
            else{
                // The cast truncates, so a fractional g loses its fraction.
                outString = "G" + (int)g;
            }
        }

        // M follows G on the same line; a call with g -1, m 106 and x, y at -1 yields just M106.
        if(m != -1){
            outString += "M" + (int)m;
        }


        if(!isRelative){
            if(x != 0) {
                outString += "X" + Util.decimalPlaces4(x);
            }
            if(y != 0) {
                outString += "Y" + Util.decimalPlaces4(y);
            }
        }
        else {
            if(x != -1) {
                outString += "X" + Util.decimalPlaces4(x);
            }
            if(y != -1) {
                outString += "Y" + Util.decimalPlaces4(y);
            }
        }
        if(s != -1){
            outString += "S" + Util.decimalPlaces4(s);
        }
        if(f != -1){
            outString += "F" + Util.decimalPlaces4(f);
        }

        outString += "\n";
        return outString;
    }

    /**
     * Text twin of gcodeBufferIncrementImage: it appends lines to stringBuilder with the same
     * first-point and delta rules and the same shared arrays.
     */
    public static void gCodeIncrementImage(StringBuilder stringBuilder, boolean[] isFirst, double x, double y, double s, double[] lastS, double[] lastX, double[] lastY, double paintErr){
        if(isFirst[0]){
            Log.e("gCodeIncrementImage ", "x * VMDefaultParameters.CONFIG_PIX_TO_MM = " + x * VMDefaultParameters.CONFIG_PIX_TO_MM + ", x = " + x);
            // Start point in millimetres; with the true flag, X and Y are both written even when
            // zero.
            stringBuilder.append(toGCodeString(0, x * VMDefaultParameters.CONFIG_PIX_TO_MM, y * VMDefaultParameters.CONFIG_PIX_TO_MM, -1, -1,-1, true));
            // Because of the true flag, the zero X and Y are written after G91 as well.
            stringBuilder.append(toGCodeString(91, 0, 0, -1, -1,-1, true));
            lastX[0] = x;
            lastY[0] = y;
        }
        else {
            // paint error is given in mm, 12.5 converts it to pixels
            x += VMDefaultParameters.CONFIG_MM_TO_PIX * paintErr;
            // Here paintErr arrives in millimetres and is scaled to pixels before it joins the
            // delta. A value of 0.1 becomes 1.25 pixels, which converts back to a 0.1 mm step when
            // entering or leaving a shifted row.
            stringBuilder.append(toGCodeString(1, (x - lastX[0]) * VMDefaultParameters.CONFIG_PIX_TO_MM, (y - lastY[0]) * VMDefaultParameters.CONFIG_PIX_TO_MM, s, lastS[0],-1, false));
            lastS[0] = -1;
            lastX[0] = x;
            lastY[0] = y;
        }
        isFirst[0] = false;
    }

    /**
     * Appends one path command, with -1 marking omitted words.
     */
    public static void gCodeIncrementPath(StringBuilder stringBuilder, double g, double x, double y, double s, double f){
        stringBuilder.append(toGCodeString(g, x, y, s, f,-1, true));
    }

    /**
     * Text form of image2GcodeBufferIncrement with the same row logic. It differs in taking buffer
     * in millimetres and in repeating the finished scan re times itself, with each copy led by
     * G90.
     */
    public static StringBuilder image2GCodeIncrement(Bitmap bm, float accuracy,
                                                    double buffer, String title, double f, double s, double paintErr, double xs, double re, PointF xr, PointF yr,
                                                    double x0, double y0){
        StringBuilder stringBuilder = new StringBuilder();
        double[] lastX = {0},lastY = {0};
        double[] lastS = {f};
        boolean[] isFirst = {true};

        int pixelOffset = 1;
        // Converted once so the lead-in offsets below add pixels; a buffer of 2 mm becomes 25
        // pixels.
        buffer *= VMDefaultParameters.CONFIG_MM_TO_PIX;
        int cutHeight = 300;
        int fullTimes = bm.getHeight() / cutHeight;
        int extra = bm.getHeight() % cutHeight;
        List<Integer> heightList = new ArrayList<>();
        for(int i = 0; i < fullTimes; i++) heightList.add(cutHeight);
        if(extra != 0) heightList.add(extra);

        int width = bm.getWidth();
        int height = bm.getHeight();
        int [] rgbPixel = new int[bm.getWidth()];
        // scan direction of the current row: left to right when true
        boolean fl = true;
        int prevBlack = 0;
        // Rows follow the same lead-in, run and direction rules as image2GcodeBufferIncrement.
        for(int i = 0; i < height; i++){
            bm.getPixels(rgbPixel, 0, bm.getWidth(), 0, i, bm.getWidth(), 1);
            if (fl) {
                int count = 0;
                int pixel = rgbPixel[(i - i) * width] & 0xff;
                if (pixel != 255) {
                    if (prevBlack == 1) {
                        gCodeIncrementImage(stringBuilder, isFirst, x0 + (-pixelOffset - buffer / (accuracy / pixelOffset)) * accuracy / pixelOffset, y0 + i * accuracy / pixelOffset, 0, lastS, lastX, lastY, 0);
                        prevBlack = 0;
                    }
                    gCodeIncrementImage(stringBuilder, isFirst, x0 + -pixelOffset * accuracy / pixelOffset, y0 + i * accuracy / pixelOffset, 0, lastS, lastX, lastY, 0);
                }
                for (int j = 0; j < width; j++) {
                    if ((rgbPixel[(i - i) * width + j] & 0xff) != pixel) {
                        if (prevBlack == 1) {
                            gCodeIncrementImage(stringBuilder, isFirst, x0 + (j - pixelOffset - buffer / (accuracy / pixelOffset)) * accuracy / pixelOffset, y0 + i * accuracy / pixelOffset, 0, lastS, lastX, lastY, 0);
                            prevBlack = 0;
                        }
                        gCodeIncrementImage(stringBuilder, isFirst, x0 + (j - pixelOffset) * accuracy / pixelOffset, y0 + i * accuracy / pixelOffset, (255 - pixel) / 255.0 * s, lastS, lastX, lastY, 0);
                        pixel = rgbPixel[(i - i) * width + j] & 0xff;
                    }
                    if ((rgbPixel[(i - i) * width + j] & 0xff) == 255) {
                        count++;
                    }
                }
                if (pixel != 255)
                    gCodeIncrementImage(stringBuilder, isFirst, x0 + (width - pixelOffset) * accuracy / pixelOffset, y0 + i * accuracy / pixelOffset, (255 - pixel) / 255.0 * s, lastS, lastX, lastY, 0);
                if (count == width) fl = true;
                else {
                    fl = false;
                    prevBlack = 1;
                }
            } else {
                Log.e("image2GCodeIncrement", "paintErr = " + paintErr);
                int count = 0;
                int pixel = rgbPixel[(i - i) * width + width - 1] & 0xff;
                if (pixel != 255) {
                    if (prevBlack == 1) {
                        gCodeIncrementImage(stringBuilder, isFirst, x0 + (width - pixelOffset + buffer / (accuracy / pixelOffset)) * accuracy / pixelOffset, y0 + i * accuracy / pixelOffset, 0, lastS, lastX, lastY, paintErr);
                        prevBlack = 0;
                    }
                    // Equal to (width - pixelOffset), since pixelOffset is 1.
                    gCodeIncrementImage(stringBuilder, isFirst, x0 + (width - 1) * accuracy / pixelOffset, y0 + i * accuracy / pixelOffset, 0, lastS, lastX, lastY, paintErr);
                }
                for (int j = width - 1; j >= 0; j--) {
                    if ((rgbPixel[(i - i) * width + j] & 0xff) != pixel) {
                        if (prevBlack == 1) {
                            gCodeIncrementImage(stringBuilder, isFirst, x0 + (j + buffer / (accuracy / pixelOffset)) * accuracy / pixelOffset, y0 + i * accuracy / pixelOffset, 0, lastS, lastX, lastY, paintErr);
                            prevBlack = 0;
                        }
                        gCodeIncrementImage(stringBuilder, isFirst, x0 + j * accuracy / pixelOffset, y0 + i * accuracy / pixelOffset, (255 - pixel) / 255.0 * s, lastS, lastX, lastY, paintErr);
                        pixel = rgbPixel[(i - i) * width + j] & 0xff;
                    }
                    if ((rgbPixel[(i - i) * width + j] & 0xff) == 255) {
                        count++;
                    }
                }
                if (pixel != 255)
                    gCodeIncrementImage(stringBuilder, isFirst, x0, y0 + i * accuracy / pixelOffset, (255 - pixel) / 255.0 * s, lastS, lastX, lastY, paintErr);
                if (count == width) fl = false;
                else {
                    fl = true;
                    prevBlack = 1;
                }
            }
        }

        // The scan body is built once and copied. Because the loop runs while i is below re, a
        // fractional re rounds up (2.5 gives three copies), and re 0 returns an empty builder.
        StringBuilder result = new StringBuilder();
        for(int i = 0; i < re; i++) {
            result.append(toGCodeString(90, 0, 0, -1, -1,-1, false));
            result.append(stringBuilder);
        }
        return result;
    }

    /**
     * Text twin of path2GcodeBufferIncrement with identical compensation and S/F rules; it writes
     * no leading G90, so callers put one in front.
     */
    public static StringBuilder path2GCodeIncrement(List<Path> pathList, float accuracy, double speedRatio, double powerRatio, List<Double> listScanPower, List<Double> listScanSpeed, List<Double> listXResValue, List<Double> listYResValue){
        StringBuilder stringBuilder = new StringBuilder();
        List<VMPathSupport> pathSupportList = new ArrayList<>();
        for (Path path: pathList) {
            pathSupportList.add(new VMPathSupport(path));
        }

        MotorMovementDirection motorMovementXDirection = MotorMovementDirection.MoveStart;
        MotorMovementDirection motorMovementYDirection = MotorMovementDirection.MoveStart;

        double lastX = 0, lastY = 0;
        double resErrorX = 0, resErrorY = 0;
        // extra move emitted when an axis reverses direction, 0 when none is pending
        double compensateX = 0, compensateY = 0;

        // Position, direction and offset state persist across every path in the list, not per
        // path.
        double lastS = 0, lastF = 0;
        for(int i = 0; i < pathSupportList.size(); i++){
            VMPathSupport pathSupport = pathSupportList.get(i);
            lastS = listScanPower.get(i) * powerRatio == lastS ? -1 : listScanPower.get(i) * powerRatio;
            lastF = listScanSpeed.get(i) * speedRatio == lastF ? -1 : listScanSpeed.get(i) * speedRatio;

            double xRes = listXResValue.get(i);
            double yRes = listYResValue.get(i);

            for(int j = 0; j < pathSupport.size(); j++){
                VMPathSupportElement pathSupportElement = pathSupport.elementAt(j);
                double x = pathSupportElement.x * accuracy + resErrorX;
                double y = pathSupportElement.y * accuracy + resErrorY;
                if(pathSupportElement.isMoveTo()){
                    switch (motorMovementXDirection) {
                        case MoveStart:
                            if (x - lastX >= 0) {
                                motorMovementXDirection = MotorMovementDirection.MoveUp;
                            } else {
                                motorMovementXDirection = MotorMovementDirection.MoveDown;
                            }
                            break;
                        case MoveUp:
                            if (x - lastX < -0.0001) {
                                motorMovementXDirection = MotorMovementDirection.MoveDown;
                                resErrorX += xRes;
                                compensateX = lastX + xRes;
                                x += xRes;
                            }

                            break;
                        case MoveDown:
                            if (x - lastX > 0.0001) {
                                motorMovementXDirection = MotorMovementDirection.MoveUp;
                                resErrorX -= xRes;
                                compensateX = lastX - xRes;
                                x -= xRes;
                            }

                            break;
                    }
                    switch (motorMovementYDirection) {
                        case MoveStart:
                            if (y - lastY >= 0) {
                                motorMovementYDirection = MotorMovementDirection.MoveUp;
                            } else {
                                motorMovementYDirection = MotorMovementDirection.MoveDown;
                            }
                            break;
                        case MoveUp:
                            if (y - lastY < -0.0001) {
                                motorMovementYDirection = MotorMovementDirection.MoveDown;
                                resErrorY += yRes;
                                compensateY = lastY + yRes;
                                y += yRes;
                            }

                            break;
                        case MoveDown:
                            if (y - lastY > 0.0001) {
                                motorMovementYDirection = MotorMovementDirection.MoveUp;
                                resErrorY -= yRes;
                                compensateY = lastY - yRes;
                                y -= yRes;
                            }

                            break;
                    }

                    if (compensateX != 0 || compensateY != 0) {
                        gCodeIncrementPath(stringBuilder, 0, compensateX == 0 ? lastX : compensateX, compensateY == 0 ? lastY : compensateY, -1, -1);
                        compensateY = 0;
                        compensateX = 0;
                    }
                    gCodeIncrementPath(stringBuilder, 0, x, y, -1, -1);
                    lastX = x;
                    lastY = y;
                }
                else if(pathSupportElement.isLineTo()){
                    switch (motorMovementXDirection) {
                        case MoveStart:
                            if (x - lastX >= 0) {
                                motorMovementXDirection = MotorMovementDirection.MoveUp;
                            } else {
                                motorMovementXDirection = MotorMovementDirection.MoveDown;
                            }

                            break;
                        case MoveUp:
                            if (x - lastX < -0.0001) {
                                motorMovementXDirection = MotorMovementDirection.MoveDown;
                                resErrorX += xRes;
                                compensateX = lastX + xRes;
                                x += xRes;
                            }

                            break;
                        case MoveDown:
                            if (x - lastX > 0.0001) {
                                motorMovementXDirection = MotorMovementDirection.MoveUp;
                                resErrorX -= xRes;
                                compensateX = lastX - xRes;
                                x -= xRes;
                            }

                            break;
                    }

                    switch (motorMovementYDirection) {
                        case MoveStart:
                            if (y - lastY >= 0) {
                                motorMovementYDirection = MotorMovementDirection.MoveUp;
                            } else {
                                motorMovementYDirection = MotorMovementDirection.MoveDown;
                            }
                            break;
                        case MoveUp:
                            if (y - lastY < -0.0001) {
                                motorMovementYDirection = MotorMovementDirection.MoveDown;
                                resErrorY += yRes;
                                compensateY = lastY + yRes;
                                y += yRes;
                            }

                            break;
                        case MoveDown:
                            if (y - lastY > 0.0001) {
                                motorMovementYDirection = MotorMovementDirection.MoveUp;
                                resErrorY -= yRes;
                                compensateY = lastY - yRes;
                                y -= yRes;
                            }

                            break;
                    }

                    if (compensateX != 0 || compensateY != 0) {
                        gCodeIncrementPath(stringBuilder, 0, compensateX == 0 ? lastX : compensateX, compensateY == 0 ? lastY : compensateY, -1, -1);
                        compensateY = 0;
                        compensateX = 0;
                    }
                    gCodeIncrementPath(stringBuilder, 1, x == lastX ? -1 : x, y == lastY ? -1 : y, lastS, lastF);

                    lastS = -1;
                    lastF = -1;
                    lastX = x;
                    lastY = y;
                }
            }
        }
        return stringBuilder;
    }

    /**
     * Writes a whole job into result: header lines, raster text for each Filling item as it is
     * reached, then G90 and every Edge path, then trailer lines. Unlike itemList2GCodeBuffer, it
     * starts with an M106 line and lets image2GCodeIncrement repeat each raster. It also builds
     * edge repeats into an empty path, so scanTimes 0 yields no edge pass.
     */
    public static void itemList2GCode(StringBuilder result, List<IVMItem> itemList, float power, float percentage) {
        result.append(toGCodeString(-1, -1, -1, -1, -1,106, true));
        result.append(toGCodeString(90, 0, 0, -1, -1,-1, false));
        result.append(toGCodeString(-1, -1, -1, -1, -1,4, true));
        result.append(toGCodeString(-1, -1, -1, -1, -1,8, true));
        List<Path> pathList = new ArrayList<>();
        List<Double> listScanPower = new ArrayList<>();
        List<Double> listScanSpeed = new ArrayList<>();
        List<Double> listXResValue = new ArrayList<>();
        List<Double> listYResValue = new ArrayList<>();

        for (int j = 0; j < itemList.size(); j++) {
            IVMItem item = itemList.get(j);

            VMItemType itemType = item.getType();
            PointF coordinate = item.getCoordinate();
            int scanTimes = item.getScanTimes();
            double scanPower = item.getScanPower();
            double scanSpeed = item.getScanSpeed();
            VMItemScanningType scanningType = item.getItemScanningType();
            double scanAngle = item.getScanAngle();
            double scanBuffer = item.getScanBuffer();
            double scanError = item.getScanError();
            float scanAccuracy = (float) Util.printSpacingUtil(item.getScanAccuracy());
            double xMotorMoveErr = item.getXMotorMovementError();
            double yMotorMoveErr = item.getYMotorMovementError();

            Matrix mirrorMatrix = item.getMirrorMatrix();
            Matrix resMatrix = item.getTransform();

            switch (itemType) {
                case Image:
                    switch (scanningType){
                        case Filling:
                        {
                            Matrix m = new Matrix(resMatrix);
                            m.postScale(scanAccuracy, scanAccuracy);
                            Log.e("itemList2GCode", "((VMImageItem)item).getBitmap().width" + ((VMImageItem)item).getBitmap().getWidth() +", ((VMImageItem)item).getBitmap().height" + ((VMImageItem)item).getBitmap().getHeight());
                            Bitmap bitmap = Bitmap.createBitmap(((VMImageItem)item).getBitmap(), 0, 0, ((VMImageItem)item).getBitmap().getWidth(), ((VMImageItem)item).getBitmap().getHeight(), m, false);
                            List<MirrorType> mirrorList = item.getMirrorList();
                            if (mirrorList.size() != 0) {
                                for (MirrorType elem : mirrorList) {
                                    switch (elem) {
                                        case Horizontal:
                                            bitmap = ImageProcess.Mirror_horizontal(bitmap);
                                            break;
                                        case Vertical:
                                            bitmap = ImageProcess.Mirror_vertical(bitmap);
                                            break;
                                        case TurnRight:
                                            bitmap = ImageProcess.Turn_Right(bitmap);
                                            break;
                                        case TurnLeft:
                                            bitmap = ImageProcess.Turn_Left(bitmap);
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            }

                            // The appended raster is already repeated scanTimes times through the
                            // re argument of image2GCodeIncrement.
                            result.append(image2GCodeIncrement(bitmap, 1 / scanAccuracy, scanBuffer, "", scanSpeed * percentage * 100.0, scanPower * power, scanError, 0, scanTimes, new PointF(0, 0),  new PointF(0, 0), coordinate.x, coordinate.y));
                            break;
                        }
                        case Edge:
                        {
                            Path path = ((VMImageItem)item).getPath();
                            Path newPath = new Path();
                            Path path1 = new Path();
                            Matrix matrix = new Matrix(resMatrix);
                            matrix.postConcat(mirrorMatrix);
                            matrix.postTranslate(coordinate.x, coordinate.y);
                            path.transform(matrix, newPath);
                            // path1 starts empty and receives scanTimes copies, so a value of 3
                            // gives three passes and 0 gives none.
                            for (int i = 0; i < scanTimes; i++) {
                                path1.addPath(newPath);
                            }
                            pathList.add(path1);

                            listScanPower.add(scanPower);
                            listScanSpeed.add(scanSpeed);

                            listXResValue.add(xMotorMoveErr);
                            listYResValue.add(yMotorMoveErr);
                            break;
                        }
                    }

                    break;

                case Text:
                {
                    Path p = ((VMTextItem) item).getPath();
                    Path newPath = new Path();
                    Path path1 = new Path();
                    Matrix matrix = new Matrix(resMatrix);
                    matrix.postConcat(mirrorMatrix);
                    matrix.postTranslate(coordinate.x, coordinate.y);
                    p.transform(matrix, newPath);

                    switch (scanningType){
                        case Filling:
                        {
                            RectF rectF = new RectF();
                            // Bounds of the untransformed outline, computed only for the log line
                            // below.
                            p.computeBounds(rectF, true);

                            Log.e("itemList2GCode", "bound.width" + rectF.width() +", bound.height" +rectF.height());

                            Bitmap bitmap = Util.path2Image(newPath);
                            Log.e("itemList2GCode", "bitmap.width" + bitmap.getWidth() +", bitmap.height" +bitmap.getHeight());
                            Matrix m = new Matrix();
                            m.postScale(scanAccuracy, scanAccuracy);
                            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, false);
                            Log.e("itemList2GCode", "bitmap.width" + bitmap.getWidth() +", bitmap.height" +bitmap.getHeight());
                            result.append(image2GCodeIncrement(bitmap, 1 / scanAccuracy, scanBuffer, "", scanSpeed * percentage * 100.0, scanPower * power, scanError, 0, scanTimes, new PointF(0, 0),  new PointF(0, 0), coordinate.x, coordinate.y));
                            break;
                        }
                        case Edge:
                        {
                            for (int i = 0; i < scanTimes; i++) {
                                path1.addPath(newPath);
                            }
                            pathList.add(path1);

                            listScanPower.add(scanPower);
                            listScanSpeed.add(scanSpeed);

                            listXResValue.add(xMotorMoveErr);
                            listYResValue.add(yMotorMoveErr);
                            break;
                        }
                    }
                }
                break;

                case Path:
                {
                    Path p = ((VMPathItem) item).getPath();
                    Path newPath = new Path();
                    Path path1 = new Path();
                    Matrix matrix = new Matrix(resMatrix);
                    matrix.postConcat(mirrorMatrix);
                    matrix.postTranslate(coordinate.x, coordinate.y);
                    p.transform(matrix, newPath);

                    switch (scanningType){
                        case Filling:
                        {
                            Bitmap bitmap = Util.path2Image(newPath);
                            Matrix m = new Matrix();
                            m.postScale(scanAccuracy, scanAccuracy);
                            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, false);
                            result.append(image2GCodeIncrement(bitmap, 1 / scanAccuracy, scanBuffer, "", scanSpeed * percentage * 100.0, scanPower * power, scanError, 0, scanTimes, new PointF(0, 0),  new PointF(0, 0), coordinate.x, coordinate.y));
                            break;
                        }
                        case Edge:
                        {
                            for (int i = 0; i < scanTimes; i++) {
                                path1.addPath(newPath);
                            }
                            pathList.add(path1);

                            listScanPower.add(scanPower);
                            listScanSpeed.add(scanSpeed);

                            listXResValue.add(xMotorMoveErr);
                            listYResValue.add(yMotorMoveErr);
                            break;
                        }
                    }
                }
                break;
            }
        }

        // Switches back to absolute mode after the raster sections, which end in relative mode.
        result.append(toGCodeString(90, 0, 0, -1, -1,-1, false));
        // The speed ratio here is percentage * 100, matching the raster feed scaling above.
        result.append(path2GCodeIncrement(pathList, (float) VMDefaultParameters.CONFIG_PIX_TO_MM, percentage * 100, power, listScanPower, listScanSpeed, listXResValue, listYResValue));

        // Same trailer lines as in itemList2GCodeBuffer.
        result.append(toGCodeString(-1, -1, -1, -1, -1, 107, true));
        result.append(toGCodeString(90, 0, 0, -1, -1,-1, false));
        result.append(toGCodeString(-1, -1, -1, -1, -1,9, true));
        result.append(toGCodeString(1, -1, -1, 0, -1, -1, true));
        result.append(toGCodeString(-1, -1, -1, -1, -1,5, true));
        result.append(toGCodeString(90, -1, -1, -1, -1, -1 ,true));
        result.append(toGCodeString(0, 0, 0, -1, -1, -1, true));
        result.append(toGCodeString(-1, -1, -1, -1, -1,2, true));
    }

    /**
     * Splits a job into two complete programs. info receives the header, all Filling rasters and
     * the trailer; start receives its own header, the edge paths and the trailer. Edge items add
     * nothing to info, and Filling items add nothing to start. Edge repeats follow the snapshot
     * rule, so scanTimes 0 still gives one pass.
     */
    public static void itemList2GCode(StringBuilder info, StringBuilder start, List<IVMItem> itemList, float power, float percentage) {
        info.append(toGCodeString(-1, -1, -1, -1, -1,106, true));
        info.append(toGCodeString(90, 0, 0, -1, -1,-1, false));
        info.append(toGCodeString(-1, -1, -1, -1, -1,4, true));
        info.append(toGCodeString(-1, -1, -1, -1, -1,8, true));
        List<Path> pathList = new ArrayList<>();
        List<Double> listScanPower = new ArrayList<>();
        List<Double> listScanSpeed = new ArrayList<>();
        List<Double> listXResValue = new ArrayList<>();
        List<Double> listYResValue = new ArrayList<>();

        for (int j = 0; j < itemList.size(); j++) {
            IVMItem item = itemList.get(j);

            VMItemType itemType = item.getType();
            PointF coordinate = item.getCoordinate();
            int scanTimes = item.getScanTimes();
            double scanPower = item.getScanPower();
            double scanSpeed = item.getScanSpeed();
            VMItemScanningType scanningType = item.getItemScanningType();
            double scanAngle = item.getScanAngle();
            double scanBuffer = item.getScanBuffer();
            double scanError = item.getScanError();
            float scanAccuracy = (float) Util.printSpacingUtil(item.getScanAccuracy());
            double xMotorMoveErr = item.getXMotorMovementError();
            double yMotorMoveErr = item.getYMotorMovementError();

            Matrix mirrorMatrix = item.getMirrorMatrix();
            Matrix resMatrix = item.getTransform();

            switch (itemType) {
                case Image:
                    switch (scanningType){
                        case Filling:
                        {
                            Matrix m = new Matrix(resMatrix);
                            m.postScale(scanAccuracy, scanAccuracy);
                            Log.e("itemList2GCode", "((VMImageItem)item).getBitmap().width" + ((VMImageItem)item).getBitmap().getWidth() +", ((VMImageItem)item).getBitmap().height" + ((VMImageItem)item).getBitmap().getHeight());
                            Bitmap bitmap = Bitmap.createBitmap(((VMImageItem)item).getBitmap(), 0, 0, ((VMImageItem)item).getBitmap().getWidth(), ((VMImageItem)item).getBitmap().getHeight(), m, false);
                            List<MirrorType> mirrorList = item.getMirrorList();
                            if (mirrorList.size() != 0) {
                                for (MirrorType elem : mirrorList) {
                                    switch (elem) {
                                        case Horizontal:
                                            bitmap = ImageProcess.Mirror_horizontal(bitmap);
                                            break;
                                        case Vertical:
                                            bitmap = ImageProcess.Mirror_vertical(bitmap);
                                            break;
                                        case TurnRight:
                                            bitmap = ImageProcess.Turn_Right(bitmap);
                                            break;
                                        case TurnLeft:
                                            bitmap = ImageProcess.Turn_Left(bitmap);
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            }

                            info.append(image2GCodeIncrement(bitmap, 1 / scanAccuracy, scanBuffer, "", scanSpeed * percentage * 100.0, scanPower * power, scanError, 0, scanTimes, new PointF(0, 0),  new PointF(0, 0), coordinate.x, coordinate.y));
                            break;
                        }
                        case Edge:
                        {
                            Path path = ((VMImageItem)item).getPath();
                            Path newPath = new Path();

                            Matrix matrix = new Matrix(resMatrix);
                            matrix.postConcat(mirrorMatrix);
                            matrix.postTranslate(coordinate.x, coordinate.y);
                            path.transform(matrix, newPath);
                            Path singlePass = new Path(newPath);
                            for (int i = 0; i < scanTimes - 1; i++) {
                                newPath.addPath(singlePass);
                            }
                            pathList.add(newPath);

                            listScanPower.add(scanPower);
                            listScanSpeed.add(scanSpeed);

                            listXResValue.add(xMotorMoveErr);
                            listYResValue.add(yMotorMoveErr);
                            break;
                        }
                    }

                    break;

                case Text:
                {
                    Path p = ((VMTextItem) item).getPath();
                    Path newPath = new Path();

                    Matrix matrix = new Matrix(resMatrix);
                    matrix.postConcat(mirrorMatrix);
                    matrix.postTranslate(coordinate.x, coordinate.y);
                    p.transform(matrix, newPath);

                    switch (scanningType){
                        case Filling:
                        {
                            RectF rectF = new RectF();
                            p.computeBounds(rectF, true);

                            Log.e("itemList2GCode", "bound.width" + rectF.width() +", bound.height" +rectF.height());

                            Bitmap bitmap = Util.path2Image(newPath);
                            Log.e("itemList2GCode", "bitmap.width" + bitmap.getWidth() +", bitmap.height" +bitmap.getHeight());
                            Matrix m = new Matrix();
                            m.postScale(scanAccuracy, scanAccuracy);
                            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, false);
                            Log.e("itemList2GCode", "bitmap.width" + bitmap.getWidth() +", bitmap.height" +bitmap.getHeight());
                            info.append(image2GCodeIncrement(bitmap, 1 / scanAccuracy, scanBuffer, "", scanSpeed * percentage * 100.0, scanPower * power, scanError, 0, scanTimes, new PointF(0, 0),  new PointF(0, 0), coordinate.x, coordinate.y));
                            break;
                        }
                        case Edge:
                        {
                            Path singlePass = new Path(newPath);
                            for (int i = 0; i < scanTimes - 1; i++) {
                                newPath.addPath(singlePass);
                            }
                            pathList.add(newPath);

                            listScanPower.add(scanPower);
                            listScanSpeed.add(scanSpeed);

                            listXResValue.add(xMotorMoveErr);
                            listYResValue.add(yMotorMoveErr);
                            break;
                        }
                    }
                }
                break;

                case Path:
                {
                    Path p = ((VMPathItem) item).getPath();
                    Path newPath = new Path();

                    Matrix matrix = new Matrix(resMatrix);
                    matrix.postConcat(mirrorMatrix);
                    matrix.postTranslate(coordinate.x, coordinate.y);
                    p.transform(matrix, newPath);

                    switch (scanningType){
                        case Filling:
                        {
                            Bitmap bitmap = Util.path2Image(newPath);
                            Matrix m = new Matrix();
                            m.postScale(scanAccuracy, scanAccuracy);
                            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, false);
                            info.append(image2GCodeIncrement(bitmap, 1 / scanAccuracy, scanBuffer, "", scanSpeed * percentage * 100.0, scanPower * power, scanError, 0, scanTimes, new PointF(0, 0),  new PointF(0, 0), coordinate.x, coordinate.y));
                            break;
                        }
                        case Edge:
                        {
                            Path singlePass = new Path(newPath);
                            for (int i = 0; i < scanTimes - 1; i++) {
                                newPath.addPath(singlePass);
                            }
                            pathList.add(newPath);

                            listScanPower.add(scanPower);
                            listScanSpeed.add(scanSpeed);

                            listXResValue.add(xMotorMoveErr);
                            listYResValue.add(yMotorMoveErr);
                            break;
                        }
                    }
                }
                break;
            }
        }

        // info is closed here and contains no edge paths.
        info.append(toGCodeString(-1, -1, -1, -1, -1, 107, true));
        info.append(toGCodeString(90, 0, 0, -1, -1,-1, false));
        info.append(toGCodeString(-1, -1, -1, -1, -1,9, true));
        info.append(toGCodeString(1, -1, -1, 0, -1, -1, true));
        info.append(toGCodeString(-1, -1, -1, -1, -1,5, true));
        info.append(toGCodeString(90, -1, -1, -1, -1, -1 ,true));
        info.append(toGCodeString(0, 0, 0, -1, -1, -1, true));
        info.append(toGCodeString(-1, -1, -1, -1, -1,2, true));

        // start repeats the header so that it can run on its own; its G90 line also serves
        // path2GCodeIncrement, which writes none.
        start.append(toGCodeString(-1, -1, -1, -1, -1,106, true));
        start.append(toGCodeString(90, 0, 0, -1, -1,-1, false));
        start.append(toGCodeString(-1, -1, -1, -1, -1,4, true));
        start.append(toGCodeString(-1, -1, -1, -1, -1,8, true));
        start.append(path2GCodeIncrement(pathList, (float) VMDefaultParameters.CONFIG_PIX_TO_MM, 100 * percentage, power, listScanPower, listScanSpeed, listXResValue, listYResValue));

        start.append(toGCodeString(-1, -1, -1, -1, -1, 107, true));
        start.append(toGCodeString(90, 0, 0, -1, -1,-1, false));
        start.append(toGCodeString(-1, -1, -1, -1, -1,9, true));
        start.append(toGCodeString(1, -1, -1, 0, -1, -1, true));
        start.append(toGCodeString(-1, -1, -1, -1, -1,5, true));
        start.append(toGCodeString(90, -1, -1, -1, -1, -1 ,true));
        start.append(toGCodeString(0, 0, 0, -1, -1, -1, true));
        start.append(toGCodeString(-1, -1, -1, -1, -1,2, true));
    }

    /**
     * Returns a short program that traces a rectangle around the selected item's bounds, or around
     * the union of all item bounds when nothing is selected. It returns an empty string when no
     * item is selected and the list is empty; itemList is read only for the union.
     */
    public static String locationGCodeCalculate(IVMItem selectedItem, List<IVMItem> itemList, float power, float percentage) {
        float top, left, bottom, right;
        if(selectedItem != null) {
            RectF itemRect = selectedItem.getBound();
            Log.e("locationGCodeCalculate", "selectedItem != null   item rect = " + itemRect.toString());
            top = itemRect.top;
            left = itemRect.left;
            // RectF height is bottom - top, so bottom here equals itemRect.bottom, and right
            // likewise equals itemRect.right.
            bottom = top + itemRect.height();
            right = left + itemRect.width();
        }
        else {
            if(itemList.size() <= 0) return "";
            // These starting values bound the union: a list whose left or top edges all lie beyond
            // 100000, or whose bottom or right edges all lie below -1, leaves the starting values
            // in place.
            top = 100000;
            left = 100000;
            bottom = -1;
            right = -1;
            int i = 0;
            for (IVMItem item : itemList) {
                RectF itemRect = item.getBound();
                Log.e("locationGCodeCalculate", "selectedItem == null   item" + (i++) +", rect = " + itemRect.toString());
                top = Math.min(top, itemRect.top);
                left = Math.min(left, itemRect.left);
                bottom = Math.max(bottom, itemRect.bottom);
                right = Math.max(right, itemRect.right);
            }
        }
        // Bounds are in canvas pixels up to here and in millimetres after this, so a left of 100
        // becomes 8.
        left *= VMDefaultParameters.CONFIG_PIX_TO_MM;
        top *= VMDefaultParameters.CONFIG_PIX_TO_MM;
        bottom *= VMDefaultParameters.CONFIG_PIX_TO_MM;
        right *= VMDefaultParameters.CONFIG_PIX_TO_MM;
        // power and percentage are written as Java's default float text, so a power of 20 appears
        // as 20.0.
        String gcodeString = "M3 G1F100 S" + power + "\n";
        // Moves to the top-left corner, then draws right, down, left and back up to top - 1, one
        // millimetre past the starting corner; the feed of percentage * 100 is set on the first G1
        // only. For left 8, top 4, right 24 and bottom 12, the points visited are (8,4), (24,4),
        // (24,12), (8,12) and (8,3), each formatted by Util.decimalPlaces2.
        gcodeString += "G00 G17 G40 G21 G54\n" + //g00快速运动，不论G0代码后面的速率为多少，机械实际运行的速度都是机床所给的最大速度，除了位移动较小，不能达到最大速度外
                "G90\n" +
                "G0X" + Util.decimalPlaces2(left) + "Y" + Util.decimalPlaces2(top) + "\n" +
                "G1X" + Util.decimalPlaces2(right) + "F" +  percentage * 100.0F + "\n" +
                "G1Y" + Util.decimalPlaces2(bottom) + "\n" +
                "G1X" + Util.decimalPlaces2(left) + "\n" +
                "G1Y" + Util.decimalPlaces2(top - 1) + "\n" +
                "G0\n" +
                "G90\n" +
                "M3 G1F100 S" + power + "\n";
        return gcodeString;
    }
}
