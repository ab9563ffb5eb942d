package com.example.recognitiondevice.fingerprinting;

import java.util.ArrayList;
import java.util.List;

/**
 * Landmark fingerprint of a mono signal: a spectrogram (1024-point frames, half overlap), the
 * strongest local maxima of each frame as peaks, and links from each peak to the peaks of the next
 * few frames nearby in frequency. Hash turns each link into one value.
 */
public class Fingerprint {
    private static final int FRAME_SIZE = 1024;
    private static final int HOP = FRAME_SIZE / 2;
    /** Neighbour bins on each side that a peak must exceed. */
    private static final int PEAK_NEIGHBOURS = 3;
    private static final int PEAKS_PER_FRAME = 5;
    /** A peak must stand this many times above its frame's mean magnitude. */
    private static final double PEAK_OVER_MEAN = 4.0;
    private static final int MAX_LINK_DT = 6;
    private static final int MAX_LINK_DF = 64;

    public static class Peak {
        public final int intTime;
        public final int intFreq;
        public final double magnitude;

        public Peak(int intTime, int intFreq, double magnitude) {
            this.intTime = intTime;
            this.intFreq = intFreq;
            this.magnitude = magnitude;
        }
    }

    public static class Link {
        public final Peak start;
        public final Peak end;

        public Link(Peak start, Peak end) {
            this.start = start;
            this.end = end;
        }
    }

    private final List<Link> linkList = new ArrayList<Link>();

    /**
     * @param data samples in -1..1
     * @param fs   sample rate in Hz; with 8000 a bin is 7.8 Hz wide and a frame step 64 ms
     */
    public Fingerprint(float[] data, int fs) {
        double[] window = new double[FRAME_SIZE];
        for (int i = 0; i < FRAME_SIZE; i++) {
            window[i] = 0.5 - 0.5 * Math.cos(2 * Math.PI * i / (FRAME_SIZE - 1));
        }
        List<List<Peak>> frames = new ArrayList<List<Peak>>();
        for (int t = 0; (long) t * HOP + FRAME_SIZE <= data.length; t++) {
            double[] re = new double[FRAME_SIZE];
            double[] im = new double[FRAME_SIZE];
            for (int i = 0; i < FRAME_SIZE; i++) {
                re[i] = data[t * HOP + i] * window[i];
            }
            fft(re, im);
            double[] mag = new double[FRAME_SIZE / 2];
            double mean = 0;
            for (int k = 0; k < mag.length; k++) {
                mag[k] = Math.hypot(re[k], im[k]);
                mean += mag[k] / mag.length;
            }
            frames.add(framePeaks(t, mag, mean));
        }
        for (int t = 0; t < frames.size(); t++) {
            for (Peak start : frames.get(t)) {
                for (int dt = 1; dt <= MAX_LINK_DT && t + dt < frames.size(); dt++) {
                    for (Peak end : frames.get(t + dt)) {
                        if (Math.abs(end.intFreq - start.intFreq) <= MAX_LINK_DF) {
                            linkList.add(new Link(start, end));
                        }
                    }
                }
            }
        }
    }

    private static List<Peak> framePeaks(int t, double[] mag, double mean) {
        List<Peak> peaks = new ArrayList<Peak>();
        for (int k = 1; k < mag.length - 1; k++) {
            if (mag[k] <= mean * PEAK_OVER_MEAN) {
                continue;
            }
            boolean max = true;
            for (int j = Math.max(0, k - PEAK_NEIGHBOURS); j <= Math.min(mag.length - 1, k + PEAK_NEIGHBOURS); j++) {
                if (j != k && mag[j] >= mag[k]) {
                    max = false;
                    break;
                }
            }
            if (max) {
                peaks.add(new Peak(t, k, mag[k]));
            }
        }
        peaks.sort((a, b) -> Double.compare(b.magnitude, a.magnitude));
        return peaks.size() > PEAKS_PER_FRAME ? new ArrayList<Peak>(peaks.subList(0, PEAKS_PER_FRAME)) : peaks;
    }

    /** In-place radix-2 FFT; the length must be a power of two. */
    private static void fft(double[] re, double[] im) {
        int n = re.length;
        for (int i = 1, j = 0; i < n; i++) {
            int bit = n >> 1;
            for (; (j & bit) != 0; bit >>= 1) {
                j ^= bit;
            }
            j ^= bit;
            if (i < j) {
                double tr = re[i]; re[i] = re[j]; re[j] = tr;
                double ti = im[i]; im[i] = im[j]; im[j] = ti;
            }
        }
        for (int len = 2; len <= n; len <<= 1) {
            double angle = -2 * Math.PI / len;
            for (int i = 0; i < n; i += len) {
                for (int k = 0; k < len / 2; k++) {
                    double wr = Math.cos(angle * k), wi = Math.sin(angle * k);
                    int a = i + k, b = i + k + len / 2;
                    double xr = re[b] * wr - im[b] * wi;
                    double xi = re[b] * wi + im[b] * wr;
                    re[b] = re[a] - xr; im[b] = im[a] - xi;
                    re[a] += xr; im[a] += xi;
                }
            }
        }
    }

    public List<Link> getLinkList() {
        return linkList;
    }
}
