/*
 * Publishes the voice-turn state to the quick tile: a listening tile is redrawn at once, otherwise
 * the state waits in pending and the tile stays marked dirty.
 */
package unnamed;

import android.app.NotificationManager;
import android.content.Context;

import ai.hermes.flames.FlamesQuickTile;

public final class QuickTileState {

    public static void publish(boolean listening) {
        QuickTileStore state = FlamesQuickTile.tileState;
        state.active = listening;
        FlamesQuickTile tile = FlamesQuickTile.tileInstance;
        if (tile != null) {
            state.pending = null;
            tile.refreshTile();
        } else {
            state.pending = listening;
            state.dirty = true;
        }
    }

    /** How many of the app's notifications are showing. */
    public static int count(Context context) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        return manager != null ? manager.getActiveNotifications().length : 0;
    }
}
