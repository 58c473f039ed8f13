/*
 * Runs the app's foreground service. The action string of each start intent decides what it does,
 * and it keeps one notification with id 9001 on screen whose Voice Input, Quick Status and Stop
 * buttons lead back into this service or MainActivity. Title and text live in instance fields, so
 * each action rebuilds the notification from the latest values. A floating microphone bubble is
 * drawn as a system overlay and tracked through static fields of BubbleController, which the hide
 * path and onDestroy tear down the same way. Static volatile flags share state with the other
 * classes: MainActivity clears actionChannel and writes appResumed, and FlamesQuickTile reads
 * foregroundActive.
 */
package ai.hermes.flames;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.graphics.PixelFormat;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewManager;
import android.view.WindowManager;
import android.widget.ImageView;

import java.util.Collection;
import java.util.Iterator;

import kotlin.collections.CollectionsKt;
import unnamed.BackgroundChannel;
import unnamed.BubbleController;
import unnamed.BubbleGesture;
import unnamed.NotificationBuilder;
import unnamed.QuickTileState;
import unnamed.ServiceHelper;
import unnamed.VoiceTurnRunnable;

public final class FlamesBackgroundService extends Service {

    /**
     * Cleared by MainActivity.onDestroy; while it is null, the voice and cancel actions only post
     * a not-running message instead of posting work.
     */
    public static volatile BackgroundChannel actionChannel = null;
    public boolean bubbleShown = false;
    /**
     * Written by MainActivity.onResume and onPause to mirror whether the activity is in the
     * foreground.
     */
    public static volatile boolean appResumed = false;
    /**
     * These two texts survive across start commands on the same service instance. START_SERVICE
     * and UPDATE_NOTIFICATION replace them from extras, and the voice actions overwrite the text.
     */
    public String notificationTitle = "Flames Agent Active";
    public String notificationText = "Listening and ready in background";
    /**
     * Set true each time a branch calls startForegroundCompat and cleared on stop and destroy;
     * FlamesQuickTile.onTileRemoved reads it to decide whether to send a cancel.
     */
    public static volatile boolean foregroundActive = false;
    public static PowerManager.WakeLock wakeLock = null;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The channel id must match the one buildNotification passes to NotificationBuilder, since
        // every notification here is posted to this channel.
        NotificationChannel channel = new NotificationChannel("flames_agent_foreground", "Flames Agent Background Service", NotificationManager.IMPORTANCE_LOW);
        channel.setDescription("Keeps Flames Agent running with action controls");
        channel.setShowBadge(false);
        Object notificationChannel = getSystemService("notification");
        // If the service is missing or of another type the result is null, and the channel is
        // simply not created.
        NotificationManager manager = notificationChannel instanceof NotificationManager ? (NotificationManager) notificationChannel : null;
        if (manager != null) {
            manager.createNotificationChannel(channel);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String stringExtra3;
        // A null intent or a null action falls back to START_SERVICE, so a start without an action
        // still enters the foreground with the current texts.
        String action = intent != null ? intent.getAction() : null;
        if (action == null) {
            action = "ai.hermes.flames.action.START_SERVICE";
        }
        switch(action) {
            case "ai.hermes.flames.action.STOP_SERVICE" :
                // Releases ServiceHelper and clears the shared flag, publishes the inactive tile
                // only when the tile is not itself marked active, then drops the notification and
                // ends the service. This branch returns START_NOT_STICKY, where every other branch
                // returns START_STICKY.
                ServiceHelper.release();
                this.bubbleShown = false;
                foregroundActive = false;
                if (!FlamesQuickTile.tileState.active) {
                    QuickTileState.publish(false);
                }
                stopForeground(STOP_FOREGROUND_REMOVE);
                stopSelf();
                return START_NOT_STICKY;
            case "ai.hermes.flames.action.SHOW_BUBBLE" :
                // Entering the foreground first means the notification is shown even when the
                // overlay below is skipped or fails.
                startForegroundCompat(buildNotification(this.notificationTitle, this.notificationText));
                foregroundActive = true;
                // Two gesture callbacks, variants 0 and 1, are handed to the touch listener that
                // BubbleController builds for the bubble.
                BubbleGesture bubbleGesture = new BubbleGesture(this, 0);
                BubbleGesture bubbleGesture2 = new BubbleGesture(this, 1);
                try {
                    if (Settings.canDrawOverlays(this)) {
                        // Without overlay permission nothing is drawn. An existing bubble is left
                        // as it is, so repeated SHOW_BUBBLE starts never stack overlays.
                        if (BubbleController.bubbleView == null) {
                            Object systemService = getSystemService("window");
                            WindowManager windowManager = systemService instanceof WindowManager ? (WindowManager) systemService : null;
                            if (windowManager == null) {
                                return START_STICKY;
                            }
                            // The bubble is a 56 dp square placed 120 dp from the top. At a
                            // density of 2.0 that is 112 by 112 px at y = 240, and the int cast
                            // truncates any fraction.
                            int applyDimension = (int) TypedValue.applyDimension(android.util.TypedValue.COMPLEX_UNIT_DIP, 56.0f, getResources().getDisplayMetrics());
                            ImageView imageView = new ImageView(this);
                            imageView.setImageResource(android.R.drawable.ic_btn_speak_now);
                            imageView.setScaleType(ImageView.ScaleType.CENTER);
                            imageView.setAlpha(0.95f);
                            GradientDrawable gradientDrawable = new GradientDrawable();
                            gradientDrawable.setShape(GradientDrawable.OVAL);
                            gradientDrawable.setColor(-16744320);
                            imageView.setBackground(gradientDrawable);
                            WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams(applyDimension, applyDimension, WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, PixelFormat.TRANSLUCENT);
                            layoutParams.gravity = Gravity.TOP | Gravity.START;
                            layoutParams.x = 0;
                            layoutParams.y = (int) TypedValue.applyDimension(android.util.TypedValue.COMPLEX_UNIT_DIP, 120.0f, getResources().getDisplayMetrics());
                            imageView.setOnTouchListener(BubbleController.createTouchListener(this, imageView, layoutParams, bubbleGesture, bubbleGesture2));
                            // The statics are set only after addView succeeds, so if addView
                            // throws, no stale reference is left for HIDE_BUBBLE or onDestroy to
                            // remove.
                            windowManager.addView(imageView, layoutParams);
                            BubbleController.bubbleManager = windowManager;
                            BubbleController.bubbleView = imageView;
                        }
                    }
                    return START_STICKY;
                } catch (Exception e) {
                }
                return START_STICKY;
            case "ai.hermes.flames.action.HIDE_BUBBLE" :
                if (!foregroundActive) {
                    startForegroundCompat(buildNotification(this.notificationTitle, this.notificationText));
                    foregroundActive = true;
                }
                // The static reference is cleared before removeView so the state resets even if
                // removal throws; the finally clears the manager for the same reason.
                ImageView bubble = BubbleController.bubbleView;
                BubbleController.bubbleView = null;
                try {
                    if (bubble != null) {
                        ViewManager bubbleManager = BubbleController.bubbleManager;
                        if (bubbleManager != null) {
                            bubbleManager.removeView(bubble);
                        }
                    }
                } catch (Exception e) {
                } finally {
                    BubbleController.bubbleManager = null;
                }
                this.bubbleShown = false;
                // Reposting id 9001 replaces the foreground notification rather than adding a
                // second one.
                Object notificationManager = getSystemService("notification");
                NotificationManager manager3 = notificationManager instanceof NotificationManager ? (NotificationManager) notificationManager : null;
                if (manager3 != null) {
                    manager3.notify(9001, buildNotification(this.notificationTitle, this.notificationText));
                }
                return START_STICKY;
            case "ai.hermes.flames.action.UPDATE_NOTIFICATION" :
                if (intent != null) {
                    // A missing extra keeps the previous value. For example, extra_title "Busy"
                    // with no extra_content changes only the title.
                    stringExtra3 = intent.getStringExtra("extra_title");
                    if (stringExtra3 == null) {
                        stringExtra3 = this.notificationTitle;
                    }
                    this.notificationTitle = stringExtra3;
                }
                if (intent != null) {
                    stringExtra3 = intent.getStringExtra("extra_content");
                    if (stringExtra3 == null) {
                        stringExtra3 = this.notificationText;
                    }
                    this.notificationText = stringExtra3;
                }
                Notification notification = buildNotification(this.notificationTitle, this.notificationText);
                // When the service is already in the foreground, a plain notify with the same id
                // updates the content; otherwise the new notification starts the foreground.
                if (foregroundActive) {
                    Object nsvc = getSystemService("notification");
                    NotificationManager manager2 = nsvc instanceof NotificationManager ? (NotificationManager) nsvc : null;
                    if (manager2 != null) {
                        manager2.notify(9001, notification);
                        return START_STICKY;
                    }
                } else {
                    startForegroundCompat(notification);
                    foregroundActive = true;
                }
                return START_STICKY;
            case "ai.hermes.flames.action.VOICE_INPUT" :
                // Every voice start re-enters the foreground, which a start made through
                // startForegroundService, as the tile's is, must do promptly.
                startForegroundCompat(buildNotification(this.notificationTitle, this.notificationText));
                foregroundActive = true;
                BackgroundChannel channel = actionChannel;
                if (channel != null) {
                    // Variant 0 of VoiceTurnRunnable is posted to the main looper and runs later
                    // on the main thread; this branch does not wait for it.
                    new Handler(Looper.getMainLooper()).post(new VoiceTurnRunnable(channel, 0));
                    // The new text stays in the field, so later notifications from any action keep
                    // showing it until something replaces it.
                    this.notificationText = "Voice turn running";
                } else {
                    this.notificationText = "Flames is not running - open it once to enable voice turns";
                }
                Object voiceSvc = getSystemService("notification");
                NotificationManager voiceNm = voiceSvc instanceof NotificationManager ? (NotificationManager) voiceSvc : null;
                if (voiceNm != null) {
                    voiceNm.notify(9001, buildNotification(this.notificationTitle, this.notificationText));
                    return START_STICKY;
                }
                return START_STICKY;
            case "ai.hermes.flames.action.CANCEL_VOICE" :
                startForegroundCompat(buildNotification(this.notificationTitle, this.notificationText));
                foregroundActive = true;
                BackgroundChannel cancelChannel = actionChannel;
                if (cancelChannel != null) {
                    // Mirrors the voice branch, but posts variant 1 of VoiceTurnRunnable and
                    // writes different texts.
                    new Handler(Looper.getMainLooper()).post(new VoiceTurnRunnable(cancelChannel, 1));
                    this.notificationText = "Voice turn cancelled";
                } else {
                    this.notificationText = "Flames is not running - nothing to cancel";
                }
                Object cancelSvc = getSystemService("notification");
                NotificationManager cancelNm = cancelSvc instanceof NotificationManager ? (NotificationManager) cancelSvc : null;
                if (cancelNm != null) {
                    cancelNm.notify(9001, buildNotification(this.notificationTitle, this.notificationText));
                    return START_STICKY;
                }
                return START_STICKY;
            case "ai.hermes.flames.action.START_SERVICE" :
                if (intent != null) {
                    // Uses the same extras rule as UPDATE_NOTIFICATION, but this branch calls
                    // startForegroundCompat even when the service is already in the foreground.
                    stringExtra3 = intent.getStringExtra("extra_title");
                    if (stringExtra3 == null) {
                        stringExtra3 = this.notificationTitle;
                    }
                    this.notificationTitle = stringExtra3;
                }
                if (intent != null) {
                    stringExtra3 = intent.getStringExtra("extra_content");
                    if (stringExtra3 == null) {
                        stringExtra3 = this.notificationText;
                    }
                    this.notificationText = stringExtra3;
                }
                startForegroundCompat(buildNotification(this.notificationTitle, this.notificationText));
                foregroundActive = true;
                return START_STICKY;
            default :
                // Unknown actions change nothing and do not enter the foreground.
                return START_STICKY;
        }
    }

