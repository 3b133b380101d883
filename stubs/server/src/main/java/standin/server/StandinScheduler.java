// Stand-in for the host server: tasks run by the tick counter, sync ones on the main thread, async ones on a small pool.
package standin.server;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

public final class StandinScheduler implements BukkitScheduler {
    private final class Task implements BukkitTask {
        final Plugin plugin;
        final Runnable runnable;
        final boolean async;
        final long period; // 0: runs once
        long nextTick;
        boolean done;
        volatile boolean cancelled;

        Task(Plugin plugin, Runnable runnable, boolean async, long delay, long period) {
            this.plugin = plugin;
            this.runnable = runnable;
            this.async = async;
            this.period = period;
            this.nextTick = currentTick + Math.max(1, delay);
        }

        @Override public void cancel() { cancelled = true; }
        @Override public boolean isCancelled() { return cancelled; }

        void run() {
            if (cancelled) return;
            try {
                runnable.run();
            } catch (Throwable t) {
                log.log(Level.WARNING, "Task of " + plugin.getName() + " threw an exception", t);
            }
        }
    }

    private final Logger log;
    private final List<Task> tasks = new ArrayList<>();
    private final ExecutorService pool;
    private volatile long currentTick;

    StandinScheduler(Logger log) {
        this.log = log;
        AtomicInteger n = new AtomicInteger();
        this.pool = Executors.newFixedThreadPool(3, r -> {
            Thread t = new Thread(r, "Standin Async Task #" + n.incrementAndGet());
            t.setDaemon(true);
            return t;
        });
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return add(new Task(plugin, task, false, 1, 0));
    }

    @Override
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        return add(new Task(plugin, task, false, delay, Math.max(1, period)));
    }

    @Override
    public BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period) {
        return add(new Task(plugin, task, true, delay, Math.max(1, period)));
    }

    private synchronized Task add(Task task) {
        tasks.add(task);
        return task;
    }

    /** Advances the tick counter, hands due async tasks to the pool and runs due sync tasks here. */
    void tick() {
        List<Task> due = new ArrayList<>();
        synchronized (this) {
            currentTick++;
            tasks.removeIf(t -> t.cancelled);
            for (Task t : tasks) {
                if (t.nextTick > currentTick) continue;
                due.add(t);
                if (t.period > 0) t.nextTick = currentTick + t.period; else t.done = true;
            }
            tasks.removeIf(t -> t.done);
        }
        for (Task t : due) {
            if (!t.async) {
                t.run();
            } else if (!pool.isShutdown()) {
                pool.execute(t::run);
            }
        }
    }

    synchronized void cancelTasks(Plugin plugin) {
        for (Task t : tasks) if (t.plugin == plugin) t.cancelled = true;
        tasks.removeIf(t -> t.cancelled);
    }

    void shutdown() {
        pool.shutdown();
        try {
            if (!pool.awaitTermination(5, TimeUnit.SECONDS)) pool.shutdownNow();
        } catch (InterruptedException e) {
            pool.shutdownNow();
            Thread.currentThread().interrupt();
        }
    }
}
