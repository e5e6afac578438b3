/*
 * Runs WorkUnit tasks on one shared pool of 100 threads and tracks how many are active, submitted
 * and finished. submitWork counts a unit before queuing it; a WorkUnit calls
 * reportWorkUnitCompleted after sending its data, which updates the counts and logs them.
 */
package biz.teldeno.webmetrics.core.websocket.server;

import biz.teldeno.webmetrics.core.websocket.WSLogger;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class WorkManager {

    private static final WorkManager INSTANCE = new WorkManager();
    ExecutorService executorService;

    AtomicInteger activeWorkUnitCount = new AtomicInteger();
    AtomicInteger totalWorkUnitNQ = new AtomicInteger();
    AtomicInteger totalWorkUnitDQ = new AtomicInteger();

    public static WorkManager getInstance() {
        return INSTANCE;
    }

    private WorkManager() {
        // Extra submissions wait in the pool's unbounded queue while all 100 threads are busy.
        executorService = Executors.newFixedThreadPool(100);
    }

    public void submitWork(WorkUnit workUnit) {
        activeWorkUnitCount.incrementAndGet();
        totalWorkUnitNQ.incrementAndGet();
        executorService.execute(workUnit);
    }

    public void reportWorkUnitCompleted() {
        activeWorkUnitCount.decrementAndGet();
        totalWorkUnitDQ.incrementAndGet();

        String logMsg = String.format("Current Active Work Units: %d Total NQ: %d Total DQ: %d", activeWorkUnitCount.get(), totalWorkUnitNQ.get(), totalWorkUnitDQ.get());
        WSLogger.log(logMsg);

    }
}
