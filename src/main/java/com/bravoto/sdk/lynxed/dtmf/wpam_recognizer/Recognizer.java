/*
 * Smooths per-frame key detections: it keeps the last four values and adopts a value once it
 * appears at least three times, otherwise returning the last adopted value.
 */
package com.bravoto.sdk.lynxed.dtmf.wpam_recognizer;

import java.util.ArrayList;

public class Recognizer {

    ArrayList<Character> history;
    char actualValue;

    public Recognizer() {
        clear();
    }

    private void clear() {
        history = new ArrayList<Character>();
        actualValue = ' ';
    }

    /**
     * The first four calls return ' ' while the window fills. After that, a window such as 5,5,x,5
     * counts three 5s and adopts '5'.
     */
    public char getRecognizedKey(char value) {
        history.add(value);
        if (history.size() > 4) {
            history.remove(0);
        } else {
            return ' ';
        }
        int recognized = 0;
        for (Character p : history) {
            if (p.equals(value)) {
                recognized++;
            }
        }
        if (recognized >= 3) {
            actualValue = value;
        }
        return actualValue;
    }
}
