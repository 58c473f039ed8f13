/*
 * Stand-in for the method-channel host activity (the Flutter embedding is not served). onCreate
 * asks the subclass to register its channels; channel(name) gives the one channel of that name to
 * the app and to the UI side alike.
 */
package unnamed;

import android.app.Activity;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public abstract class ChannelActivity extends Activity {

    private final Map<String, BackgroundChannel> channels = new HashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        configureChannels();
    }

    /** Registers the handlers of this activity's channels. */
    protected abstract void configureChannels();

    public BackgroundChannel channel(String name) {
        return channels.computeIfAbsent(name, BackgroundChannel::new);
    }
}
