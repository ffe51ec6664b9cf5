/*
 * Wraps an array of magnitudes by reference. normalize() therefore rewrites the caller's array in
 * place, and length is fixed at construction.
 */
package com.bravoto.sdk.lynxed.dtmf.wpam_recognizer;

public class Spectrum {

    private double[] spectrum;
    private int length;

    public Spectrum(double[] frequencies) {
        spectrum = frequencies;
        length = spectrum.length;
    }

    /**
     * Scales so the largest value becomes 1. Because max starts at 0, an array with no positive
     * value is left unchanged.
     */
    public void normalize(){
        double max = 0;
        for (int i = 0; i < length; i++) {
            if(max < spectrum[i]) max = spectrum[i];
        }
        if(max != 0) {
            for (int i = 0; i < length; i++) {
                spectrum[i] /= max;
            }
        }
    }

    public double get(int position){
        return spectrum[position];
    }

    public int length(){
        return length;
    }
}
