/*
 * Hosts the app's channel-based UI and connects it to Android-only features: exact-alarm checks,
 * runtime and health permission replies, and quick actions that arrive through intents. Quick
 * actions are filtered against quickActions, remembered in lastAction and forwarded as
 * onActionReceived over actionChannel when that channel exists. Permission requests are answered
 * through one-shot ReplyResult fields that the result callbacks consume and then clear. Lifecycle
 * callbacks update FlamesBackgroundService's static appResumed flag and clear its actionChannel on
 * destroy.
 */
package ai.hermes.flames;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Set;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.collections.SetsKt;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.SupervisorKt;

import unnamed.BackgroundChannel;
import unnamed.ChannelActivity;
import unnamed.ChannelCall;
import unnamed.HealthPermissionTaskKt;
import unnamed.PermissionContractFactory;
import unnamed.ReplyResult;
import unnamed.ResultParser;

public final class MainActivity extends ChannelActivity {

    /**
     * 1001 is matched in onRequestPermissionsResult and 1002 in onActivityResult. A request must
     * use the matching code for its pending reply to be answered.
     */
    public final int permissionRequestCode;
    public final int healthPermissionRequestCode;
    /**
     * One-shot reply for the pending runtime permission request; onRequestPermissionsResult
     * answers it and then clears it.
     */
    public ReplyResult permissionResult;
    public final CoroutineScope scope;
    public BackgroundChannel actionChannel;
    public ReplyResult healthResult;
    public final Lazy<ResultParser> healthPermissionLauncher;
    public String lastAction;
    public final String backgroundServiceChannel;
    public final String contactsChannel;
    public final String batteryOptimizationChannel;
    public final String intentSettingsChannel;
    public final String exactAlarmChannel;
    public final String healthChannel;
    public final String accessibilityInspectorChannel;
    public final String overlayBubbleChannel;

    /**
     * 可通过 extra_flames_action 传入的快捷动作集合
     */
    public static final java.util.Set<String> quickActions = SetsKt.setOf(new String[]{"voice_input", "cancel_voice", "quick_status"});
    public final String notificationListenerChannel;

    public MainActivity() {
        this.backgroundServiceChannel = "ai.hermes.flames/background_service";
        this.contactsChannel = "ai.hermes.flames/contacts";
        this.batteryOptimizationChannel = "ai.hermes.flames/battery_optimization";
        this.intentSettingsChannel = "ai.hermes.flames/intent_settings";
        this.exactAlarmChannel = "ai.hermes.flames/exact_alarm";
        this.healthChannel = "ai.hermes.flames/health";
        this.accessibilityInspectorChannel = "ai.hermes.flames/accessibility_inspector";
        this.overlayBubbleChannel = "ai.hermes.flames/overlay_bubble";
        this.notificationListenerChannel = "ai.hermes.flames/notification_listener";
        // 主线程协程作用域
        this.scope = CoroutineScopeKt.CoroutineScope(Dispatchers.getMain().plus(SupervisorKt.SupervisorJob(null)));
        this.permissionRequestCode = 1001;
        this.healthPermissionRequestCode = 1002;
        // 健康权限结果解析器，延迟创建
        this.healthPermissionLauncher = LazyKt.lazy(new PermissionContractFactory(10));
    }

    public static void handleExactAlarmCall(MainActivity activity, ChannelCall call, ReplyResult result) {
        String method = call.method;
        if (method.equals("canScheduleExactAlarms")) {
            // Below API 31 exact alarms need no special access, so true is reported without asking
            // AlarmManager. On newer versions a missing AlarmManager reports false.
            if (Build.VERSION.SDK_INT >= 31) {
                Object systemService = activity.getSystemService("alarm");
                AlarmManager manager = systemService instanceof AlarmManager ? (AlarmManager) systemService : null;
                result.success(manager != null ? manager.canScheduleExactAlarms() : false);
                return;
            }
            result.success(Boolean.TRUE);
            return;
        }
        if (method.equals("openExactAlarmSettings")) {
            // The request screen is only opened from API 31 on. Older versions and a failed launch
            // both report false.
            if (Build.VERSION.SDK_INT >= 31) {
                try {
                    Intent intent = new Intent("android.settings.REQUEST_SCHEDULE_EXACT_ALARM");
                    intent.setData(Uri.parse("package:" + activity.getPackageName()));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    activity.startActivity(intent);
                    result.success(Boolean.TRUE);
                    return;
                } catch (Exception e) {
                    result.success(Boolean.FALSE);
                    return;
                }
            }
            result.success(Boolean.FALSE);
            return;
        }
        // Any other method name is answered as not implemented.
        result.notImplemented();
    }

    public String extractFlamesAction(Intent intent) {
        String intentAction = intent != null ? intent.getAction() : null;
        if (intentAction != null) {
            // Share and view intents return null without touching lastAction, even if they carry
            // an extra_flames_action.
            switch (intentAction) {
                case "android.intent.action.SEND":
                case "android.intent.action.SEND_MULTIPLE":
                case "android.intent.action.VIEW":
                    return null;  // Let share and view intents pass through
            }
        }
        String value = intent != null ? intent.getStringExtra("extra_flames_action") : null;
        // Only listed values pass. "quick_status" from the notification button returns
        // "quick_status" and is stored in lastAction, while an unknown value such as "foo" returns
        // null and leaves lastAction unchanged.
        if (value != null && quickActions.contains(value)) {
            lastAction = value;
            return value;
        }
        return null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 即使引擎尚未初始化，也要从 Intent 中提取快捷动作
        extractFlamesAction(getIntent());
        if (lastAction != null && actionChannel != null) {
            actionChannel.invoke("onActionReceived", lastAction, null);
        }
    }

