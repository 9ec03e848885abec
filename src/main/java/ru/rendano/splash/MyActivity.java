package ru.rendano.splash;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.Toast;

public class MyActivity extends Activity {
    private static final int CODE_DRAW_OVER_OTHER_APP_PERMISSION = 2002;
    public String sGameActivity="com.unity3d.player.UnityPlayerActivity";

    public void checkOverlayPermissionAndStart() {
        System.loadLibrary("support");
        if (Build.VERSION.SDK_INT < 23 || Settings.canDrawOverlays(this)) {
            launchGameActivity();
            return;
        }
        startActivityForResult(new Intent("android.settings.action.MANAGE_OVERLAY_PERMISSION", Uri.parse("package:" + getPackageName())), CODE_DRAW_OVER_OTHER_APP_PERMISSION);
    }

    public void launchGameActivity() {
        try {
            Intent intent = new Intent(this, Class.forName(sGameActivity));
            // FLAG_ACTIVITY_NEW_TASK | FLAG_ACTIVITY_CLEAR_TASK
            intent.setFlags(268468224);
            startActivity(intent);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        startService(new Intent(this, SplashActivity.class));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != CODE_DRAW_OVER_OTHER_APP_PERMISSION) {
            super.onActivityResult(requestCode, resultCode, data);
        } else if (resultCode == RESULT_OK || Settings.canDrawOverlays(this)) {
            launchGameActivity();
        } else {
            Toast.makeText(this, "Разрешите приложению доступ к наложениям, после чего заново запустите игру.", 0).show();
            finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        checkOverlayPermissionAndStart();
    }
}
