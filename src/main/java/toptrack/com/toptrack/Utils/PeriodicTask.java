/*
 * Runs onTick on one background thread, first at once and then with a fixed delay of period
 * milliseconds between the end of one run and the start of the next, adding period to elapsed
 * after each tick. When duration is positive and elapsed reaches it, onFinished runs and the
 * schedule is cancelled. A duration of zero or less repeats until stop. start, stop and the tick
 * share the running flag and future.
 */
package toptrack.com.toptrack.Utils;

import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public abstract class PeriodicTask {

    private volatile boolean running = false;
    private ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
    private Future<?> future = null;

    private long period;
    private long duration;
    private long elapsed;

    public PeriodicTask(long period, long duration) {
        this.period = period;
        this.duration = duration;
        elapsed = 0;
    }

    protected abstract void onTick();

    protected abstract void onFinished();

    public synchronized void start() {
        if (!running) {
            this.running = true;

            future = executor.scheduleWithFixedDelay(new Runnable() {
                @Override
                public void run() {
                    onTick();
                    // Elapsed grows by period per tick, not by measured time: with period 1000 and
                    // duration 3000, the first tick makes it 1000 and the third makes it 3000,
                    // which calls onFinished.
                    elapsed += period;
                    if (duration > 0 && elapsed >= duration) {
                        onFinished();
                        // Waits until start has stored future. false lets the current run finish
                        // instead of interrupting it.
                        synchronized (PeriodicTask.this) {
                            future.cancel(false);
                            running = false;
                        }
                    }
                }
            }, 0, period, TimeUnit.MILLISECONDS);
        }
    }

    public void stop() {
        if (running) {
            future.cancel(false);
            running = false;
        }
    }

    public void restart() {
        start();
    }

    public void reset() {
        stop();
        // Clearing elapsed makes the next start count from zero; restart only calls start, so it
        // keeps the old elapsed.
        elapsed = 0;
    }

    public long getRemaining() {
        // A result of -1 marks a task with no duration limit.
        return duration <= 0 ? -1 : duration - elapsed;
    }

    public long getElapsedTime() {
        return elapsed;
    }

    public boolean isRunning() {
        return running;
    }
}
