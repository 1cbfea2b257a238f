/*
 * Robolectric tests drive FloatingViewService through start commands and read the views that the
 * shadow window manager holds. A single created service is shared by each test's sends, so a
 * window left by one send is what the next send must replace. windows() lists every added view,
 * and shownWindow() also asserts that exactly one exists. The tests cover the foreground
 * notification, each model's layout, dragging, and removal on stop and on destroy.
 */
package com.galvarel.phonewindow;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FloatingViewServiceTest {

    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * The service is created once per test instance and reused by every send.
     */
    private final ServiceController<FloatingViewService> controller =
            Robolectric.buildService(FloatingViewService.class).create();
    private int startId;

    /** Sends the intent that MainActivity.setupView sends. */
    private FloatingViewService send(String action, int model, int opacity) {
        Intent intent = new Intent(app, FloatingViewService.class).setAction(action)
                .putExtra("MODEL", model).putExtra("OPACITY", opacity);
        // Pre-incrementing makes the first start id 1.
        return controller.withIntent(intent).startCommand(0, ++startId).get();
    }

    private List<View> windows() {
        ShadowWindowManagerImpl windowManager =
                Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        return windowManager.getViews();
    }

    private WindowManager.LayoutParams shownWindow() {
        // Requiring exactly one view also proves that earlier windows were removed.
        assertEquals(1, windows().size());
        return (WindowManager.LayoutParams) windows().get(0).getLayoutParams();
    }

    @Test
    public void startRunsInTheForegroundAndShowsTheWindow() {
        FloatingViewService service = send(Constants.ACTION.STARTFOREGROUND_ACTION, 1, 40);

        assertEquals(Constants.NOTIFICATION_ID.FOREGROUND_SERVICE,
                shadowOf(service).getLastForegroundNotificationId());
        Intent opens = shadowOf(shadowOf(service).getLastForegroundNotification().contentIntent)
                .getSavedIntent();
        assertEquals(MainActivity.class.getName(), opens.getComponent().getClassName());
        assertEquals(Constants.ACTION.MAIN_ACTION, opens.getAction());
        WindowManager.LayoutParams window = shownWindow();
        // An opacity of 40 gives an alpha of 40/100f.
        assertEquals(0.4f, window.alpha, 0.001f);
        // This holds only when the run's SDK level is O or higher, following the branch in
        // showWindow.
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, window.type);
        // Models 1 to 3 get a plain color background.
        assertEquals(Color.BLACK, ((ColorDrawable) windows().get(0).getBackground()).getColor());
    }

    @Test
    public void eachModelHasItsSizePlaceShapeAndTouchBehaviour() {
        int w = app.getResources().getDisplayMetrics().widthPixels;
        int h = app.getResources().getDisplayMetrics().heightPixels;
        // model, width, height, vertical gravity, touches pass through
        int[][] models = {
                {-2, w, h / 2, Gravity.TOP, 0}, {-1, w / 2, h / 4, Gravity.TOP, 0},
                {0, w, h, 0, 1}, {1, w, h / 2, Gravity.TOP, 1},
                {2, w, h / 2, Gravity.CENTER_VERTICAL, 1}, {3, w, h / 2, Gravity.BOTTOM, 1},
                {4, w, h / 2, Gravity.TOP, 1}, {5, w, h / 2, Gravity.CENTER_VERTICAL, 1},
                {6, w, h / 2, Gravity.BOTTOM, 1}};
        // All the starts go to the same service, so each row also checks that the previous window
        // was replaced.
        for (int[] model : models) {
            send(Constants.ACTION.STARTFOREGROUND_ACTION, model[0], 50);
            WindowManager.LayoutParams window = shownWindow();
            // The flag bit is reduced to 0 or 1 to match the table's last column.
            int touchable = window.flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
            // Masking to vertical gravity ignores the LEFT of the movable models; model 0 sets no
            // gravity, so it compares as 0.
            assertArrayEquals(model, new int[]{model[0], window.width, window.height,
                    window.gravity & Gravity.VERTICAL_GRAVITY_MASK, touchable == 0 ? 0 : 1});
            // Every model keeps NOT_FOCUSABLE, including the movable ones whose flags are
            // replaced.
            assertTrue((window.flags & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE) != 0);
            if (model[0] >= 4) {
                assertTrue(((ShapeDrawable) windows().get(0).getBackground()).getShape()
                        instanceof OvalShape);
            }
        }
        send(Constants.ACTION.STARTFOREGROUND_ACTION, 0, 50);
        // The tile is read pixel by pixel to check the black diagonal.
        Bitmap tile = ((BitmapDrawable) windows().get(0).getBackground()).getBitmap();
        assertEquals(Color.BLACK, tile.getPixel(0, 0));
        assertEquals(Color.TRANSPARENT, tile.getPixel(1, 0));
        assertEquals(Color.TRANSPARENT, tile.getPixel(0, 1));
        assertEquals(Color.BLACK, tile.getPixel(1, 1));
    }

    @Test
    public void movableWindowFollowsTheDrag() {
        send(Constants.ACTION.STARTFOREGROUND_ACTION, -1, 50);
        View view = windows().get(0);
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        // Down at (10,10) and move to (50,70) shift the window from 0,0 by (40,60).
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 50, 70, 0));

        assertEquals(40, shownWindow().x);
        assertEquals(60, shownWindow().y);
    }

    @Test
    public void stopRemovesTheWindowAndStopsTheService() {
        send(Constants.ACTION.STARTFOREGROUND_ACTION, 2, 50);
        // The model and opacity extras of the stop are ignored; only the action matters.
        FloatingViewService service = send(Constants.ACTION.STOPFOREGROUND_ACTION, 0, 50);

        assertTrue(windows().isEmpty());
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(shadowOf(service).isStoppedBySelf());

        // The second half starts a window again and checks that onDestroy removes it too.
        send(Constants.ACTION.STARTFOREGROUND_ACTION, 2, 50);
        controller.destroy();
        assertTrue(windows().isEmpty());
    }
}
