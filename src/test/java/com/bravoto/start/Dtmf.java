/*
 * Makes Robolectric's AudioRecord read a synthesized DTMF sequence. play installs a source whose
 * samples follow a fixed timeline driven by a running sample counter, and tone mixes each key's
 * row and column sine waves. Each read sleeps as long as its samples would take at 16 kHz, so
 * readers get audio at real-time pace. Calling play again replaces the source with a new one
 * counting from sample zero.
 */
package com.bravoto.start;

import org.robolectric.shadows.ShadowAudioRecord;

/**
 * The microphone hears DTMF keys played near it: after LEAD_MS of silence, each key's two tones
 * for TONE_MS and GAP_MS of silence, then silence; at the pace of a real microphone (16 kHz).
 */
public final class Dtmf {
    public static final int TONE_MS = 250;
    public static final int GAP_MS = 350;
    public static final int LEAD_MS = 600;
    private static final int RATE = 16000;
    /**
     * Keys in keypad order, three per row: index / 3 picks ROWS and index % 3 picks COLUMNS.
     */
    private static final String KEYS = "123456789*0#";
    private static final int[] ROWS = {697, 770, 852, 941};
    private static final int[] COLUMNS = {1209, 1336, 1477};

    private Dtmf() {
    }

    public static void play(String keys) {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            // Samples delivered so far by this source, across all reads; the timeline is counted
            // from it.
            private long sample;

            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                for (int i = 0; i < size; i++, sample++) {
                    // The lead is 600 ms × 16 samples per ms = 9600 samples, so sample 9600 starts
                    // the first key.
                    long played = sample - LEAD_MS * RATE / 1000;
                    // Each key takes 600 ms, 9600 samples, of which the first 4000 (250 ms) are
                    // tone.
                    long period = (TONE_MS + GAP_MS) * RATE / 1000L;
                    // played / period picks the key; once past the last key, key reaches
                    // keys.length() and the samples stay silent.
                    int key = played < 0 ? -1 : (int) (played / period);
                    boolean tone = key >= 0 && key < keys.length() && played % period < TONE_MS * RATE / 1000;
                    data[offset + i] = tone ? tone(keys.charAt(key), sample) : 0;
                }
                try {
                    // For example, 1024 samples sleep 64 ms.
                    Thread.sleep(size * 1000L / RATE);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return size;
            }
        });
    }

    private static short tone(char key, long sample) {
        int index = KEYS.indexOf(key);
        double t = (double) sample / RATE;
        // Two sines of amplitude 8000 peak at 16000, within a short. For '#', index 11 gives 941
        // Hz and 1477 Hz. A character outside KEYS gives index -1, and COLUMNS[-1] throws.
        return (short) (8000 * (Math.sin(2 * Math.PI * ROWS[index / 3] * t) + Math.sin(2 * Math.PI * COLUMNS[index % 3] * t)));
    }
}
