/*
 * Accumulates touch latency samples in nanoseconds, keeping the last value, a running total, the
 * maximum and the count, and formats them in milliseconds.
 */
package com.obnevio.shoucuo;

import java.util.Locale;

final class TouchLatencyTracker {
    private static final int REPORT_EVERY = 30;

    private long lastNanos;
    private long totalNanos;
    private long maxNanos;
    private long samples;

    void record(long durationNanos) {
        // A negative duration is recorded as 0.
        long bounded = Math.max(0L, durationNanos);
        lastNanos = bounded;
        totalNanos += bounded;
        maxNanos = Math.max(maxNanos, bounded);
        samples += 1L;
    }

    long lastNanos() {
        return lastNanos;
    }

    long averageNanos() {
        // Uses integer division and returns 0 before any sample.
        return samples == 0L ? 0L : totalNanos / samples;
    }

    long maxNanos() {
        return maxNanos;
    }

    long samples() {
        return samples;
    }

    boolean shouldLog() {
        // True at 30, 60 and every further multiple of 30 samples.
        return samples > 0L && samples % REPORT_EVERY == 0L;
    }

    String summary() {
        // Locale.ROOT keeps a dot as the decimal separator; for example 1,500,000 ns prints as
        // 1.50ms.
        return String.format(
                Locale.ROOT,
                "latency last=%.2fms avg=%.2fms max=%.2fms samples=%d",
                lastNanos / 1_000_000.0,
                averageNanos() / 1_000_000.0,
                maxNanos / 1_000_000.0,
                samples);
    }
}
