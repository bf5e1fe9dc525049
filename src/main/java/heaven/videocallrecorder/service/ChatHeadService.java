package heaven.videocallrecorder.service;

import android.app.Service;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;

import heaven.videocallrecorder.R;
import heaven.videocallrecorder.activities.RecordActivity;

/**
 * Keeps the floating controls (layout chathead_bar) on the screen above other apps. The window
 * manager, the view and its layout params are static, so that RecordActivity can take the
 * controls off the screen while recording and MainActivity can put them back.
 */
public class ChatHeadService extends Service {

    public static WindowManager windowManager;
    public static View view;
    public static WindowManager.LayoutParams params;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onCreate() {
        super.onCreate();
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        view = LayoutInflater.from(this).inflate(R.layout.chathead_bar, null);
        int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                : WindowManager.LayoutParams.TYPE_PHONE;
        params = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT, type,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.TOP | Gravity.START;

        view.findViewById(R.id.record_move).setOnClickListener(v -> startActivity(
                new Intent(this, RecordActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)));
        view.findViewById(R.id.close).setOnClickListener(v -> stopSelf());

        windowManager.addView(view, params);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // While a recording runs the controls are already off the screen.
        if (view.isAttachedToWindow()) {
            windowManager.removeView(view);
        }
    }
}
