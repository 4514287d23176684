/*
 * Gives every caller a fresh int code from one process-wide atomic counter, so codes differ across
 * threads too.
 */
package com.dorvezo.iza;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out PendingIntent request codes, a different one on every call. The sequence starts from
 * the clock, so a new process does not reuse the codes of PendingIntents an earlier one left with
 * the system.
 */
public final class RequestCodeGenerator {
    /**
     * The cast keeps the low 32 bits of the clock, so the start may be negative, and
     * incrementAndGet wraps past Integer.MAX_VALUE.
     */
    private static final AtomicInteger counter = new AtomicInteger((int) System.currentTimeMillis());

    private RequestCodeGenerator() {
    }

    public static int next() {
        return counter.incrementAndGet();
    }
}
