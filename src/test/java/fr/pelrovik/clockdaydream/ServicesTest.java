/*
 * Runs the app's three always-on surfaces under Robolectric with native graphics. The daydream
 * runs through Phone.dream and the live wallpaper engine through Phone.showWallpaper. For the
 * widget, the shadow AppWidgetManager creates a widget, and the test then runs the update service
 * that its provider asked to start. Each test seeds preferences first and reads back pixels or
 * view state. It then changes preferences, time, orientation or lifecycle to see each surface
 * follow them, or stop following them.
 */
package fr.pelrovik.clockdaydream;

import static fr.pelrovik.clockdaydream.Drawn.colours;
import static fr.pelrovik.clockdaydream.Drawn.dim;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.service.wallpaper.WallpaperService;
import android.support.v7.graphics.Palette;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;

import java.util.Arrays;

import fr.pelrovik.clockdaydream.host.Phone;
import fr.pelrovik.clockdaydream.model.FormColor;
import fr.pelrovik.clockdaydream.utils.PrefUtils;

/** The daydream, the live wallpaper and the widget, each driven as the phone drives it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ServicesTest {

    private final FormColor[] colors = FormColor.getAllColors();
    private Application app;
    private Bitmap wallpaper;

    @Before
    public void giveWallpaper() throws Exception {
        app = RuntimeEnvironment.getApplication();
        wallpaper = Phone.giveWallpaper(app);
    }

    @Test
    public void dreamShowsTheSavedChoicesAndPlacesTheClockAgainOnRotation() {
        // Index colors.length selects the wallpaper, so the dream's background must be the given
        // bitmap and the clock must take the wallpaper palette's muted colour.
        PrefUtils.Set(PrefUtils.PREF_COLOR_INDEX, colors.length, app);
        PrefUtils.Set(PrefUtils.PREF_DIM_BACK, 30, app);
        PrefUtils.Set(PrefUtils.PREF_SIZE, 0.5f, app);
        PrefUtils.Set(PrefUtils.PREF_DELTA_X, 15, app);
        PrefUtils.Set(PrefUtils.PREF_DELTA_Y, 25, app);
        DreamForm dream = Robolectric.buildService(DreamForm.class).create().get();
        Window window = Phone.dream(dream);

        assertSame(wallpaper, ((BitmapDrawable) ((ImageView) window.findViewById(R.id.iv_background)).getDrawable()).getBitmap());
        assertEquals(0.3f, window.findViewById(R.id.v_black).getAlpha(), 0.001f);
        View clock = window.findViewById(R.id.fcv_clock);
        assertEquals(15f, clock.getX(), 0f);
        assertEquals(25f, clock.getY(), 0f);
        assertEquals((int) (app.getResources().getDimension(R.dimen.clock_width) * 0.5f), clock.getWidth());
        Palette palette = Palette.generate(wallpaper, 16);
        assertTrue(colours(clock).contains(palette.getMutedColor(Color.GRAY)));

        // Landscape has its own saved place and size; with none saved the clock is centred at size 1.
        RuntimeEnvironment.setQualifiers("land");
        PrefUtils.Set(PrefUtils.PREF_DELTA_X, 40, app);
        // Called by hand, as the system would on rotation, so the dream places the clock again
        // using the landscape keys.
        dream.onConfigurationChanged(app.getResources().getConfiguration());
        Point screen = new Point();
        dream.getWindowManager().getDefaultDisplay().getSize(screen);
        assertEquals(40f, clock.getX(), 0f);
        // Only a landscape X is saved, so Y falls back to centring, half the screen height minus
        // half the clock height, and the size falls back to 1, giving the full clock_height.
        int height = (int) app.getResources().getDimension(R.dimen.clock_height);
        assertEquals(screen.y / 2 - height / 2, clock.getY(), 0f);
        assertEquals(height, clock.getLayoutParams().height);
    }

    @Test
    public void wallpaperDrawsWhileVisibleAndFollowsPreferenceChanges() {
        PrefUtils.Set(PrefUtils.PREF_COLOR_INDEX, 2, app);
        PrefUtils.Set(PrefUtils.PREF_DIM_BACK, 50, app);
        PrefUtils.Set(PrefUtils.PREF_DELTA_X, 20, app);
        PrefUtils.Set(PrefUtils.PREF_DELTA_Y, 40, app);
        WallpaperService.Engine engine = Robolectric.buildService(ClockWallpaper.class).create().get().onCreateEngine();
        // In the 320 × 470 frame, pixel (5, 5) lies outside the clock and shows the background
        // with its HSV value halved; the clock itself is undimmed because no clock dim is saved.
        Bitmap frame = Phone.showWallpaper(engine, 320, 470);

        assertEquals(dim(colors[2].backgroundColor, 50), frame.getPixel(5, 5));
        int width = (int) app.getResources().getDimension(R.dimen.clock_width);
        int height = (int) app.getResources().getDimension(R.dimen.clock_height);
        assertTrue(colours(Bitmap.createBitmap(frame, 20, 40, width, height)).contains(colors[2].formColor2));
        // One pixel left of the clock box, at its vertical middle, is still background, so the
        // clock starts exactly at x 20.
        assertEquals(dim(colors[2].backgroundColor, 50), frame.getPixel(19, 40 + height / 2));

        // A preference change is drawn by the next frame of the running loop.
        PrefUtils.Set(PrefUtils.PREF_COLOR_INDEX, colors.length, app);
        PrefUtils.Set(PrefUtils.PREF_DELTA_X, 0, app);
        // The one queued task is the loop's next frame, drawn into the same frame bitmap; after it
        // the clock sits at x 0 in the wallpaper's colours, and no pixel keeps the old dimmed
        // background.
        shadowOf(Looper.getMainLooper()).runOneTask();
        Palette palette = Palette.generate(wallpaper, 16);
        assertTrue(colours(Bitmap.createBitmap(frame, 0, 40, width, height)).contains(palette.getMutedColor(Color.GRAY)));
        assertFalse(colours(frame).contains(dim(colors[2].backgroundColor, 50)));

        // Hidden, it draws no more.
        engine.onVisibilityChanged(false);
        // Erasing to transparent and then running every queued task shows that no frame is drawn
        // while hidden; becoming visible again draws at once, before any idling.
        frame.eraseColor(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, frame.getPixel(5, 5));
        engine.onVisibilityChanged(true);
        assertTrue(frame.getPixel(5, 5) != 0);
        engine.onDestroy();
        frame.eraseColor(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, frame.getPixel(5, 5));
        // Destroyed, it no longer rebuilds its views on preference changes.
        PrefUtils.Set(PrefUtils.PREF_COLOR_INDEX, 2, app);
        // A null background after choosing colour index 2 shows that the destroyed engine no
        // longer applies preference changes to its views.
        assertNull(((ClockWallpaper.ClockWallpaperEngine) engine).ivBackground.getBackground());
    }

    @Test
    public void widgetServiceSendsTheClockOnStartTickAndPreferenceChange() {
        PrefUtils.Set(PrefUtils.PREF_COLOR_INDEX, 6, app);
        AppWidgetManager widgets = AppWidgetManager.getInstance(app);
        // Creating the widget makes its provider start a service; the started intent is resolved
        // to check that it is UpdateService, and that service is then run with the same intent.
        int widgetId = shadowOf(widgets).createWidget(WidgetClock.class, R.layout.widget_form);
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(WidgetClock.UpdateService.class.getName(),
                app.getPackageManager().resolveService(start, 0).serviceInfo.name);
        ServiceController<WidgetClock.UpdateService> service =
                Robolectric.buildService(WidgetClock.UpdateService.class, start).create().startCommand(0, 1);

        ImageView view = shadowOf(widgets).getViewFor(widgetId).findViewById(R.id.iv_widget_clock);
        Bitmap sent = ((BitmapDrawable) view.getDrawable()).getBitmap();
        assertTrue(colours(sent).containsAll(Arrays.asList(
                colors[6].formColor1, colors[6].formColor2, colors[6].formColor3)));

        // The dim change shows up with no idling, so the service redraws and sends a new bitmap as
        // soon as the preference is written.
        PrefUtils.Set(PrefUtils.PREF_DIM_CLOCK, 50, app);
        Bitmap dimmed = ((BitmapDrawable) view.getDrawable()).getBitmap();
        assertTrue(colours(dimmed).contains(dim(colors[6].formColor2, 50)));

        // A time-tick broadcast, delivered once the looper idles, makes the service send a new
        // bitmap object.
        app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        shadowOf(Looper.getMainLooper()).idle();
        assertNotSame(dimmed, ((BitmapDrawable) view.getDrawable()).getBitmap());

        // The last widget removed: the service stops and lets go of its receiver and listener.
        shadowOf(widgets).getAppWidgetProviderFor(widgetId).onDisabled(app);
        assertEquals(WidgetClock.UpdateService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
        service.destroy();
        Bitmap last = ((BitmapDrawable) view.getDrawable()).getBitmap();
        app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        PrefUtils.Set(PrefUtils.PREF_DIM_CLOCK, 10, app);
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(last, ((BitmapDrawable) view.getDrawable()).getBitmap());
    }
}
