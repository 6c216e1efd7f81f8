/*
 * Probes a range of hosts on one subnet, each in its own thread, with at most 60 in a batch. The
 * constructor fills the pending host list. run drains that list from the front, starts a
 * HostScanTask for each host, and blocks until every thread it started has been joined. run holds
 * the worker's own lock for its whole duration, so a second call on the same worker waits for the
 * first to finish.
 */
package com.teltario.filemanager.samba;

import android.util.Log;

import java.util.ArrayList;

class LanScanWorker implements Runnable {

    final LanScanner scanner;
    private volatile ArrayList<Thread> threads;
    private final int maxThreads = 60;
    /**
     * Counts the threads started in the current batch. Each join loop decrements it once per
     * thread, whether or not that thread was still alive.
     */
    private int activeThreads = 0;
    private volatile ArrayList<String> pendingHosts = new ArrayList<String>();

    LanScanWorker(LanScanner scanner, String firstLanSection,
            int lowerLimitation, int higherLimitation) {
        this.scanner = scanner;
        threads = new ArrayList<Thread>();
        for (int i = lowerLimitation; i < higherLimitation; i++) {
            String host = firstLanSection + "." + i;
            if (!scanner.subnet.equals(host)) {
                pendingHosts.add(host);
            }
        }
    }

    @Override
    public void run() {
        synchronized (LanScanWorker.this) {
            try {
                while (pendingHosts.size() > 0) {
                    // On reaching 60 threads, waits for the whole batch to finish, which brings
                    // the count back to zero, and then starts a new thread list.
                    while (activeThreads >= maxThreads) {
                        Log.d("ScanLanNetworkPC", "over ======Max threads,stop now----");
                        for (Thread thread : threads) {
                            if (!thread.getState().equals(Thread.State.TERMINATED))
                                thread.join();
                            activeThreads--;
                        }
                        threads = new ArrayList<Thread>();
                    }
                    
                    Thread thread = new Thread(new HostScanTask(LanScanWorker.this,
                            pendingHosts.remove(0)));
                    thread.start();
                    activeThreads++;
                    threads.add(thread);

                    // After the last host is dispatched, joins the final batch, so run returns
                    // only once all probes have ended.
                    if (pendingHosts.size() == 0) {
                        for (Thread t : threads) {
                            if (!t.getState().equals(Thread.State.TERMINATED)) {
                                t.join();
                            }
                            activeThreads--;
                        }
                    }
                }
            } catch (Exception e) {
                // Any exception, such as an interrupt during a join, ends the whole loop and
                // leaves the remaining hosts unprobed.
                e.printStackTrace();
            }
        }
    }
}
