/*
 * Keeps the home-screen clock widgets current by drawing a FormClockView off-screen and sending
 * the resulting bitmap to every widget. The provider's enable and update callbacks start
 * UpdateService with an action intent scoped to this package, and removing the last widget stops
 * it. While it runs, the service redraws on each start command, each minute tick, each time or
 * time zone change, and any change to the shared preferences. Each redraw builds a new clock view,
 * colours it from the chosen palette entry or from the wallpaper, dims it by the dim preference,
 * and then drops the view.
 */
package fr.pelrovik.clockdaydream;

import android.app.Service;
import android.app.WallpaperManager;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.IBinder;
import android.support.v7.graphics.Palette;
import android.widget.RemoteViews;

import fr.pelrovik.clockdaydream.clock.FormClockView;
import fr.pelrovik.clockdaydream.model.FormColor;
import fr.pelrovik.clockdaydream.utils.PrefUtils;
import fr.pelrovik.clockdaydream.utils.Utils;

public class WidgetClock extends AppWidgetProvider {
    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        // A widget has been added
        context.startService(getUpdateIntent());
    }

    /**
     * Builds an intent for UpdateService's action, limited to this package so that only this
     * package can match it; onEnabled and onUpdate both use it.
     */
    private Intent getUpdateIntent() {
        Intent intent = new Intent(UpdateService.ACTION_UPDATE);
        intent.setPackage("fr.pelrovik.clockdaydream");
        return intent;
    }

    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
        // The last widget has been removed
        context.stopService(new Intent(context, UpdateService.class));
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        // Each update request only starts the service again, which runs onStartCommand and redraws
        // every widget of this provider, not just the ids passed in.
        context.startService(getUpdateIntent());
    }

    /**
     * Renders the clock into a bitmap and pushes it to every widget,
     * on time changes and preference changes.
     */
    public static final class UpdateService extends Service implements SharedPreferences.OnSharedPreferenceChangeListener {

        /**
         * Action that getUpdateIntent uses to reach this service.
         */
        static final String ACTION_UPDATE = "fr.pelrovik.clockdaydream.UPDATE";
        /**
         * Shared by all instances and filled once in the static block; ACTION_TIME_TICK arrives
         * once a minute, which sets the widget's refresh rate.
         */
        private static final IntentFilter sIntentFilter = new IntentFilter();
        /**
         * Set by initClock and set back to null at the end of update, so each redraw uses a new
         * view that picks up the current colour and dim preferences.
         */
        FormClockView _clock;

        static {
            sIntentFilter.addAction(Intent.ACTION_TIME_TICK);
            sIntentFilter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
            sIntentFilter.addAction(Intent.ACTION_TIME_CHANGED);
        }

        private final BroadcastReceiver mTimeChangedReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                update();
            }
        };

        @Override
        public void onCreate() {
            super.onCreate();
            initClock();
            // Paired with the unregister calls in onDestroy; each registration made here must be
            // undone there.
            registerReceiver(mTimeChangedReceiver, sIntentFilter);
            SharedPreferences sharedPref = PrefUtils.getSharedPreferences(this);
            sharedPref.registerOnSharedPreferenceChangeListener(this);
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            unregisterReceiver(mTimeChangedReceiver);
            SharedPreferences sharedPref = PrefUtils.getSharedPreferences(this);
            sharedPref.unregisterOnSharedPreferenceChangeListener(this);
        }

        @Override
        public int onStartCommand(Intent intent, int flags, int startId) {
            update();
            // START_STICKY asks the system to recreate the service after it is killed, so minute
            // redraws resume without a new widget event.
            return START_STICKY;
        }

        @Override
        public IBinder onBind(final Intent intent) {
            // The service is only started, never bound.
            return null;
        }

        /**
         * This is where we will update our widget view
         */
        final void update() {
            initClock();
            // Lays the view out again in the same 600 by 240 dp box used in initClock before the
            // drawing cache enabled there is read.
            _clock.layout(0, 0, Utils.convertDpToPixel(600f), Utils.convertDpToPixel(240f));
            Bitmap b = _clock.getDrawingCache();

            RemoteViews updateViews = new RemoteViews(this.getPackageName(),
                    R.layout.widget_form);
            updateViews.setImageViewBitmap(R.id.iv_widget_clock, b);
            ComponentName thisWidget = new ComponentName(getApplicationContext(), WidgetClock.class);
            // Every instance of this provider gets the same RemoteViews, so all widgets show one
            // identical bitmap.
            int[] allWidgetIds = AppWidgetManager.getInstance(this).getAppWidgetIds(thisWidget);
            for (int widgetId : allWidgetIds) {
                AppWidgetManager.getInstance(this).updateAppWidget(widgetId, updateViews);
            }
            // Drops the view; the next update builds another one through initClock.
            _clock = null;
        }

        private void initClock() {
            _clock = new FormClockView(this);
            _clock.setClickable(false);
            _clock.setTextSize(130);

            _clock.setWidgetMode();

            // The drawing cache has to be enabled, and the view measured and laid out, before
            // update can read a bitmap from it.
            _clock.setDrawingCacheEnabled(true);
            _clock.measure(Utils.convertDpToPixel(600f), Utils.convertDpToPixel(240f));
            _clock.layout(0, 0, Utils.convertDpToPixel(600f), Utils.convertDpToPixel(240f));

            Palette p = null;
            FormColor[] _colors = FormColor.getAllColors();
            // Defaults to index 0 when nothing has been stored yet; valid values run from 0 to
            // _colors.length, where the last value picks wallpaper colours.
            int selectedColor = PrefUtils.GetInt(PrefUtils.PREF_COLOR_INDEX, this, 0);
            // The index right after the last color means "colors from the wallpaper"
            if (selectedColor == _colors.length) {

                Drawable wallpaperDrawable = WallpaperManager
                        .getInstance(this)
                        .getDrawable();
                // Extracts a palette of at most 16 colours from the wallpaper bitmap.
                p = Palette.generate(((BitmapDrawable) wallpaperDrawable).getBitmap(), 16);

            }

            int color1;
            int color2;
            int color3;
            if (selectedColor == _colors.length) {
                // Each swatch getter returns its default when the palette has no such swatch, so a
                // flat wallpaper still gives white, gray and black.
                color1 = p.getLightMutedColor(Color.WHITE);
                color2 = p.getMutedColor(Color.GRAY);
                color3 = p.getDarkMutedColor(Color.BLACK);
            } else {
                // The three form colours of the chosen entry; a form colour that failed to parse
                // in FormColor arrives here as 0.
                color1 = _colors[PrefUtils.GetInt(PrefUtils.PREF_COLOR_INDEX, this, 0)].formColor1;
                color2 = _colors[PrefUtils.GetInt(PrefUtils.PREF_COLOR_INDEX, this, 0)].formColor2;
                color3 = _colors[PrefUtils.GetInt(PrefUtils.PREF_COLOR_INDEX, this, 0)].formColor3;
            }

            float[] hsv = new float[3];

            Color.colorToHSV(color1, hsv);
            // Lowers only the value channel by the dim percentage and keeps hue and saturation;
            // for example, dim 25 turns V 0.8 into 0.8 - 0.8 * 25 / 100 = 0.6, and dim 100 gives
            // black.
            hsv[2] -= hsv[2] * PrefUtils.GetInt(PrefUtils.PREF_DIM_CLOCK, this, 0) / 100f;
            color1 = Color.HSVToColor(hsv);
            Color.colorToHSV(color2, hsv);
            hsv[2] -= hsv[2] * PrefUtils.GetInt(PrefUtils.PREF_DIM_CLOCK, this, 0) / 100f;
            color2 = Color.HSVToColor(hsv);
            Color.colorToHSV(color3, hsv);
            hsv[2] -= hsv[2] * PrefUtils.GetInt(PrefUtils.PREF_DIM_CLOCK, this, 0) / 100f;
            color3 = Color.HSVToColor(hsv);

            _clock.setColors(color1, color2, color3);
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            // Any key change triggers a full redraw, not only changes to colour or dim keys.
            update();
        }
    }

}
