/*
 * Packs a link's start frequency, frequency step and time step into one int and unpacks such an
 * int again.
 */
package com.example.recognitiondevice.fingerprinting;

/**Class for handling of the hash value.
 */
public class Hash {

    public static int hash(Fingerprint.Link link) {
        int dt = link.end.intTime - link.start.intTime;
        int df = link.end.intFreq - link.start.intFreq + 300;
        // E.g. start freq 100, df 50+300=350, dt 3 gives 100+(350+1800)*5000 = 10750100.
        return (link.start.intFreq + (df + dt * 600) * 5000);
    }

    public static int[] hash2link(int hash) {
        // [freq, df, dt]
        int freq = hash % 5000;
        int df = hash / 5000 % 600;
        int dt = hash / 5000 / 600;
        return new int[]{freq, df, dt};
    }
}
