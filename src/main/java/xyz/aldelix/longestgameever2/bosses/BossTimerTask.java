/*
 * Timer task that adds one to its BossManager's mTimeCounter each time it runs, which BossManager
 * schedules every second.
 */
package xyz.aldelix.longestgameever2.bosses;

import java.util.TimerTask;

class BossTimerTask extends TimerTask {

    final BossManager bossManager;

    BossTimerTask(final BossManager bossManager) {
        super();
        this.bossManager = bossManager;
    }

    @Override
    public void run() {
        bossManager.mTimeCounter.incrementAndGet();
    }
}
