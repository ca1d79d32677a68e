/*
 * A shared atomic counter gives each call its own code, even across threads.
 */
package com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura;

import java.util.concurrent.atomic.AtomicInteger;

/** Hands out request codes that no earlier PendingIntent of this process used. */
public final class RequestCodes {
    private static final AtomicInteger lastCode = new AtomicInteger(1000);

    private RequestCodes() {
    }

    public static int next() {
        // The first call returns 1001.
        return lastCode.incrementAndGet();
    }
}
