/*
 * Runs ConnectionPoolManager.clearIdle on a background timer. Each schedule call adds another
 * repeating task to the same timer thread.
 */
package CaltaRia;

import java.util.Timer;
import java.util.TimerTask;

/**
 * The background timer that clears the idle connections of all pools.
 */
class PoolTimer
{
    /**
     * true makes the thread a daemon, so the timer never keeps the JVM running.
     */
    private final Timer timer = new Timer("PoolTimer", true);

    public void schedule(long delay, long period)
    {
        timer.schedule(new TimerTask()
        {
            @Override
            public void run()
            {
                ConnectionPoolManager.getInstance().clearIdle();
            }
        }, delay, period);
    }
}