    /**
     * Registers the channels with logic behind them. The background service channel also becomes
     * the action channel of this activity and of FlamesBackgroundService.
     */
    @Override
    protected void configureChannels() {
        channel(exactAlarmChannel).handler = (call, result) -> handleExactAlarmCall(this, call, result);
        channel(healthChannel).handler = (call, result) -> HealthPermissionTaskKt.handleHealthCall(this, call, result);
        actionChannel = channel(backgroundServiceChannel);
        FlamesBackgroundService.actionChannel = actionChannel;
        actionChannel.handler = (call, result) -> startServiceAction(call, result,
                "startService", "ai.hermes.flames.action.START_SERVICE",
                "stopService", "ai.hermes.flames.action.STOP_SERVICE",
                "updateNotification", "ai.hermes.flames.action.UPDATE_NOTIFICATION");
        channel(overlayBubbleChannel).handler = (call, result) -> startServiceAction(call, result,
                "showBubble", "ai.hermes.flames.action.SHOW_BUBBLE",
                "hideBubble", "ai.hermes.flames.action.HIDE_BUBBLE");
        channel(notificationListenerChannel).handler = (call, result) -> {
            if (call.method.equals("getRecentNotifications")) {
                result.success(new ArrayList<>(FlamesNotificationListenerService.recentNotifications));
            } else if (call.method.equals("isPermissionGranted")) {
                NotificationManager manager = getSystemService(NotificationManager.class);
                result.success(manager.isNotificationListenerAccessGranted(new ComponentName(this, FlamesNotificationListenerService.class)));
            } else {
                result.notImplemented();
            }
        };
        channel(accessibilityInspectorChannel).handler = (call, result) -> {
            if (call.method.equals("isServiceConnected")) {
                result.success(FlamesAccessibilityService.instance != null);
            } else if (call.method.equals("getLastEventPackage")) {
                result.success(FlamesAccessibilityService.lastEventPackage);
            } else {
                result.notImplemented();
            }
        };
    }

    /**
     * methodActions pairs each method with the service action it starts; the "title" and
     * "content" arguments travel as the service's extra_title and extra_content.
     */
    public void startServiceAction(ChannelCall call, ReplyResult result, String... methodActions) {
        for (int i = 0; i < methodActions.length; i += 2) {
            if (methodActions[i].equals(call.method)) {
                Intent intent = new Intent(this, FlamesBackgroundService.class);
                intent.setAction(methodActions[i + 1]);
                intent.putExtra("extra_title", (String) call.argument("title"));
                intent.putExtra("extra_content", (String) call.argument("content"));
                startService(intent);
                result.success(Boolean.TRUE);
                return;
            }
        }
        result.notImplemented();
    }

    @Override
    public void onNewIntent(Intent intent) {

        super.onNewIntent(intent);
        // setIntent makes later getIntent calls see this intent instead of the one that created
        // the activity.
        setIntent(intent);
        String action = extractFlamesAction(intent);
        if (action == null) return;

        BackgroundChannel channel = actionChannel;
        // 通道已就绪时通知 Flutter 侧
        if (channel != null) {
            // With no channel yet, the action is only kept in lastAction and nothing is sent.
            channel.invoke("onActionReceived", action, null);
        }
    }

    @Override
    public void onDestroy() {
        // Clearing the static channel makes later voice and cancel starts in
        // FlamesBackgroundService report that Flames is not running instead of posting to a
        // channel whose activity is gone.
        FlamesBackgroundService.actionChannel = null;
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        FlamesBackgroundService.appResumed = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        FlamesBackgroundService.appResumed = true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == this.permissionRequestCode) {
            boolean granted;
            // Only the first grant result is checked; an empty array, as when the request is
            // interrupted, counts as denied.
            if (grantResults.length != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                granted = true;
            } else {
                granted = false;
            }
            ReplyResult result = this.permissionResult;
            if (result != null) {
                result.success(granted);
            }
            // Clearing the reply means a second callback for the same code cannot answer it twice.
            this.permissionResult = null;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        boolean granted;

        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == healthPermissionRequestCode) {
            try {
                Set<String> grantedPermissions = healthPermissionLauncher.getValue().parse(data, resultCode);
                // Any non-empty set of granted health permissions counts as success, even if only
                // some of the requested ones were granted.
                if (!(grantedPermissions.isEmpty())) {
                    granted = true;
                } else {
                    granted = false;
                }
                ReplyResult healthResult = this.healthResult;
                if (healthResult != null) {
                    healthResult.success(granted);
                }
            } catch (Throwable e) {
                // A failure in getting the parser or parsing the result is reported as
                // HEALTH_PERMISSION_ERROR with the exception message.
                try {
                    ReplyResult errorResult = this.healthResult;
                    if (errorResult != null) {
                        errorResult.error("HEALTH_PERMISSION_ERROR", e.getMessage(), null);
                    }
                } finally {
                    this.healthResult = null;
                }
            }
            // The reply is cleared on both the success path and the error path.
            this.healthResult = null;
            return;
        }
    }
}
