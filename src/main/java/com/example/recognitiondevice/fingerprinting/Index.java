/*
 * Builds long keys from an id and a start time, reads the id back from such a key, and bundles a
 * link's id, start time and packed hash.
 */
package com.example.recognitiondevice.fingerprinting;

import java.util.HashMap;

public class Index {
    private final HashMap<Long, Integer> hashMap;

    public Index() {
        hashMap = new HashMap<Long, Integer>(400000);
    }

    // id 在高16位 time 在低16位
    public static Long idHash(int id, int time) { return (long)((id << 16) + time + 32768); }

    /**
     * The id survives only while time+32768 fits in 16 bits; e.g. id 3, time 0 gives 229376, and
     * 229376>>16 is 3.
     */
    public static int Hash2id(Long idHash) {
        return (int)(idHash >> 16);
    }

    public static class Info {
        public final int id;
        public final int time;
        public final int hash;

        public Info(int id, Fingerprint.Link link) {
            this.id = id;
            this.time = link.start.intTime;
            this.hash = Hash.hash(link);
        }

        public int hashCode() {
            return hash;
        }
    }
}
