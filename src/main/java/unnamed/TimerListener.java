package unnamed;

/**
 * Told when a timer it scheduled on AppConfig.timer fires.
 */
public interface TimerListener {
    void onTimerFired(int timerId);
}
