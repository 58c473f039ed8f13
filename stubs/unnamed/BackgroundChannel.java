/*
 * Stand-in for the method-channel host's named channel. The app side sets handler and answers the
 * calls that send delivers; invoke carries calls the other way, to the UI side's peer. Calls made
 * before a peer is attached wait in order and reach it when it attaches, as the host buffers them.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

public final class BackgroundChannel {

    public interface Handler {
        void onCall(ChannelCall call, ReplyResult result);
    }

    public final String name;
    public Handler handler;
    private Handler peer;
    private final List<Object[]> waiting = new ArrayList<>();

    public BackgroundChannel(String name) {
        this.name = name;
    }

    /** Sends a call from the UI side to the app side's handler. */
    public void send(ChannelCall call, ReplyResult result) {
        if (handler == null) {
            result.notImplemented();
            return;
        }
        handler.onCall(call, result);
    }

    /** Sends a call from the app side to the UI side; callback may be null. */
    public void invoke(String method, Object arguments, ReplyResult callback) {
        ChannelCall call = new ChannelCall(method, arguments);
        if (peer == null) {
            waiting.add(new Object[]{call, callback});
            return;
        }
        peer.onCall(call, callback != null ? callback : IGNORED);
    }

    public void attachPeer(Handler peer) {
        this.peer = peer;
        for (Object[] pending : waiting) {
            invoke(((ChannelCall) pending[0]).method, ((ChannelCall) pending[0]).arguments, (ReplyResult) pending[1]);
        }
        waiting.clear();
    }

    private static final ReplyResult IGNORED = new ReplyResult() {
        @Override
        public void success(Object result) {
        }

        @Override
        public void error(String code, String message, Object details) {
        }

        @Override
        public void notImplemented() {
        }
    };
}
