/*
 * Static Bitmap transforms with no shared state, so they can be called in any order. convertGray,
 * convertbw and convertNegative share one OpenCV route: Bitmap to an RGBA Mat, drop alpha, convert
 * to one gray channel, optionally threshold or invert, then write the Mat back into the Bitmap.
 * Halftone resamples with android.graphics.Matrix and then paints 3x3 patterns pixel by pixel.
 * bitmap2Path binarises a padded copy, inverts it into an int array for PotraceClass, and parses
 * the returned string through PathCalculation into a Path. The mirror and turn methods are single
 * Matrix-based createBitmap calls.
 */
package com.rendadex.voidmicrobt.Auxiliary;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.Log;

import com.rendadex.potracelib.PotraceClass;

import org.opencv.android.Utils;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;
import org.opencv.imgproc.Imgproc;

public class ImageProcess {

    /**
     * Utils.matToBitmap expands the single gray channel back into bm's colour channels, so each
     * output pixel has equal R, G and B.
     */
    public static Bitmap convertGray(Bitmap bmpOriginal) {

        Bitmap bm = Bitmap.createBitmap(bmpOriginal, 0, 0, bmpOriginal.getWidth(), bmpOriginal.getHeight());

        Mat imageMat = new Mat();
        Mat imageMatrgb = new Mat();
        Mat desMat = new Mat();

        Utils.bitmapToMat(bm , imageMat);
        // Drop the alpha channel to get a 3-channel image
        Imgproc.cvtColor(imageMat , imageMatrgb , Imgproc.COLOR_RGBA2RGB);
        // Diagnostic only: logs whether the RGB Mat is 8-bit three-channel, and nothing checks the
        // result.
        Log.i("CV" , "image type:" +(imageMatrgb.type() == CvType.CV_8UC3));

        Imgproc.cvtColor(imageMatrgb , desMat , Imgproc.COLOR_RGB2GRAY);
        Utils.matToBitmap(desMat, bm);

        return bm;
    }

    /**
     * Like convertGray plus a binary threshold: gray values strictly above threshold become 255
     * and the rest 0, so with threshold 125 a value of 126 turns white and 125 turns black.
     */
    public static Bitmap convertbw(Bitmap bmpOriginal, int threshold) {

        Bitmap bm = Bitmap.createBitmap(bmpOriginal, 0, 0, bmpOriginal.getWidth(), bmpOriginal.getHeight());

        Mat imageMat = new Mat();
        Mat imageMatrgb = new Mat();
        Mat desMat = new Mat();

        Utils.bitmapToMat(bm , imageMat);
        // Drop the alpha channel to get a 3-channel image
        Imgproc.cvtColor(imageMat , imageMatrgb , Imgproc.COLOR_RGBA2RGB);
        Log.i("CV" , "image type:" +(imageMatrgb.type() == CvType.CV_8UC3));

        Imgproc.cvtColor(imageMatrgb , desMat , Imgproc.COLOR_RGB2GRAY);
        Imgproc.threshold(desMat, desMat, threshold, 255, Imgproc.THRESH_BINARY);
        Utils.matToBitmap(desMat, bm);

        return bm;
    }

    /**
     * Fixed threshold 125 followed by bitwise_not, so pixels that convertbw(bmp, 125) would make
     * white come out black, and black ones come out white.
     */
    public static Bitmap convertNegative(Bitmap bmpOriginal){

        Bitmap bm = Bitmap.createBitmap(bmpOriginal, 0, 0, bmpOriginal.getWidth(), bmpOriginal.getHeight());

        Mat imageMat = new Mat();
        Mat imageMatrgb = new Mat();
        Mat desMat = new Mat();

        Utils.bitmapToMat(bm , imageMat);
        // Drop the alpha channel to get a 3-channel image
        Imgproc.cvtColor(imageMat , imageMatrgb , Imgproc.COLOR_RGBA2RGB);
        Log.i("CV" , "image type:" +(imageMatrgb.type() == CvType.CV_8UC3));

        Imgproc.cvtColor(imageMatrgb , desMat , Imgproc.COLOR_RGB2GRAY);
        Imgproc.threshold(desMat, desMat, 125, 255, Imgproc.THRESH_BINARY);
        Core.bitwise_not(desMat, desMat);
        Utils.matToBitmap(desMat, bm);

        return bm;
    }

    public static Bitmap Halftone(Bitmap bitmap) {
        Bitmap bm = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight());

        int width = bm.getWidth();
        int height = bm.getHeight();

        Matrix matrix = new Matrix();
        // Shrink to a third so each remaining pixel stands for a block of about 3x3 source pixels;
        // for example, 300x150 becomes 100x50.
        matrix.postScale((float) (1.0/3), (float) (1.0/3));
        Bitmap bitmap1 = Bitmap.createBitmap(bm, 0, 0, width, height, matrix, false);

