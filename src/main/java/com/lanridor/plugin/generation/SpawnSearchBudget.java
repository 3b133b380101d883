/*
 * Caps a search both by attempt count and by time read from the supplied millisecond clock, with
 * the start time taken once in the constructor. Callers call recordAttempt for each try and stop
 * once expired returns true.
 */
package com.lanridor.plugin.generation;

import java.util.function.LongSupplier;

/**
 * Tracks attempts and elapsed time for bounded spawn searches.
 */
public final class SpawnSearchBudget {
    private final int maxAttempts;
    private final long maxMillis;
    /**
     * Any millisecond source can be supplied, and it is read both at construction and on each
     * expired or summary call.
     */
    private final LongSupplier clockMillis;
    private final long startMillis;
    private int attempts;

    public SpawnSearchBudget(int maxAttempts, long maxMillis, LongSupplier clockMillis) {
        this.maxAttempts = maxAttempts;
        this.maxMillis = maxMillis;
        this.clockMillis = clockMillis;
        this.startMillis = clockMillis.getAsLong();
        this.attempts = 0;
    }

    public void recordAttempt() {
        attempts++;
    }

    /**
     * The attempt cap is checked before the clock, e.g. with 20 attempts and 500 ms, the 20th
     * recordAttempt expires the budget whatever the time; a cap of 0 expires at once.
     */
    public boolean expired() {
        if (attempts >= maxAttempts) {
            return true;
        }
        return elapsedMillis() >= maxMillis;
    }

    public int getAttempts() {
        return attempts;
    }

    private long elapsedMillis() {
        return clockMillis.getAsLong() - startMillis;
    }

    public String summary() {
        return String.format("attempts=%d/%d elapsedMs=%d/%d", attempts, maxAttempts, elapsedMillis(), maxMillis);
    }
}
