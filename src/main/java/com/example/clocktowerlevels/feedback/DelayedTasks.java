/*
 * Counts queued tasks down once per server tick and runs each when its count reaches zero;
 * register must have been called for any queued task to fire.
 */
package com.example.clocktowerlevels.feedback;

import com.example.clocktowerlevels.ClocktowerLevelsMod;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;

/**
 * Tiny tick-scheduler that runs tasks after a given number of server ticks.
 */
public final class DelayedTasks {

    private DelayedTasks() {}

    private static final List<PendingTask> TASKS = new ArrayList<>();
    private static boolean registered = false;

    public static void register() {
        // Keeps a second call from adding another listener, which would decrement every task twice
        // per tick.
        if (registered) return;
        registered = true;
        ServerTickEvents.END_SERVER_TICK.register(server -> {
            if (TASKS.isEmpty()) return;
            Iterator<PendingTask> it = TASKS.iterator();
            // Due tasks are removed first and run afterwards, so a task calling runAfter adds to
            // TASKS outside the iteration. Example: runAfter(2, t) drops to 1, then 0, running t
            // at the end of the second tick.
            List<Runnable> ready = new ArrayList<>();
            while (it.hasNext()) {
                PendingTask t = it.next();
                t.remaining--;
                if (t.remaining <= 0) {
                    ready.add(t.task);
                    it.remove();
                }
            }
            for (Runnable r : ready) {
                // A throwing task is logged and the remaining ready tasks still run.
                try { r.run(); }
                catch (Exception e) {
                    ClocktowerLevelsMod.LOGGER.error("[{}] delayed task threw: {}",
                            "clocktower_levels", e.getMessage(), e);
                }
            }
        });
    }

    /** Run {@code task} after {@code ticks} more server ticks. */
    public static void runAfter(int ticks, Runnable task) {
        if (task == null) return;
        // Zero or negative delays run at once on the caller's thread.
        if (ticks <= 0) {
            task.run();
            return;
        }
        TASKS.add(new PendingTask(ticks, task));
    }

    private static final class PendingTask {
        int remaining;
        final Runnable task;
        PendingTask(int remaining, Runnable task) {
            this.remaining = remaining;
            this.task = task;
        }
    }
}