    @Override
    public void onDestroy() {
        // Removes the bubble the same way HIDE_BUBBLE does, then clears the same shared state as
        // the stop path, so when the system destroys the service no overlay or stale flag is left
        // behind.
        ImageView bubble = BubbleController.bubbleView;
        BubbleController.bubbleView = null;
        try {
            if (bubble != null) {
                ViewManager bubbleManager = BubbleController.bubbleManager;
                if (bubbleManager != null) {
                    bubbleManager.removeView(bubble);
                }
            }
        } catch (Exception e) {
        } finally {
            BubbleController.bubbleManager = null;
        }
        ServiceHelper.release();
        foregroundActive = false;
        if (!FlamesQuickTile.tileState.active) {
            QuickTileState.publish(false);
        }
        super.onDestroy();
    }

    public Notification buildNotification(String title, String content) {
        Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request codes 0 to 3 keep the four PendingIntents apart, and FLAG_UPDATE_CURRENT makes a
        // later build replace the extras of an existing matching one.
        PendingIntent activity = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        Intent intent2 = new Intent(this, FlamesBackgroundService.class);
        intent2.setAction("ai.hermes.flames.action.VOICE_INPUT");
        PendingIntent service = PendingIntent.getService(this, 1, intent2, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        Intent intent3 = new Intent(this, MainActivity.class);
        intent3.setAction("ai.hermes.flames.action.QUICK_STATUS");
        // MainActivity.extractFlamesAction accepts "quick_status" because it is in quickActions,
        // and onNewIntent forwards it over the channel when one exists.
        intent3.putExtra("extra_flames_action", "quick_status");
        intent3.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent activity2 = PendingIntent.getActivity(this, 2, intent3, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        Intent intent4 = new Intent(this, FlamesBackgroundService.class);
        intent4.setAction("ai.hermes.flames.action.STOP_SERVICE");
        PendingIntent service2 = PendingIntent.getService(this, 3, intent4, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        int iconRes = getApplicationInfo().icon;
        // An application with no icon resource falls back to a system icon, since a notification
        // needs a non-zero small icon.
        if (iconRes == 0) {
            iconRes = android.R.drawable.ic_dialog_info;
        }
        NotificationBuilder builder = new NotificationBuilder(this, "flames_agent_foreground");
        builder.contentTitle = NotificationBuilder.sanitize(title);
        builder.contentText = NotificationBuilder.sanitize(content);
        builder.notification.icon = iconRes;
        builder.contentIntent = activity;
        builder.setFlag(Notification.FLAG_ONGOING_EVENT, true);
        builder.setFlag(Notification.FLAG_ONLY_ALERT_ONCE, true);
        builder.priority = Notification.PRIORITY_LOW;
        // The order of the addAction calls sets the button order: Voice Input, Quick Status, Stop.
        builder.addAction(android.R.drawable.ic_btn_speak_now, "Voice Input", service);
        builder.addAction(android.R.drawable.ic_menu_info_details, "Quick Status", activity2);
        builder.addAction(android.R.drawable.ic_menu_close_clear_cancel, "Stop", service2);
        return builder.build();
    }

    public void startForegroundCompat(Notification notification) {
        // Before API 29 the overload that takes a service type does not exist, so the untyped call
        // is used.
        if (Build.VERSION.SDK_INT < 29) {
            startForeground(9001, notification);
            return;
        }
        // On API 34 and up the special-use type is added. The data-sync type is always present, and
        // the microphone type is added only when RECORD_AUDIO is granted.
        int typeSpecialUse = Build.VERSION.SDK_INT >= 34 ? ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE : 0;
        int typeMic = checkSelfPermission("android.permission.RECORD_AUDIO") == PackageManager.PERMISSION_GRANTED ? ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE : 0;
        int withoutMic = typeSpecialUse | ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC;
        int base = withoutMic | typeMic;
        // 先尝试含麦克风的类型组合，失败后退回不含麦克风的组合
        Collection collection;
        // Worked example on API 34 with the microphone granted: base = special use | data sync |
        // microphone and withoutMic = special use | data sync, so two candidates are tried in that
        // order. Without the permission base equals withoutMic, and only one is tried.
        if (base == withoutMic) {
            collection = CollectionsKt.listOf(Integer.valueOf(base));
        } else {
            Integer[] elements = new Integer[]{base, withoutMic};
            collection = CollectionsKt.listOf(elements);
        }
        Iterator iterator = collection.iterator();
        while (iterator.hasNext()) {
            int type = ((Number) iterator.next()).intValue();
            try {
                startForeground(9001, notification, type);
                return;
            } catch (Exception e) {
            }
        }
        // Reached only when every typed attempt threw. This untyped call is not wrapped, so its
        // failure propagates to the caller.
        startForeground(9001, notification);
    }
}
