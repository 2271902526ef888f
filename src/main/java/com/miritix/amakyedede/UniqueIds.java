/*
 * Hands out increasing int codes from one process-wide atomic counter, seeded with the epoch
 * seconds at class load.
 */
package com.miritix.amakyedede;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents. The counter starts from the clock, so codes handed out by
 * an earlier process, whose PendingIntents may still be pending, are not given out again soon.
 */
public final class UniqueIds {
    private static final AtomicInteger NEXT =
            new AtomicInteger((int) (System.currentTimeMillis() / 1000));

    private UniqueIds() {
    }

    /**
     * A code no earlier call of this process returned.
     */
    public static int next() {
        // getAndIncrement is atomic, so concurrent callers never receive the same value. It wraps
        // to negative values past Integer.MAX_VALUE.
        return NEXT.getAndIncrement();
    }
}
