/*
 * Gives comparison tabs the connection sources, a tab-creation callback and a toolbar callback,
 * which the owning panel implements, plus one shared executor.
 */
package t3.datacomp.ui;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import t3.utils.Daemon3TThread;
import t3.utils.connman.ConnectionManager;
import t3.utils.connman.ConnectionPool;

public abstract class CompareSyncController {

    public abstract ConnectionManager getConnectionManager();

    public abstract ConnectionPool getConnectionPool();

    /**
     * Static, so every controller submits work to the same fixed pool of four threads.
     */
    private static final ExecutorService executorService = Executors.newFixedThreadPool(4, Daemon3TThread.getFactory("DataComp.executor"));

    public ExecutorService getExecutorService() {
        return executorService;
    }

    public abstract void createResultsTabs(ComparisonSet comparisonSet);

    public abstract void enableToolbarItems();

}
