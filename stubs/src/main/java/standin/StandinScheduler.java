// Stand-in for Paper's scheduler: tasks run on the server's ticks, async tasks on worker threads.
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.*;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

final class StandinScheduler implements BukkitScheduler {
    private static final class Task implements BukkitTask {
        private final Plugin plugin;
        private final Runnable runnable;
        private final long period;
        private long next;
        private volatile boolean cancelled;

        Task(Plugin plugin, Runnable runnable, long next, long period) {
            this.plugin = plugin;
            this.runnable = runnable;
            this.next = next;
            this.period = period;
        }

        @Override
        public void cancel() {
            cancelled = true;
        }

        void run() {
            try {
                runnable.run();
            } catch (Throwable e) {
                System.err.println("Task of " + plugin.getName() + " failed");
                e.printStackTrace();
            }
        }
    }

    private final List<Task> tasks = new ArrayList<>();
    private final ExecutorService async = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "standin-async");
        thread.setDaemon(true);
        return thread;
    });
    private long now;

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return add(new Task(plugin, task, now + 1, 0));
    }

    @Override
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        return add(new Task(plugin, task, now + Math.max(1, delay), Math.max(1, period)));
    }

    @Override
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        Task added = new Task(plugin, task, 0, 0);
        // Cancelling the returned task never stops it here; Paper skips an async task cancelled
        // before it starts.
        async.execute(added::run);
        return added;
    }

    private synchronized Task add(Task task) {
        tasks.add(task);
        return task;
    }

    void tick() {
        now++;
        for (Task task : due()) {
            if (!task.cancelled && task.plugin.isEnabled()) {
                task.run();
            }
            task.next = now + task.period;
            task.cancelled |= task.period == 0 || !task.plugin.isEnabled();
        }
    }

    private synchronized List<Task> due() {
        tasks.removeIf(task -> task.cancelled);
        return tasks.stream().filter(task -> task.next <= now).toList();
    }

    // Waits for the async tasks, then cancels the rest.
    void shutdown() {
        async.shutdown();
        try {
            async.awaitTermination(1, TimeUnit.MINUTES);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        synchronized (this) {
            tasks.forEach(Task::cancel);
            tasks.clear();
        }
    }
}
