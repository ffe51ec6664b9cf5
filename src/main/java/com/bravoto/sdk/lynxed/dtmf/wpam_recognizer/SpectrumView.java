/*
 * Renders a Spectrum into a 512x100 bitmap shown by an ImageView, so setImageView must be called
 * before draw. Each bin becomes a vertical line rising from the bottom: bins 40–65 and 75–100 are
 * grey and the rest white. A red horizontal line marks twice the average of bins 80–200.
 */
package com.bravoto.sdk.lynxed.dtmf.wpam_recognizer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.widget.ImageView;

public class SpectrumView {

    ImageView imageView;
    Bitmap bitmap;
    Canvas canvas;
    Paint paint;

    private static final int WIDTH = 512;
    private static final int HEIGHT = 100;

    public void setImageView(ImageView imageView) {
        this.imageView = imageView;
        bitmap = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
        canvas = new Canvas(bitmap);
        paint = new Paint();
        this.imageView.setImageBitmap(bitmap);
    }

    public void draw(Spectrum spectrum) {
        canvas.drawColor(Color.BLACK);
        for (int i = 0; i < spectrum.length(); i++) {
            // Values are expected in 0..1 after normalizing: 1 maps to y 0 (the top) and 0 maps to
            // y 100. Bins past index 511 fall outside the bitmap.
            int value = (int)(HEIGHT - (spectrum.get(i) * HEIGHT));
            if(i>=40 && i <= 65){
                paint.setColor(Color.rgb(130, 130, 130));
            } else if(i>=75 && i <= 100){
                paint.setColor(Color.rgb(130, 130, 130));
            } else {
                paint.setColor(Color.WHITE);
            }
            canvas.drawLine(i, value, i, HEIGHT , paint);
        }
        paint.setColor(Color.RED);
        SpectrumFragment spectrumFragment = new SpectrumFragment(80, 200, spectrum);
        spectrumFragment.getDistincts();
        // An average of 0.1 gives y = 100 - 0.1*2*100 = 80, and the line spans x 0 to 500.
        int mean = (int)(HEIGHT - (spectrumFragment.getAverage() * 2 * HEIGHT));
        canvas.drawLine(0, mean, 500, mean, paint);
        // The bitmap was changed in place, so the view must be invalidated to redraw it.
        imageView.invalidate();
    }
}
