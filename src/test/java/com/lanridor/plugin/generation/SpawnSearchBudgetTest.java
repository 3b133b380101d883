/*
 * Checks that a spawn search budget expires as soon as either the attempt count or the elapsed
 * time reaches its limit. Time is read from a clock supplied by the test.
 */
package com.lanridor.plugin.generation;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.atomic.AtomicLong;

import org.junit.jupiter.api.Test;

class SpawnSearchBudgetTest {

    @Test
    void eitherLimitEndsTheSearch() {
        AtomicLong clock = new AtomicLong(1_000);
        SpawnSearchBudget byAttempts = new SpawnSearchBudget(2, 10_000, clock::get);
        byAttempts.recordAttempt();
        assertFalse(byAttempts.expired());
        byAttempts.recordAttempt();
        assertTrue(byAttempts.expired());

        SpawnSearchBudget byTime = new SpawnSearchBudget(100, 500, clock::get);
        // 499 after creation the limit of 500 is not yet reached; one more reaches it.
        clock.addAndGet(499);
        assertFalse(byTime.expired());
        clock.addAndGet(1);
        assertTrue(byTime.expired());

        // Zero allowed attempts means the budget is expired before any attempt.
        assertTrue(new SpawnSearchBudget(0, 500, clock::get).expired());
    }
}
