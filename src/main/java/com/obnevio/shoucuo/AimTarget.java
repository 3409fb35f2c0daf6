package com.obnevio.shoucuo;

/**
 * x and y are screen fractions, and timestamp is wall-clock milliseconds at the time of the match.
 */
public final class AimTarget {
    public final float x;
    public final float y;
    public final double score;
    public final long timestamp;

    public AimTarget(float x, float y, double score, long timestamp) {
        this.x = x;
        this.y = y;
        this.score = score;
        this.timestamp = timestamp;
    }
}
