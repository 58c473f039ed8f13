/*
 * Collects a notification's parts in fields and builds the platform Notification from them.
 * notification carries the small icon and the flags that setFlag sets, which build copies over.
 */
package unnamed;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.drawable.Icon;

public final class NotificationBuilder {
    /** Longer titles and texts are cut to this many characters. */
    public static final int MAX_TEXT_LENGTH = 5 * 1024;

    public final Context context;
    public final String channelId;
    public final Notification notification = new Notification();
    public CharSequence contentTitle;
    public CharSequence contentText;
    public PendingIntent contentIntent;
    public int priority;
    private final Notification.Builder builder;

    public NotificationBuilder(Context context, String channelId) {
        this.context = context;
        this.channelId = channelId;
        this.builder = new Notification.Builder(context, channelId);
    }

    public static CharSequence sanitize(CharSequence text) {
        if (text != null && text.length() > MAX_TEXT_LENGTH) {
            return text.subSequence(0, MAX_TEXT_LENGTH);
        }
        return text;
    }

    public void setFlag(int mask, boolean enabled) {
        notification.flags = enabled ? notification.flags | mask : notification.flags & ~mask;
    }

    public void addAction(int icon, CharSequence title, PendingIntent intent) {
        builder.addAction(new Notification.Action.Builder(Icon.createWithResource(context, icon), sanitize(title), intent).build());
    }

    @SuppressWarnings("deprecation")
    public Notification build() {
        Notification built = builder.setContentTitle(contentTitle)
                .setContentText(contentText)
                .setSmallIcon(notification.icon)
                .setContentIntent(contentIntent)
                .setPriority(priority)
                .build();
        built.flags |= notification.flags;
        return built;
    }
}
