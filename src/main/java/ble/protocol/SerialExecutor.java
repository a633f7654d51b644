/*
 * Runs tasks synchronously on the calling thread, one at a time in submission order. A task
 * submitted from inside a running task is queued rather than nested.
 */
package ble.protocol;

import java.util.ArrayList;
import java.util.concurrent.Executor;

public class SerialExecutor implements Executor {

    private ArrayList<Runnable> tasks = new ArrayList<Runnable>();
    private boolean running = false;

    @Override
    public void execute(Runnable r) {
        tasks.add(r);
        // A re-entrant call returns here, and the loop already draining the list runs the queued
        // task after the current one.
        if (running) {
            return;
        }
        while (!tasks.isEmpty()) {
            Runnable item = tasks.remove(0);
            running = true;
            item.run();
            running = false;
        }
    }
}
