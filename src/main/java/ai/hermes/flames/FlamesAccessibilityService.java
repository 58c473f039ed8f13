/*
 * Keeps a static handle to the connected accessibility service so other code can reach it while
 * the system has it bound. onServiceConnected sets the handle and onDestroy clears it.
 */
package ai.hermes.flames;

import android.accessibilityservice.AccessibilityService;
import android.view.accessibility.AccessibilityEvent;

public final class FlamesAccessibilityService extends AccessibilityService {

    /**
     * Null before the service connects and after it is destroyed, so every reader must check it
     * before use.
     */
    public static FlamesAccessibilityService instance = null;
    /** The package of the newest event, which the inspector channel reports. */
    public static volatile String lastEventPackage = null;

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        if (event != null) {
            CharSequence packageName = event.getPackageName();
            if (packageName != null) {
                lastEventPackage = packageName.toString();
            }
        }
    }

    @Override
    public void onInterrupt() {
    }

    @Override
    public void onServiceConnected() {
        super.onServiceConnected();
        instance = this;
    }

    @Override
    public void onDestroy() {
        instance = null;
        super.onDestroy();
    }
}
