/*
 * Sends the user to the Health Connect settings screen and closes at once; finish sits in finally,
 * so the activity also closes when launching that screen throws.
 */
package ai.hermes.flames;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Health Connect 权限说明/跳转页面
 *
 * 打开 Health Connect 设置页后立即 finish()。
 */
public final class RationaleActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            startActivity(new Intent("androidx.health.ACTION_HEALTH_CONNECT_SETTINGS"));
        } catch (Throwable e) {
        } finally {
            finish();
        }
    }
}
