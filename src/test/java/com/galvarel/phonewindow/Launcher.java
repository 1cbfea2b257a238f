/*
 * Runs the app the way a launcher would, under Robolectric with native graphics, and writes PNG
 * screenshots to target/. It resolves the launch activity from the package's launch intent and
 * sets it up. An optional click on a button named by the "button" system property follows. Every
 * service intent recorded by then is replayed into a fresh FloatingViewService. Each overlay
 * window is then drawn with its own alpha.
 */
package com.galvarel.phonewindow;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.FileOutputStream;
import java.io.IOException;

/** The start: does the launcher's part under Robolectric, which stands in for Android (README). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

    @Test
    public void launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The class name comes from the manifest's launch intent, so the activity is found however
        // it is declared.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> activityClass =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() runs the activity through to a visible, laid-out screen, so the decor view has a
        // size to draw.
        Activity activity = Robolectric.buildActivity(activityClass, launch).setup().get();
        screenshot(activity.getWindow().getDecorView(), 1f, "target/main-screen.png");

        // The property holds a view id name, e.g. -Dbutton=b_top; when it is empty, no click is
        // made.
        String button = System.getProperty("button", "");
        if (!button.isEmpty()) {
            activity.findViewById(app.getResources().getIdentifier(button, "id",
                    app.getPackageName())).performClick();
            // Idling runs work the click posted, such as the ad load answer.
            shadowOf(Looper.getMainLooper()).idle();
        }

        // Recorded starts are only queued, so each intent is fed to this service by hand.
        // getNextStartedService pops one each time, which ends the loop, and start ids begin at 1.
        Service service = Robolectric.buildService(FloatingViewService.class).create().get();
        Intent intent;
        for (int startId = 1; (intent = shadowOf(app).getNextStartedService()) != null; startId++) {
            service.onStartCommand(intent, 0, startId);
        }
        shadowOf(Looper.getMainLooper()).idle();
        ShadowWindowManagerImpl windowManager =
                Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        for (View view : windowManager.getViews()) {
            WindowManager.LayoutParams params = (WindowManager.LayoutParams) view.getLayoutParams();
            // Only overlay windows are saved, all to the same file, so the last one written is
            // kept.
            if (params.type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY) {
                screenshot(view, params.alpha, "target/floating-window.png");
            }
        }
    }

    /** Draws the view with the window's alpha over white, as it would stand over another app. */
    private static void screenshot(View view, float alpha, String file) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        // The alpha is scaled to 0–255, e.g. 0.5 becomes 127 after truncation. At restore the
        // layer is blended onto the white.
        canvas.saveLayerAlpha(null, (int) (alpha * 255));
        view.draw(canvas);
        canvas.restore();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("wrote " + file);
    }
}
