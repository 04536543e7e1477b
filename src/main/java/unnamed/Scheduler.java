package unnamed;

import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The program's timer (AppConfig.timer): runs tasks and fires numbered timers of listeners,
 * once after a delay or repeatedly, on one background thread.
 */
public final class Scheduler {
    /** Made on first use, so that nothing starts a thread before a timer is needed. */
    private Timer timer = null;
    /** The TimerTask of each scheduled Runnable, and of each listener timer by its key. */
    private final Hashtable tasks = new Hashtable();

    /** Runs the task after the delay, then every period ms if the period is above 0. */
    public final synchronized void schedule(final Runnable task, long delay, long period) {
        cancel(task);
        TimerTask timerTask = new TimerTask() {
            public void run() {
                task.run();
            }
        };
        tasks.put(task, timerTask);
        if (period > 0) {
            timer().schedule(timerTask, delay, period);
        } else {
            timer().schedule(timerTask, delay);
        }
    }

    /** Fires the listener's timer id every period ms, the first time one period from now. */
    public final synchronized void schedule(final TimerListener listener, final int id, long period) {
        String key = key(listener, id);
        TimerTask old = (TimerTask) tasks.remove(key);
        if (old != null) {
            old.cancel();
        }
        TimerTask timerTask = new TimerTask() {
            public void run() {
                listener.onTimerFired(id);
            }
        };
        tasks.put(key, timerTask);
        timer().schedule(timerTask, period, period);
    }

    public final synchronized void cancel(Runnable task) {
        TimerTask timerTask = (TimerTask) tasks.remove(task);
        if (timerTask != null) {
            timerTask.cancel();
        }
    }

    public final synchronized void cancel(TimerListener listener, int id) {
        TimerTask timerTask = (TimerTask) tasks.remove(key(listener, id));
        if (timerTask != null) {
            timerTask.cancel();
        }
    }

    private Timer timer() {
        if (timer == null) {
            timer = new Timer();
        }
        return timer;
    }

    private static String key(TimerListener listener, int id) {
        return System.identityHashCode(listener) + ":" + id;
    }
}
