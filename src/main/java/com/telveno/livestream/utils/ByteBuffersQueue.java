/*
 * Recycles byte arrays through one static, lock-guarded pool. takeBuffer removes and returns a
 * pooled array of exactly the requested length, or else allocates one outside the lock; putBuffer
 * returns an array and clean empties the pool. A reused array keeps whatever bytes it last held.
 */
package com.telveno.livestream.utils;

import java.util.ArrayList;
import java.util.List;

public class ByteBuffersQueue {
    public static final List<byte[]> gBuffers = new ArrayList<>();

    public static byte[] takeBuffer(int size) {
        byte[] ret = null;
        int idx;
        synchronized (gBuffers) {
            final int sz = gBuffers.size();
            for (idx = 0; idx < sz; ++idx) {
                if (gBuffers.get(idx).length == size) {
                    break;
                }
            }
            if (idx >= sz) {
                idx = -1;
            }
            if (idx != -1) {
                ret = gBuffers.get(idx);
                gBuffers.remove(idx);
            }
        }

        if (null == ret) {
            ret = new byte[size];
        }

        return ret;
    }

    public static void putBuffer(byte[] buffer) {
        synchronized (gBuffers) {
            gBuffers.add(buffer);
        }
    }

    public static void clean() {
        synchronized (gBuffers) {
            gBuffers.clear();
        }
    }
}
