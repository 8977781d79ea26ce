package unnamed;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One background thread for the keyboard's file work, so loads and saves run in order.
 */
public final class ExecutorHolder {
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "keyboard-io");
        thread.setDaemon(true);
        return thread;
    });

    private ExecutorHolder() {
    }

    public static ExecutorService executor() {
        return EXECUTOR;
    }
}
