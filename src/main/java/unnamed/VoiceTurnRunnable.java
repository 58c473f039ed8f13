/*
 * Tells the UI side over the action channel to start (kind 0) or cancel (kind 1) a voice turn.
 */
package unnamed;

public final class VoiceTurnRunnable implements Runnable {
    public final BackgroundChannel channel;
    public final int kind;

    public VoiceTurnRunnable(BackgroundChannel channel, int kind) {
        this.channel = channel;
        this.kind = kind;
    }

    @Override
    public void run() {
        channel.invoke("onActionReceived", kind == 0 ? "voice_input" : "cancel_voice", null);
    }
}
