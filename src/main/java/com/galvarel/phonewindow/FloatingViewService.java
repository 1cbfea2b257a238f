/*
 * Keeps a black overlay window above other apps while the service runs in the foreground.
 * onStartCommand dispatches on the intent action: a start posts a notification and passes the
 * "MODEL" and "OPACITY" extras to showWindow, and a stop removes the window, leaves the foreground
 * and stops the service. floatingView holds the one window currently added and is shared by
 * showWindow, removeWindow and onDestroy. Because showWindow calls removeWindow first, at most one
 * overlay exists. The model sets the window's size, placement and background; only negative models
 * receive touches and can be dragged.
 */
package com.galvarel.phonewindow;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.os.Build;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

/**
 * Shows a dark window over other apps while it runs in the foreground; MainActivity starts and
 * stops it with the Constants.ACTION actions and the extras "MODEL" and "OPACITY".
 */
public class FloatingViewService extends Service {

    private static final String CHANNEL_ID = "floating_window";

    public static boolean IS_SERVICE_RUNNING;

    private WindowManager windowManager;
    private View floatingView;

    @Override
    public void onCreate() {
        super.onCreate();
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // An action other than the two cases is ignored, and the service keeps whatever window it
        // has.
        switch (intent.getAction()) {
            case Constants.ACTION.STARTFOREGROUND_ACTION:
                // The notification is posted before the overlay is added, so the window only ever
                // appears while the service is in the foreground.
                startForeground(Constants.NOTIFICATION_ID.FOREGROUND_SERVICE, buildNotification());
                // Without extras, the window falls back to model 0 (the zigzag) at opacity 50.
                showWindow(intent.getIntExtra("MODEL", 0), intent.getIntExtra("OPACITY", 50));
                break;
            case Constants.ACTION.STOPFOREGROUND_ACTION:
                removeWindow();
                // Passing true also removes the notification that startForeground posted.
                stopForeground(true);
                stopSelf();
                break;
        }
        // After the process is killed, the service is not recreated until something starts it
        // again.
        return START_NOT_STICKY;
    }

    private Notification buildNotification() {
        Intent mainIntent = new Intent(this, MainActivity.class);
        mainIntent.setAction(Constants.ACTION.MAIN_ACTION);
        // Tapping the notification opens MainActivity with MAIN_ACTION.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, mainIntent, 0);
        Notification.Builder builder;
        // From Android O a notification needs a channel. Creating a channel that already exists
        // changes nothing, so this can run on every start.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    "Half Screen Power Saver", NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE))
                    .createNotificationChannel(channel);
            builder = new Notification.Builder(this, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(this);
        }
        return builder.setSmallIcon(android.R.drawable.ic_menu_view)
                .setContentTitle("Half Screen Power Saver")
                .setContentText("Tap to stop the window")
                .setContentIntent(pendingIntent)
                .build();
    }

    /**
     * Models: -2 / -1 movable large / small, 0 zigzag, 1-3 top / middle / bottom half, 4-6 the
     * same halves drawn as an oval.
     */
    private void showWindow(int model, int opacity) {
        // Removing first means a second start replaces the window instead of stacking another
        // overlay.
        removeWindow();
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int width = metrics.widthPixels;
        int height = metrics.heightPixels;
        // From Android O, overlays must use TYPE_APPLICATION_OVERLAY; older levels use TYPE_PHONE.
        int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                : WindowManager.LayoutParams.TYPE_PHONE;
        // The default is full width and half height. NOT_TOUCHABLE passes touches to the app
        // underneath, and NOT_FOCUSABLE leaves key input with it. TRANSLUCENT lets the transparent
        // pixels of the zigzag and oval show through.
        final WindowManager.LayoutParams params = new WindowManager.LayoutParams(width, height / 2,
                type, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, PixelFormat.TRANSLUCENT);
        // Opacity runs 0 to 100, so 40 gives alpha 0.4.
        params.alpha = opacity / 100f;
        floatingView = new View(this);
        // Model -2 keeps width by half height. Model -1 halves both again, so a 1080x1920 screen
        // gives 540x480.
        if (model < 0) {
            if (model == -1) {
                params.width = width / 2;
                params.height = height / 4;
            }
            // Replacing the flags drops NOT_TOUCHABLE so the view receives the touches that drag
            // it.
            params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
            // With TOP|LEFT, params.x and params.y are offsets from the top-left corner, starting
            // at 0,0, which is what the drag adjusts.
            params.gravity = Gravity.TOP | Gravity.LEFT;
            floatingView.setBackgroundColor(Color.BLACK);
            floatingView.setOnTouchListener(new View.OnTouchListener() {
                // These fields hold the window position and the raw finger position recorded at
                // ACTION_DOWN.
                private int startX, startY;
                private float touchX, touchY;

                /** Moves the window by the distance the finger has moved since it went down. */
                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            startX = params.x;
                            startY = params.y;
                            // Raw coordinates are relative to the screen, so they don't shift as
                            // the window moves under the finger.
                            touchX = event.getRawX();
                            touchY = event.getRawY();
                            return true;
                        case MotionEvent.ACTION_MOVE:
                            // With the window at 0,0, a finger down at (10,10) that moves to
                            // (50,70) puts the window at x 40, y 60.
                            params.x = startX + (int) (event.getRawX() - touchX);
                            params.y = startY + (int) (event.getRawY() - touchY);
                            windowManager.updateViewLayout(view, params);
                            return true;
                    }
                    // Other actions, such as UP and CANCEL, are not consumed.
                    return false;
                }
            });
        } else if (model == 0) {
            // The window covers the full height. It keeps NOT_TOUCHABLE and sets no gravity.
            params.height = height;
            // The 2x2 tile has black on its diagonal. Repeated across the view, it blacks out
            // every other pixel in a checkerboard.
            Bitmap tile = Bitmap.createBitmap(new int[]{Color.BLACK, Color.TRANSPARENT,
                    Color.TRANSPARENT, Color.BLACK}, 2, 2, Bitmap.Config.ARGB_8888);
            BitmapDrawable checkered = new BitmapDrawable(getResources(), tile);
            checkered.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
            floatingView.setBackground(checkered);
        } else {
            int[] gravities = {Gravity.TOP, Gravity.CENTER_VERTICAL, Gravity.BOTTOM};
            // The models map to gravities as 1→TOP, 2→CENTER_VERTICAL, 3→BOTTOM; 4 to 6 wrap back,
            // e.g. (5-1)%3 = 1 gives CENTER_VERTICAL.
            params.gravity = gravities[(model - 1) % 3];
            if (model <= 3) {
                floatingView.setBackgroundColor(Color.BLACK);
            } else {
                // The oval fills the view's bounds, and the corners outside it stay transparent.
                ShapeDrawable oval = new ShapeDrawable(new OvalShape());
                oval.getPaint().setColor(Color.BLACK);
                floatingView.setBackground(oval);
            }
        }
        windowManager.addView(floatingView, params);
    }

    private void removeWindow() {
        // The null check makes repeated calls harmless, and clearing the field stops the same view
        // from being removed twice.
        if (floatingView != null) {
            windowManager.removeView(floatingView);
            floatingView = null;
        }
    }

    @Override
    public void onDestroy() {
        // The window is removed before the service goes away so it does not outlive the service.
        removeWindow();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service only supports being started; it cannot be bound.
        return null;
    }
}
