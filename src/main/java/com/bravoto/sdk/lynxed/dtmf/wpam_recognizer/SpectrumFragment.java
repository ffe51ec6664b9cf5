/*
 * Analyses the inclusive bin range start..end of a Spectrum: its average, its peak index, and the
 * bins standing out above twice that average.
 */
package com.bravoto.sdk.lynxed.dtmf.wpam_recognizer;

public class SpectrumFragment {

    private static double DISTINCT_FACTOR = 2;

    private int start;
    private int end;
    private Spectrum spectrum;

    public SpectrumFragment(int start, int end, Spectrum spectrum) {
        this.start = start;
        this.end = end;
        this.spectrum = spectrum;
    }

    /**
     * Sums the inclusive range but divides by end - start. For bins 80..200, 121 values are
     * divided by 120. When start equals end, the double division yields Infinity or NaN.
     */
    public double getAverage() {
        double store = 0;
        for (int i = start; i <= end; i++) {
            store += spectrum.get(i);
        }
        return store / (end - start);
    }

    /**
     * The result is sized to the whole spectrum so indices match bin numbers, and bins outside the
     * range stay false. With a mean of 0.1, only bins above 0.2 are marked.
     */
    public boolean[] getDistincts() {
        double mean = getAverage();
        boolean[] result = new boolean[spectrum.length()];
        for (int i = 0; i < result.length; i++) {
            result[i] = false;
        }
        for (int i = start; i <= end; i++) {
            if (spectrum.get(i) > (mean * DISTINCT_FACTOR)) {
                result[i] = true;
            }
        }
        return result;
    }

    /**
     * Ties keep the first index. If no bin in range is positive, it returns 0, which cannot be
     * told apart from bin 0.
     */
    public int getMax() {
        int maxIndex = 0;
        double maxValue = 0;

        for (int i = start; i <= end; i++) {
            if (maxValue < spectrum.get(i)) {
                maxValue = spectrum.get(i);
                maxIndex = i;
            }
        }
        return maxIndex;
    }
}