        matrix = new Matrix();
        // Scaling back by three gives bitmap2 room for one 3x3 pattern cell per bitmap1 pixel; the
        // loops below overwrite every such cell.
        matrix.postScale(3, 3);
        Bitmap bitmap2 = Bitmap.createBitmap(bitmap1, 0, 0, bitmap1.getWidth(), bitmap1.getHeight(), matrix, false);

        // Row k is the 3x3 pattern for level k, and higher rows hold more white cells.
        int[][][] pic = {
                {{Color.BLACK, Color.BLACK, Color.BLACK},{Color.BLACK, Color.BLACK, Color.BLACK},{Color.BLACK, Color.BLACK, Color.BLACK}},
                {{Color.BLACK, Color.WHITE, Color.BLACK},{Color.BLACK, Color.BLACK, Color.BLACK},{Color.BLACK, Color.BLACK, Color.BLACK}},
                {{Color.BLACK, Color.WHITE, Color.BLACK},{Color.BLACK, Color.BLACK, Color.BLACK},{Color.BLACK, Color.BLACK, Color.WHITE}},
                {{Color.WHITE, Color.WHITE, Color.BLACK},{Color.BLACK, Color.BLACK, Color.BLACK},{Color.BLACK, Color.BLACK, Color.WHITE}},
                {{Color.WHITE, Color.WHITE, Color.BLACK},{Color.BLACK, Color.BLACK, Color.BLACK},{Color.WHITE, Color.BLACK, Color.WHITE}},
                {{Color.WHITE, Color.WHITE, Color.WHITE},{Color.BLACK, Color.BLACK, Color.BLACK},{Color.WHITE, Color.BLACK, Color.WHITE}},
                {{Color.WHITE, Color.WHITE, Color.WHITE},{Color.BLACK, Color.BLACK, Color.WHITE},{Color.WHITE, Color.BLACK, Color.WHITE}},
                {{Color.WHITE, Color.WHITE, Color.WHITE},{Color.WHITE, Color.BLACK, Color.WHITE},{Color.WHITE, Color.BLACK, Color.WHITE}},
                {{Color.WHITE, Color.WHITE, Color.WHITE},{Color.WHITE, Color.BLACK, Color.WHITE},{Color.WHITE, Color.WHITE, Color.WHITE}},
                {{Color.WHITE, Color.WHITE, Color.WHITE},{Color.WHITE, Color.WHITE, Color.WHITE},{Color.WHITE, Color.WHITE, Color.WHITE}}
        };

        for (int i = 0; i < bitmap1.getWidth(); i++)
        {
            for (int j = 0; j < bitmap1.getHeight(); j++)
            {
                // Map the packed ARGB value onto a darkness level 0..9 (65793 = 0x010101)
                double grey = bitmap1.getPixel(i,j);
                // For a grey with channel value v, the packed value is -16777216 + 65793v, so
                // dividing by -65793.004 gives about 255 - v, and dividing by 25.6 gives a
                // darkness of 0..9. White (-1) gives index 9, all white; black gives 9.96,
                // truncated to 9, so index 0; v = 128 gives 4.96, so index 5.
                int index=9 -(int)(grey/-65793.004/25.6);
                // pic[index][a][b] lands at (i*3+a, j*3+b), so a pattern's first index runs along
                // x and its second along y.
                bitmap2.setPixel(i*3 ,j*3  , pic[index][0][0]);
                bitmap2.setPixel(i*3 ,j*3+1, pic[index][0][1]);
                bitmap2.setPixel(i*3 ,j*3+2, pic[index][0][2]);
                bitmap2.setPixel(i*3+1 ,j*3  , pic[index][1][0]);
                bitmap2.setPixel(i*3+1 ,j*3+1, pic[index][1][1]);
                bitmap2.setPixel(i*3+1 ,j*3+2, pic[index][1][2]);
                bitmap2.setPixel(i*3+2 ,j*3  , pic[index][2][0]);
                bitmap2.setPixel(i*3+2 ,j*3+1, pic[index][2][1]);
                bitmap2.setPixel(i*3+2 ,j*3+2, pic[index][2][2]);
            }
        }

