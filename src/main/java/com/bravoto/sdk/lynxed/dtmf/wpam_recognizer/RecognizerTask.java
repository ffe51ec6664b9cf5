package com.bravoto.sdk.lynxed.dtmf.wpam_recognizer;

import android.os.AsyncTask;

import java.util.concurrent.BlockingQueue;

/**
 * Turns the recorded blocks into keys: the strongest bin of the low DTMF band (697-941 Hz) and of
 * the high band (1209-1477 Hz), when each stands out of its band, give a key; the Recognizer
 * smooths the keys and the controller gets each one on the main thread (' ' for no key).
 */
public class RecognizerTask extends AsyncTask<Void, Character, Void> {

    private static final int[] LOW = {697, 770, 852, 941};
    private static final int[] HIGH = {1209, 1336, 1477};
    private static final char[][] KEYS = {{'1', '2', '3'}, {'4', '5', '6'}, {'7', '8', '9'}, {'*', '0', '#'}};
    /** Blocks whose strongest bin is weaker than this are silence. */
    private static final double MIN_MAGNITUDE = 1.0;

    private final Controller controller;
    private final BlockingQueue<DataBlock> blockingQueue;
    private final Recognizer recognizer = new Recognizer();

    public RecognizerTask(Controller controller, BlockingQueue<DataBlock> blockingQueue) {
        this.controller = controller;
        this.blockingQueue = blockingQueue;
    }

    @Override
    protected Void doInBackground(Void... params) {
        try {
            while (!isCancelled()) {
                Spectrum spectrum = blockingQueue.take().FFT();
                publishProgress(recognizer.getRecognizedKey(key(spectrum)));
            }
        } catch (InterruptedException e) {
            // Cancelled.
        }
        return null;
    }

    @Override
    protected void onProgressUpdate(Character... keys) {
        controller.keyReady(keys[0]);
    }

    private static char key(Spectrum spectrum) {
        double max = 0;
        for (int i = 0; i < spectrum.length(); i++) max = Math.max(max, spectrum.get(i));
        if (max < MIN_MAGNITUDE) return ' ';
        spectrum.normalize();
        int row = tone(new SpectrumFragment(40, 65, spectrum), LOW);
        int column = tone(new SpectrumFragment(75, 100, spectrum), HIGH);
        return row < 0 || column < 0 ? ' ' : KEYS[row][column];
    }

    /** The index of the tone at the band's strongest bin, or -1 when that bin does not stand out. */
    private static int tone(SpectrumFragment band, int[] tones) {
        int bin = band.getMax();
        if (!band.getDistincts()[bin]) return -1;
        double frequency = bin * (double) RecordTask.SAMPLE_RATE / RecordTask.BLOCK_SIZE;
        for (int i = 0; i < tones.length; i++) {
            if (Math.abs(frequency - tones[i]) < 1.5 * RecordTask.SAMPLE_RATE / RecordTask.BLOCK_SIZE) return i;
        }
        return -1;
    }
}
