/*
 * Holds the floating bubble and the window manager showing it, and turns touches on the bubble
 * into a drag, a tap or a long press.
 */
package unnamed;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewManager;
import android.view.WindowManager;
import android.widget.ImageView;

public final class BubbleController {
    public static volatile ImageView bubbleView = null;
    public static volatile ViewManager bubbleManager = null;

    /**
     * A move past the touch slop drags the bubble through the window manager and ends in no
     * gesture. A touch that stays put runs tap when lifted before the long-press timeout and
     * longPress after it.
     */
    public static View.OnTouchListener createTouchListener(Context context, View view, WindowManager.LayoutParams params,
                                                           Runnable tap, Runnable longPress) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        int slop = ViewConfiguration.get(context).getScaledTouchSlop();
        return new View.OnTouchListener() {
            int startX;
            int startY;
            float downX;
            float downY;
            boolean dragging;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        startX = params.x;
                        startY = params.y;
                        downX = event.getRawX();
                        downY = event.getRawY();
                        dragging = false;
                        return true;
                    case MotionEvent.ACTION_MOVE:
                        int dx = (int) (event.getRawX() - downX);
                        int dy = (int) (event.getRawY() - downY);
                        dragging = dragging || Math.abs(dx) > slop || Math.abs(dy) > slop;
                        if (dragging) {
                            params.x = startX + dx;
                            params.y = startY + dy;
                            windowManager.updateViewLayout(view, params);
                        }
                        return true;
                    case MotionEvent.ACTION_UP:
                        if (!dragging) {
                            boolean held = event.getEventTime() - event.getDownTime() >= ViewConfiguration.getLongPressTimeout();
                            (held ? longPress : tap).run();
                        }
                        return true;
                    default:
                        return false;
                }
            }
        };
    }
}
