package com.mivorio.dev605259.app891864;

import java.util.concurrent.atomic.AtomicInteger;

/** Request codes for PendingIntents, a new one each call, so that none replaces another. */
public final class IdGenerator {
    private static final AtomicInteger last = new AtomicInteger((int) (System.currentTimeMillis() & 0xfffffff));

    private IdGenerator() {
    }

    public static int next() {
        return last.incrementAndGet();
    }
}
