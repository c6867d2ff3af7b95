/*
 * Starts MainActivity under Robolectric and renders its decor view into a PNG file. The start
 * helper must finish layout before picture() reads the view's width and height.
 */
package com.rendadex.voidmicrobt;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The app's start under Robolectric (README): opens MainActivity with the app's own manifest,
 * application and resources, and shows its main screen as a picture. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void picture() throws Exception {
        View screen = start();
        // The bitmap takes the decor view's laid-out size; a zero size would make createBitmap
        // throw, so layout must have run first.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // Relative to the working directory the tests run in.
        File file = new File("target/main-screen.png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Main screen: " + file);
    }

    private static View start() {
        // setup() drives the activity through create, start and resume and makes it visible.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs the tasks posted to the main looper so that posted work and layout finish before
        // the view is drawn.
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getWindow().getDecorView();
    }
}
