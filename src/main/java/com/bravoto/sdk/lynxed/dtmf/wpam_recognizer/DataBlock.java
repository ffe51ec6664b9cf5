package com.bravoto.sdk.lynxed.dtmf.wpam_recognizer;

/**
 * One block of recorded samples and its magnitude spectrum (a radix-2 FFT).
 */
public class DataBlock {

    private final short[] buffer;
    private final int blockSize;
    private final int bufferReadSize;

    /** blockSize is a power of two; only the first bufferReadSize samples were recorded. */
    public DataBlock(short[] buffer, int blockSize, int bufferReadSize) {
        this.buffer = buffer;
        this.blockSize = blockSize;
        this.bufferReadSize = bufferReadSize;
    }

    /** The blockSize / 2 magnitudes of the block's spectrum, bin i at i * sampleRate / blockSize Hz. */
    public Spectrum FFT() {
        double[] re = new double[blockSize];
        double[] im = new double[blockSize];
        for (int i = 0; i < bufferReadSize && i < blockSize; i++) {
            re[i] = buffer[i] / 32768.0;
        }
        for (int i = 1, j = 0; i < blockSize; i++) {
            int bit = blockSize >> 1;
            for (; (j & bit) != 0; bit >>= 1) j ^= bit;
            j ^= bit;
            if (i < j) {
                double t = re[i]; re[i] = re[j]; re[j] = t;
            }
        }
        for (int length = 2; length <= blockSize; length <<= 1) {
            double angle = -2 * Math.PI / length;
            for (int start = 0; start < blockSize; start += length) {
                for (int k = 0; k < length / 2; k++) {
                    double cos = Math.cos(angle * k), sin = Math.sin(angle * k);
                    int a = start + k, b = a + length / 2;
                    double bRe = re[b] * cos - im[b] * sin, bIm = re[b] * sin + im[b] * cos;
                    re[b] = re[a] - bRe; im[b] = im[a] - bIm;
                    re[a] += bRe; im[a] += bIm;
                }
            }
        }
        double[] magnitudes = new double[blockSize / 2];
        for (int i = 0; i < magnitudes.length; i++) {
            magnitudes[i] = Math.sqrt(re[i] * re[i] + im[i] * im[i]);
        }
        return new Spectrum(magnitudes);
    }
}
