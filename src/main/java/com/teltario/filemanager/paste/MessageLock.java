/*
 * Blocks a thread in lock until another thread calls unlock, using one shared static semaphore;
 * both calls log the current thread.
 */
package com.teltario.filemanager.paste;

import android.util.Log;

import java.util.concurrent.Semaphore;

public class MessageLock {
    /**
     * Starts with zero permits, so unlocks made before a lock are stored for later lock calls.
     */
    private static final Semaphore semaphore = new Semaphore(0, true);

    public static void lock() {
        Log.d("[Msg]", "Lock: " +Thread.currentThread().toString());
        try {
            semaphore.acquire();
        } catch(InterruptedException e) {
            e.printStackTrace();
            Thread.currentThread().interrupt();
        }
    }

    public static void unlock() {
        Log.d("[Msg]", "Unlock: " +Thread.currentThread().toString());
        semaphore.release();
    }
}
