/*
 * The quick tile's shared state. active drives how the tile looks; listening mirrors whether the
 * panel shows the tile; count is the app's posted notifications; pending holds a published state
 * no tile has drawn yet, and dirty marks that the tile has not been redrawn since a change.
 */
package unnamed;

public final class QuickTileStore {
    public volatile boolean active;
    public volatile boolean listening;
    public volatile int count;
    public volatile Boolean pending;
    public volatile boolean dirty;

    public void setCount(int count) {
        this.count = count;
    }
}
