package com.zensarel.KissFM.Appleton;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out a new request code for each PendingIntent, so no two share their extras.
 */
final class RequestCodes {
    private static final AtomicInteger next = new AtomicInteger(1000);

    private RequestCodes() {}

    static int nextCode() {
        return next.getAndIncrement();
    }
}
