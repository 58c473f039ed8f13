/*
 * Serves a quick-settings tile whose tap starts FlamesBackgroundService with the voice action. The
 * static tileState, also read by that service, holds the active, listening, count, pending and
 * dirty fields. The panel lifecycle callbacks keep tileInstance and tileState in step, and
 * refreshTile draws the tile from the active flag alone.
 */
package ai.hermes.flames;

import android.content.Intent;
import android.os.Build;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;

import unnamed.QuickTileState;
import unnamed.QuickTileStore;

/**
 * 快捷设置磁贴服务
 * 点击磁贴直接唤起 Flames 语音输入（等同后台服务 VOICE_INPUT 动作）
 */
public final class FlamesQuickTile extends TileService {

    /**
     * 当前处于监听状态的磁贴实例
     */
    public static FlamesQuickTile tileInstance = null;

    /**
     * 磁贴共享状态
     */
    public static final QuickTileStore tileState = new QuickTileStore();

    /**
     * 磁贴被点击时：启动后台服务执行语音输入
     */
    @Override
    public void onClick() {
        super.onClick();
        Tile tile = getQsTile();
        // With no tile object the click does nothing and no service is started.
        if (tile == null) {
            return;
        }
        // 启动后台服务执行语音输入动作
        Intent intent = new Intent(this, FlamesBackgroundService.class);
        intent.setAction("ai.hermes.flames.action.VOICE_INPUT");
        try {
            // The service calls startForegroundCompat on each voice start, which keeps this
            // foreground-service start valid.
            startForegroundService(intent);
        } catch (Exception e) {
            // 前台服务启动被拒绝，发布非活动状态
            QuickTileState.publish(false);
        }
    }

    /**
     * 磁贴首次添加到快捷面板时调用
     * 此时启动监听并更新磁贴状态
     */
    @Override
    public void onTileAdded() {
        super.onTileAdded();
        tileInstance = this;
        tileState.setCount(QuickTileState.count(this));
        tileState.listening = true;
        refreshTile();
    }

    /**
     * 快捷面板展开，磁贴变为可见时调用
     * 进入监听状态并更新磁贴外观
     */
    @Override
    public void onStartListening() {
        super.onStartListening();
        tileInstance = this;
        tileState.setCount(QuickTileState.count(this));
        tileState.listening = true;
        refreshTile();
    }

    /**
     * 快捷面板收起，磁贴变为不可见时调用
     * 停止监听
     */
    @Override
    public void onStopListening() {
        super.onStopListening();
        tileState.setCount(QuickTileState.count(this));
        tileState.listening = false;
        tileInstance = null;
    }

    /**
     * 用户从快捷面板移除磁贴时调用
     * 取消正在进行的语音操作，重置磁贴状态
     */
    @Override
    public void onTileRemoved() {
        // The shared state is captured before super.onTileRemoved. The cancel is sent when either
        // the service is in the foreground or the tile is marked active.
        QuickTileStore q = tileState;
        super.onTileRemoved();
        // 如果语音操作正在进行，向后台服务发送取消
        if (FlamesBackgroundService.foregroundActive || q.active) {
            Intent cancel = new Intent(this, FlamesBackgroundService.class);
            cancel.setAction("ai.hermes.flames.action.CANCEL_VOICE");
            try {
                startForegroundService(cancel);
            } catch (Exception ignored) {
                // 取消指令发送失败，忽略
            }
        }
        q.setCount(QuickTileState.count(this));
        q.listening = false;
        tileInstance = null;
        q.active = false;
        q.pending = null;
        // Only refreshTile clears dirty, so until then it marks that the tile has not been redrawn
        // from this reset state.
        q.dirty = true;
    }

    /**
     * 更新磁贴外观，反映当前语音操作状态
     */
    public void refreshTile() {
        Tile tile = getQsTile();
        if (tile == null) {
            return;
        }

        boolean active = tileState.active;
        // The count and pending fields do not affect how the tile looks.
        tile.setState(active ? Tile.STATE_ACTIVE : Tile.STATE_INACTIVE);
        tile.setLabel("Flames Agent");

        // API 29+ 支持副标题，显示当前状态描述
        if (Build.VERSION.SDK_INT >= 29) {
            tile.setSubtitle(active ? "Listening" : "Tap for one voice turn");
        }
        tile.updateTile();
        tileState.dirty = false;
    }
}