        return bitmap2;
    }

    /**
     * Traces the dark areas of bitmap into a Path whose coordinates match the input bitmap's
     * pixels.
     */
    public static Path bitmap2Path(Bitmap bitmap) {
        Path path = new Path();

        Mat mat = new Mat();
        // Sized for the image plus a one-pixel border on every side, matching the padded bitmap
        // created below.
        int[] pic1 = new int[(bitmap.getWidth() + 2) * (bitmap.getHeight() + 2)];

        Utils.bitmapToMat(bitmap, mat);

        Imgproc.cvtColor(mat, mat, Imgproc.COLOR_RGBA2RGB);

        Imgproc.cvtColor(mat, mat, Imgproc.COLOR_RGB2GRAY);

        Scalar s = new Scalar(255);
        // Adds a one-pixel white (255) border, so dark shapes touching an edge are surrounded by
        // background before tracing.
        Core.copyMakeBorder(mat, mat, 1, 1, 1, 1, Core.BORDER_CONSTANT, s);

        Imgproc.threshold(mat, mat, 125, 255, Imgproc.THRESH_BINARY);

        // The destination must have the padded Mat's size, so a new bitmap two pixels wider and
        // taller replaces the input reference.
        bitmap = Bitmap.createBitmap(bitmap.getWidth() + 2, bitmap.getHeight() + 2, bitmap.getConfig());

        Utils.matToBitmap(mat, bitmap);

        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];

        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());

        //对Bitmap的每个像素进行处理 以下将Bitmap中图片每个像素中的ABGR通道灰度值提取出
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int light = 0;
        int index = 0;
        int blue = 0;

        for (int j = 0; j < height; j++) {
            for (int i = 0; i < width; i++) {
                index = j * width + i;
                light = pixels[index];
                // The blue byte now holds the thresholded 0 or 255 value, and subtracting it from
                // 255 inverts it: dark pixels become 255 in pic1 and background becomes 0.
                blue = light & 0xff;
                pic1[index] = 255 - blue;
            }
        }

        boolean white = true;
        // white becomes false when each diagonal (top-left/bottom-right and top-right/bottom-left)
        // has at least one corner whose blue byte is non-zero; the flag is passed to
        // pathString2PathList.
        if (((bitmap.getPixel(0, 0) & 0xff) != 0 || (bitmap.getPixel(width  - 1, height - 1) & 0xff) != 0) && ((bitmap.getPixel(width  - 1, 0) & 0xff) != 0 || (bitmap.getPixel(0, height - 1) & 0xff) != 0)) {
            white = false;
        }

        // The padded size and the inverted levels go to the native tracer, which returns path data
        // as a string, and PathCalculation parses it within bounds of the padded size.
        String pathData = PotraceClass.garyMapToPath(bitmap.getWidth(), bitmap.getHeight(),pic1);
        path.addPath(new PathCalculation().pathString2PathList(pathData, white, new RectF(0, 0, width, height)));
        Matrix matrix = new Matrix();
        // Undoes the border padding, so a point at padded (1,1) maps to the original image's
        // (0,0).
        matrix.postTranslate(- 1, - 1);
        path.transform(matrix);
        return path;
    }

    /**
     * Scaling x by -1 flips left to right, createBitmap moves the flipped result back to the
     * origin, and filter=true smooths sampling.
     */
    public static Bitmap Mirror_horizontal(Bitmap bitmap) {
        int height = bitmap.getHeight();
        int width = bitmap.getWidth();
        Matrix matrix = new Matrix();
        matrix.postScale(-1, 1);   //镜像水平翻转
        Bitmap b = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);

        return b;
    }

    /**
     * Same as Mirror_horizontal but with y scaled by -1, flipping top to bottom.
     */
    public static Bitmap Mirror_vertical(Bitmap bitmap) {
        int height = bitmap.getHeight();
        int width = bitmap.getWidth();
        Matrix matrix = new Matrix();
        matrix.postScale(1, -1);   //镜像垂直翻转
        Bitmap b = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);

        return b;
    }

    /**
     * bounds starts with the sides swapped, and rotating it 90 degrees swaps them back, so the
     * crop is the full source: a 200x100 source gives bounds 100x200, mapped to 200x100, and the
     * output is 100 wide and 200 tall.
     */
    public static Bitmap Turn_Right(Bitmap bitmap) {
        RectF bounds = new RectF(0, 0, bitmap.getHeight(), bitmap.getWidth());
        Matrix matrix = new Matrix();
        matrix.preRotate(90);
        matrix.mapRect(bounds);
        bitmap = Bitmap.createBitmap(bitmap, 0, 0, (int)bounds.width(), (int)bounds.height(), matrix, true);
        return bitmap;
    }

    /**
     * Same as Turn_Right with a 270-degree rotation, which is a quarter turn the other way.
     */
    public static Bitmap Turn_Left(Bitmap bitmap) {
        RectF bounds = new RectF(0, 0, bitmap.getHeight(), bitmap.getWidth());
        Matrix matrix = new Matrix();
        matrix.preRotate(270);
        matrix.mapRect(bounds);
        bitmap = Bitmap.createBitmap(bitmap, 0, 0, (int)bounds.width(), (int)bounds.height(), matrix, true);
        return bitmap;
    }


}
