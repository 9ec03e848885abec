/*
 * A started Service, not an activity, that adds a full-screen black window showing the app's label
 * in white on top of other windows. A timer started with the window stops the service after
 * SPLASH_DURATION_MILLIS, and onDestroy removes the window, so the window lasts as long as the
 * service.
 */
package ru.rendano.splash;

import android.app.Service;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.TextView;

/**
 * Shows a plain splash with the app's label over the game, removes it after a short while and
 * stops itself.
 */
public class SplashActivity extends Service {
    private static final long SPLASH_DURATION_MILLIS = 3000;
    private TextView splashView;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A second start command while the window is shown adds neither another window nor another
        // timer.
        if (splashView == null) {
            splashView = new TextView(this);
            splashView.setText(getApplicationInfo().loadLabel(getPackageManager()));
            splashView.setTextColor(Color.WHITE);
            splashView.setTextSize(32);
            splashView.setGravity(Gravity.CENTER);
            splashView.setBackgroundColor(Color.BLACK);
            // From Android O on, windows over other apps must use TYPE_APPLICATION_OVERLAY; older
            // versions take TYPE_PHONE.
            int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE;
            // FLAG_NOT_FOCUSABLE keeps key input going to the window below, while the opaque
            // full-size window hides what is behind it.
            WindowManager.LayoutParams params = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.MATCH_PARENT, type, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.OPAQUE);
            ((WindowManager) getSystemService(WINDOW_SERVICE)).addView(splashView, params);
            // The Handler is tied to the looper of the thread running onStartCommand, the main
            // thread for a service, so stopSelf runs there after 3000 ms.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    stopSelf();
                }
            }, SPLASH_DURATION_MILLIS);
        }
        // If the process is killed the service is not restarted, so the splash does not come back
        // on its own.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Skipped when no window was added; the field is cleared once the view is removed.
        if (splashView != null) {
            ((WindowManager) getSystemService(WINDOW_SERVICE)).removeView(splashView);
            splashView = null;
        }
        super.onDestroy();
    }
}
