/*
 * Shows a GIF resource, running its animation when the decoded drawable is animated.
 */
package com.rendadex.voidmicrobt.View;

import android.content.Context;
import android.graphics.ImageDecoder;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;

import java.io.IOException;

/**
 * The loading window's animation: plays a GIF resource.
 */
public class GifView extends ImageView {

    public GifView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMovieResource(int resId) {
        try {
            // ImageDecoder gives an animated drawable for a multi-frame GIF and a still drawable
            // otherwise.
            Drawable drawable = ImageDecoder.decodeDrawable(ImageDecoder.createSource(getResources(), resId));
            setImageDrawable(drawable);
            // A still image is shown as is; only an Animatable needs start() to play.
            if (drawable instanceof Animatable) {
                ((Animatable) drawable).start();
            }
        } catch (IOException e) {
            // On a decode failure the view keeps whatever drawable it had before; the error is
            // only logged.
            Log.e("GifView", "GIF not decoded: " + e);
        }
    }
}
