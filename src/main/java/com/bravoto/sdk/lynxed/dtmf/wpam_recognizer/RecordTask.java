/*
 * Reads 16-bit mono audio at 16000 Hz in a background loop, in blocks of 1024 samples. Each
 * non-empty block goes on the queue it shares with RecognizerTask, and put waits while a bounded
 * queue is full. However the loop ends, the AudioRecord is released.
 */
package com.bravoto.sdk.lynxed.dtmf.wpam_recognizer;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.os.AsyncTask;

import java.util.concurrent.BlockingQueue;

/**
 * Records from the controller's audio source and queues the samples in blocks for the
 * RecognizerTask, until it is cancelled.
 */
public class RecordTask extends AsyncTask<Void, Void, Void> {

    /**
     * With these two values one FFT bin spans 16000 / 1024 = 15.625 Hz, which RecognizerTask uses
     * to turn bins into DTMF frequencies.
     */
    static final int SAMPLE_RATE = 16000;
    static final int BLOCK_SIZE = 1024;

    private final Controller controller;
    private final BlockingQueue<DataBlock> blockingQueue;

    public RecordTask(Controller controller, BlockingQueue<DataBlock> blockingQueue) {
        this.controller = controller;
        this.blockingQueue = blockingQueue;
    }

    @Override
    protected Void doInBackground(Void... params) {
        // BLOCK_SIZE * 2 is one block in bytes (two per 16-bit sample), so the buffer holds at
        // least one block even when the reported minimum is smaller or an error code.
        int bufferSize = Math.max(AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT), BLOCK_SIZE * 2);
        AudioRecord audioRecord = new AudioRecord(controller.getAudioSource(), SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, bufferSize);
        try {
            audioRecord.startRecording();
            while (!isCancelled()) {
                // Each block gets a new array because the queued DataBlock keeps it while the
                // recognizer may still be reading an earlier one.
                short[] buffer = new short[BLOCK_SIZE];
                int read = audioRecord.read(buffer, 0, BLOCK_SIZE);
                // A read of zero or less queues nothing. A short read keeps its count, and
                // DataBlock then leaves the missing samples at zero.
                if (read > 0) blockingQueue.put(new DataBlock(buffer, BLOCK_SIZE, read));
            }
        } catch (InterruptedException | IllegalStateException e) {
            // Cancelled, or the microphone could not be opened.
        } finally {
            // stop is called only while recording, since startRecording may have thrown before
            // recording began.
            if (audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) audioRecord.stop();
            audioRecord.release();
        }
        return null;
    }
}
