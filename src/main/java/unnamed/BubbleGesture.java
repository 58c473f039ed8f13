/*
 * What a bubble gesture asks of the background service: kind 0 (tap) starts a voice turn, kind 1
 * (long press) hides the bubble.
 */
package unnamed;

import android.app.Service;
import android.content.Intent;

import ai.hermes.flames.FlamesBackgroundService;

public final class BubbleGesture implements Runnable {
    public final Service service;
    public final int kind;

    public BubbleGesture(Service service, int kind) {
        this.service = service;
        this.kind = kind;
    }

    @Override
    public void run() {
        Intent intent = new Intent(service, FlamesBackgroundService.class);
        intent.setAction(kind == 0 ? "ai.hermes.flames.action.VOICE_INPUT" : "ai.hermes.flames.action.HIDE_BUBBLE");
        service.startService(intent);
    }
}
