/*
 * Keeps recordings for 30 days. Storage is estimated as bits per second times cameras times days
 * times 86400 seconds, divided by 8.
 */
package com.evdanor.watch;

public final class Retention {
    public static final long WINDOW = 30L * 24 * 60 * 60 * 1000;
    public static long cutoff(long now) { return now - WINDOW; }
    public static boolean expired(long time, long now) { return time < cutoff(now); }
    public static long estimatedBytes(long bitsPerSecond, int cameras, int days) {
        return bitsPerSecond * cameras * days * 86400L / 8L;
    }
}
