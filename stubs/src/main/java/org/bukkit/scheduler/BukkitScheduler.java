// Stand-in for the Paper API's scheduler. Delays and periods count server ticks; a delay under one
// tick runs on the next tick. Sync tasks run on the tick thread, async ones on another thread.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;

import org.bukkit.plugin.Plugin;

public class BukkitScheduler {

    private final class Task implements BukkitTask {
        private final Plugin plugin;
        private final Runnable body;
        private final boolean async;
        private final long period;
        private long due;
        private volatile boolean cancelled;

        private Task(Plugin plugin, Runnable body, boolean async, long delay, long period) {
            this.plugin = plugin;
            this.body = body;
            this.async = async;
            this.period = period;
            this.due = currentTick + Math.max(1, delay);
        }

        @Override
        public void cancel() {
            cancelled = true;
        }

        @Override
        public boolean isCancelled() {
            return cancelled;
        }

        private void runGuarded() {
            try {
                body.run();
            } catch (Throwable t) {
                java.util.logging.Logger.getLogger(plugin.getName()).log(Level.WARNING, "Task threw an exception", t);
            }
        }
    }

    private final List<Task> tasks = new ArrayList<>();
    /**
     * All async tasks share one thread, so they never overlap; Paper runs them on a pool where
     * they can.
     */
    private final ExecutorService asyncPool = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "Async Scheduler");
        t.setDaemon(true);
        return t;
    });
    private final AtomicInteger asyncPending = new AtomicInteger();
    private volatile long currentTick;

    /**
     * Unlike Paper, this accepts tasks from a plug-in that is not enabled instead of throwing.
     */
    private synchronized BukkitTask add(Plugin plugin, Runnable body, boolean async, long delay, long period) {
        Task task = new Task(plugin, body, async, delay, period);
        tasks.add(task);
        return task;
    }

    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return add(plugin, task, false, 0, 0);
    }

    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return add(plugin, task, false, delay, 0);
    }

    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        // A zero or negative period repeats every tick here; Paper runs a negative period only
        // once.
        return add(plugin, task, false, delay, Math.max(1, period));
    }

    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        return add(plugin, task, true, 0, 0);
    }

    public BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period) {
        return add(plugin, task, true, delay, Math.max(1, period));
    }

    /** Runs one server tick: every task due now, in the order it was scheduled. */
    public void tick() {
        List<Task> due = new ArrayList<>();
        synchronized (this) {
            currentTick++;
            tasks.removeIf(Task::isCancelled);
            for (Task task : tasks) {
                if (task.due <= currentTick) {
                    due.add(task);
                    task.due += task.period;
                }
            }
            tasks.removeIf(t -> t.period == 0 && due.contains(t));
        }
        for (Task task : due) {
            if (task.isCancelled()) continue;
            if (task.async) {
                asyncPending.incrementAndGet();
                asyncPool.execute(() -> {
                    try {
                        task.runGuarded();
                    } finally {
                        asyncPending.decrementAndGet();
                    }
                });
            } else {
                task.runGuarded();
            }
        }
    }

    /** Waits until no async task is running or queued. */
    public void awaitAsync() {
        while (asyncPending.get() > 0) {
            Thread.onSpinWait();
        }
    }

    public synchronized void cancelTasks(Plugin plugin) {
        tasks.stream().filter(t -> t.plugin == plugin).forEach(Task::cancel);
        tasks.removeIf(Task::isCancelled);
    }

    public void shutdown() {
        asyncPool.shutdown();
    }
}
