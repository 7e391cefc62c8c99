/*
 * Hands out request codes counting up from 1000. The AtomicInteger keeps each call's code distinct
 * across threads within one process.
 */
package net.calsazo.ShaikhAlzainMp3;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents that must not match one made before, since PendingIntents
 * whose intents differ only in extras are otherwise the same.
 */
public final class RequestCodes {

    private static final AtomicInteger NEXT = new AtomicInteger(1000);

    private RequestCodes() {
    }

    public static int next() {
        return NEXT.getAndIncrement();
    }
}
