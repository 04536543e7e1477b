package unnamed;

import java.util.Timer;
import java.util.TimerTask;

/**
 * There is one shared timer and at most one pending repeat task across all keys.
 */
public final class KeyRepeater {

  private static final Timer timer = new Timer();
  private static volatile TimerTask repeatTask;

  public static final void setRepeatTask (TimerTask repeatTask) {
    KeyRepeater.repeatTask = repeatTask;
  }

  public static final synchronized void start(final int keyCode, final DisplayManager eventReceiver, final boolean isDirectional) {
    try {
      // A canvas that repeats keys itself gets no timer.
      if (eventReceiver.hasRepeatEvents()) {
        return;
      }
      
      // Pressing a new key cancels the previous key's repeats.
      if (repeatTask != null) {
        repeatTask.cancel();
        repeatTask = null;
      }

      repeatTask = new TimerTask() {
        public final void run() {
          // Keys other than navigation keys are repeated only once.
          if (!isDirectional) {
            // The task detaches itself before its only keyRepeated call, unless a newer press
            // has stored its own task since.
            synchronized (KeyRepeater.class) {
              if (repeatTask == this) {
                KeyRepeater.setRepeatTask(null);
              }
            }
            cancel();
          }
          
          eventReceiver.keyRepeated(keyCode);
        }
      };

      // first repeat after one second, then every 250ms
      timer.schedule(repeatTask, 1000, 250);
    }
    catch (Exception err) {
      Log.error("Exception in KeyRepeater.KeyPressed", err);
    }
  }

  /**
   * Returns true if no repeat was pending, and false after cancelling one.
   */
  public static final synchronized boolean stop(int keyCode, DisplayManager eventReceiver) {
    try {
      if (repeatTask == null) {
        return true; // Ignore the Up
      }
      
      repeatTask.cancel();
      repeatTask = null;
    }
    catch (Exception err) {
      Log.error("Exception in KeyRepeater.KeyReleased", err);
    }

    return false;
  }

}
