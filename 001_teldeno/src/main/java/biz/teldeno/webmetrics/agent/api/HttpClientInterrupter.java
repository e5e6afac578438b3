package biz.teldeno.webmetrics.agent.api;

import biz.teldeno.webmetrics.core.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * A watchdog: one daemon thread that regularly asks every watched {@link WebmetricsHttpClient}
 * to abort its requests that ran past the request timeout ({@link WebmetricsHttpClient#checkTimeout()}).
 * Clients are held weakly, so a client that is dropped without release() can still be collected.
 */
public class HttpClientInterrupter {

    private static final Log LOG = new Log(HttpClientInterrupter.class);

    private static final long CHECK_INTERVAL_MS = 250;

    /**
     * Guarded by its own monitor, as a WeakHashMap is not thread-safe.
     */
    private static final Set<WebmetricsHttpClient> clients =
            Collections.newSetFromMap(new WeakHashMap<WebmetricsHttpClient, Boolean>());

    private static Thread watchdog;

    private HttpClientInterrupter() {
    }

    public static void watch(WebmetricsHttpClient client) {
        synchronized (clients) {
            clients.add(client);
            // Started on the first watch, under the lock, so at most one watchdog runs.
            if (watchdog == null) {
                watchdog = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        watchLoop();
                    }
                }, "HttpClientInterrupter");
                // Daemon, so it never keeps the process alive.
                watchdog.setDaemon(true);
                watchdog.start();
            }
        }
    }

    public static void release(WebmetricsHttpClient client) {
        synchronized (clients) {
            clients.remove(client);
        }
    }

    private static void watchLoop() {
        while (true) {
            try {
                Thread.sleep(CHECK_INTERVAL_MS);
            } catch (InterruptedException e) {
                // Interruption is the only way the loop ends.
                return;
            }
            List<WebmetricsHttpClient> watched;
            synchronized (clients) {
                // A snapshot, so checks run without the lock and watch/release never wait on a
                // slow check; a client released mid-sweep may still be checked once.
                watched = new ArrayList<WebmetricsHttpClient>(clients);
            }
            for (WebmetricsHttpClient client : watched) {
                try {
                    client.checkTimeout();
                } catch (Throwable t) {
                    LOG.warn("Checking the request timeout failed", t);
                }
            }
        }
    }
}
