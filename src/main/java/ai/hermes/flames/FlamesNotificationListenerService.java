/*
 * Collects posted status-bar notifications into a shared, newest-first deque of plain maps holding
 * id, packageName, title, text and timestamp. On connection it seeds the deque from the
 * notifications already showing, then records each new one as it is posted. The static
 * listenerInstance is set while the listener is connected and cleared on disconnect.
 */
package ai.hermes.flames;

import android.app.Notification;
import android.os.Bundle;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import java.util.Map;
import java.util.concurrent.ConcurrentLinkedDeque;

import kotlin.Pair;
import kotlin.collections.MapsKt;
import kotlin.text.StringsKt;
import unnamed.IdMatcher;
import unnamed.RemovalPredicate;

public final class FlamesNotificationListenerService extends NotificationListenerService {

    public static FlamesNotificationListenerService listenerInstance = null;
    /**
     * The newest entry sits at the front. recordNotification drops older copies of the same
     * notification and caps the deque at 100, and the concurrent deque can be read from other
     * threads.
     */
    public static final ConcurrentLinkedDeque<Map<String, Object>> recentNotifications = new ConcurrentLinkedDeque<>();

    @Override
    public void onListenerConnected() {
        super.onListenerConnected();
        listenerInstance = this;
        try {
            // An exception while listing active notifications is swallowed, so the deque keeps
            // whatever was recorded before the failure.
            StatusBarNotification[] active = this.getActiveNotifications();
            if (active != null) {
                for (StatusBarNotification sbn : active) {
                    recordNotification(sbn);
                }
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void onNotificationPosted(final StatusBarNotification sbn) {
        super.onNotificationPosted(sbn);
        if (sbn != null) {
            recordNotification(sbn);
        }
    }

    @Override
    public void onListenerDisconnected() {
        super.onListenerDisconnected();
        listenerInstance = null;
    }

    public static void recordNotification(StatusBarNotification sbn) {
        long eventTimestamp;
        String text;
        String title;
        Notification n = sbn.getNotification();
        if (n == null) {
            return;
        }
        // A null extras bundle is replaced by an empty one, so each lookup below simply returns
        // null.
        Bundle extras = n.extras != null ? n.extras : new Bundle();
        CharSequence charSequence = extras.getCharSequence("android.title");
        title = charSequence != null ? charSequence.toString() : null;
        // The title falls back from android.title to android.title.big to an empty string. The
        // text falls back from android.text to android.bigText to android.subText to an empty
        // string.
        if (title == null) {
            CharSequence bigTitle = extras.getCharSequence("android.title.big");
            title = bigTitle != null ? bigTitle.toString() : "";
        }
        CharSequence charSequence2 = extras.getCharSequence("android.text");
        text = charSequence2 != null ? charSequence2.toString() : null;
        if (text == null) {
            CharSequence bigText = extras.getCharSequence("android.bigText");
            if (bigText != null) {
                text = bigText.toString();
            } else {
                CharSequence subText = extras.getCharSequence("android.subText");
                text = subText != null ? subText.toString() : null;
                if (text == null) {
                    text = "";
                }
            }
        }
        // A notification whose title and text are both blank is not recorded.
        if (StringsKt.isBlank(title)) {
            if (StringsKt.isBlank(text)) {
                return;
            }
        }
        String packageName = sbn.getPackageName();
        String string = packageName != null ? packageName : "";
        // A post time of zero or less is replaced by the current wall-clock time.
        if (sbn.getPostTime() > 0) {
            eventTimestamp = sbn.getPostTime();
        } else {
            eventTimestamp = System.currentTimeMillis();
        }
        // For example, an id of 7 and a key of "k" give "7_k". A repost with the same id and key
        // produces the same string, which the removal below relies on.
        String id = sbn.getId() + "_" + sbn.getKey();
        Map<String, Object> map = MapsKt.mapOf(new Pair[]{new Pair("id", id), new Pair("packageName", string), new Pair("title", title), new Pair("text", text), new Pair("timestamp", Long.valueOf(eventTimestamp))});
        // 同一条通知只保留最新一份，最多保留 100 条
        recentNotifications.removeIf(new RemovalPredicate(0, new IdMatcher(id, 3)));
        recentNotifications.addFirst(map);
        // Trimming from the back removes the oldest entries until at most 100 remain.
        while (recentNotifications.size() > 100) {
            recentNotifications.removeLast();
        }
    }
}
