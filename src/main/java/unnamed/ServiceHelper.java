/*
 * Tears down what the background service holds beyond its notification.
 */
package unnamed;

import android.os.PowerManager;

import ai.hermes.flames.FlamesBackgroundService;

public final class ServiceHelper {

    /** Releases the service's wake lock when one is held, and forgets it. */
    public static void release() {
        PowerManager.WakeLock lock = FlamesBackgroundService.wakeLock;
        FlamesBackgroundService.wakeLock = null;
        if (lock != null && lock.isHeld()) {
            lock.release();
        }
    }
}
