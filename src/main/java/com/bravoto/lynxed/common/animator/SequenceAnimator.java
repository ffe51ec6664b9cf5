package com.bravoto.lynxed.common.animator;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.util.List;

/**
 * Lights the views one after the other, one step every stepMs, over and over until stopped; the
 * others are dimmed meanwhile.
 */
public class SequenceAnimator {

    private static final float DIMMED = 0.3f;

    private final List<View> views;
    private final int stepMs;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private int current;

    private final Runnable step = new Runnable() {
        @Override
        public void run() {
            for (int i = 0; i < views.size(); i++) {
                views.get(i).setAlpha(i == current ? 1f : DIMMED);
            }
            current = (current + 1) % views.size();
            handler.postDelayed(this, stepMs);
        }
    };

    public SequenceAnimator(List<View> views, int stepMs) {
        this.views = views;
        this.stepMs = stepMs;
    }

    public void start() {
        stop();
        step.run();
    }

    /**
     * Every view is shown fully again.
     */
    public void stop() {
        handler.removeCallbacks(step);
        current = 0;
        for (View view : views) {
            view.setAlpha(1f);
        }
    }
}
