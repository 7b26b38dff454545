package fr.pelrovik.clockdaydream;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.service.wallpaper.WallpaperService;
import android.support.v7.graphics.Palette;
import android.view.SurfaceHolder;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import fr.pelrovik.clockdaydream.clock.FormClockView;
import fr.pelrovik.clockdaydream.model.FormColor;
import fr.pelrovik.clockdaydream.utils.PrefUtils;

/**
 * Live wallpaper service showing the clock.
 */
public class ClockWallpaper extends WallpaperService {

    /**
     * Shared by every engine this service creates; the draw loop posts to it, so redraws run on
     * the thread that created the service.
     */
    private final Handler mHandler = new Handler();

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public Engine onCreateEngine() {
        return new ClockWallpaperEngine();
    }

    /**
     * Engine for the wallpaper service which displays and updates the clock.
     */
    class ClockWallpaperEngine extends Engine
            implements SharedPreferences.OnSharedPreferenceChangeListener {

        private final Runnable mDrawFrame = new Runnable() {
            @Override
            public void run() {
                drawFrame();
            }
        };
        protected FormClockView _clock;
        protected ImageView ivBackground;
        protected WindowManager.LayoutParams layoutParams;
        protected WidgetGroup widgetGroup;
        private boolean mVisible;

        ClockWallpaperEngine() {
        }

        @Override
        public void onCreate(SurfaceHolder surfaceHolder) {
            super.onCreate(surfaceHolder);
            // Any preference change rebuilds colours, background and clock placement through
            // onSharedPreferenceChanged.
            PrefUtils.getSharedPreferences(getApplicationContext())
                    .registerOnSharedPreferenceChangeListener(this);

            Drawable wallpaperDrawable = null;
            Palette palette = null;
            FormColor[] _colors = FormColor.getAllColors();
            // An index equal to the colour count (one past the last fixed entry) selects colours
            // taken from the current system wallpaper. Any lower index picks a fixed FormColor
            // entry.
            int selectedColor = PrefUtils.GetInt(PrefUtils.PREF_COLOR_INDEX, getApplicationContext(), 0);
            if (selectedColor == _colors.length) {
                wallpaperDrawable = getWallpaper();
                // The cast relies on the wallpaper being a BitmapDrawable. The palette is
                // generated from up to 16 colours; each getter below falls back to its argument
                // when that swatch is missing.
                palette = Palette.generate(((BitmapDrawable) wallpaperDrawable).getBitmap(), 16);
            }

            _clock = new FormClockView(getApplicationContext());
            _clock.setClickable(false);
            int formColor1, formColor2, formColor3;
            if (selectedColor == _colors.length) {
                formColor1 = palette.getLightMutedColor(Color.WHITE);
                formColor2 = palette.getMutedColor(Color.GRAY);
                formColor3 = palette.getDarkMutedColor(Color.BLACK);
            } else {
                formColor1 = _colors[PrefUtils.GetInt(PrefUtils.PREF_COLOR_INDEX, getApplicationContext(), 0)].formColor1;
                formColor2 = _colors[PrefUtils.GetInt(PrefUtils.PREF_COLOR_INDEX, getApplicationContext(), 0)].formColor2;
                formColor3 = _colors[PrefUtils.GetInt(PrefUtils.PREF_COLOR_INDEX, getApplicationContext(), 0)].formColor3;
            }

            //  diminish color depending on user
            float[] hsv = new float[3];
            Color.colorToHSV(formColor1, hsv);
            hsv[2] -= hsv[2] * PrefUtils.GetInt(PrefUtils.PREF_DIM_CLOCK, getApplicationContext(), 0) / 100;
            formColor1 = Color.HSVToColor(hsv);
            Color.colorToHSV(formColor2, hsv);
            hsv[2] -= hsv[2] * PrefUtils.GetInt(PrefUtils.PREF_DIM_CLOCK, getApplicationContext(), 0) / 100;
            formColor2 = Color.HSVToColor(hsv);
            Color.colorToHSV(formColor3, hsv);
            hsv[2] -= hsv[2] * PrefUtils.GetInt(PrefUtils.PREF_DIM_CLOCK, getApplicationContext(), 0) / 100;
            formColor3 = Color.HSVToColor(hsv);

            _clock.setColors(formColor1, formColor2, formColor3);

            float sizeMultiplier = PrefUtils.GetFloat(PrefUtils.PREF_SIZE, getApplicationContext(), 1);
            // getDimension returns pixels. Dividing by density turns it back into
            // density-independent units before scaling. For example, 48px at density 2 is 24, and
            // with a multiplier of 1.5 the size is 36.
            int textSize = (int) (getResources().getDimension(R.dimen.clock_textsize)
                    / getResources().getDisplayMetrics().density * sizeMultiplier);
            _clock.setTextSize(textSize);

            ivBackground = new ImageView(getApplicationContext());
            ivBackground.setScaleType(ImageView.ScaleType.CENTER_CROP);
            ivBackground.setClickable(false);

            if (selectedColor == _colors.length) {
                Bitmap bg = ((BitmapDrawable) wallpaperDrawable).getBitmap();
                Canvas canvas = new Canvas();
                Bitmap bitmap = Bitmap.createBitmap(bg.getWidth(), bg.getHeight(), Bitmap.Config.ARGB_8888);
                canvas.setBitmap(bitmap);
                Paint paint = new Paint();
                paint.setFilterBitmap(false);
                // Black whose alpha is dim/100 of 255, so dim 40 gives alpha 102. SRC_ATOP darkens
                // only where the wallpaper pixels are opaque.
                paint.setColorFilter(new PorterDuffColorFilter(Color.argb((int) (PrefUtils.GetInt(PrefUtils.PREF_DIM_BACK, getApplicationContext(), 0) / 100f * 255f),
                        0, 0, 0), PorterDuff.Mode.SRC_ATOP));
                canvas.drawBitmap(bg, 0, 0, paint);
                paint.setColorFilter(null);
                ivBackground.setImageBitmap(bitmap);
            } else {
                Color.colorToHSV(_colors[selectedColor].backgroundColor, hsv);
                hsv[2] -= hsv[2] * PrefUtils.GetInt(PrefUtils.PREF_DIM_BACK, getApplicationContext(), 0) / 100;
                int backgroundColor = Color.HSVToColor(hsv);
                ivBackground.setBackgroundColor(backgroundColor);
            }

            widgetGroup = new WidgetGroup(getApplicationContext());
            widgetGroup.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
            widgetGroup.setAddStatesFromChildren(true);

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

            // The background is added first so the clock, added after it, is drawn on top.
            widgetGroup.addView(ivBackground, params);

            // These are the unscaled sizes. onSurfaceChanged sets the real bounds with layout()
            // once the surface size is known.
            RelativeLayout.LayoutParams paramsClock = new RelativeLayout.LayoutParams(
                    (int) getResources().getDimension(R.dimen.clock_width),
                    (int) getResources().getDimension(R.dimen.clock_height)
            );

            widgetGroup.addView(_clock, paramsClock);
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            PrefUtils.getSharedPreferences(getApplicationContext())
                    .unregisterOnSharedPreferenceChangeListener(this);
            mHandler.removeCallbacks(mDrawFrame);
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            // Set before drawFrame so that the call below starts the redraw loop.
            mVisible = visible;
            if (visible) {
                drawFrame();
            } else {
                mHandler.removeCallbacks(mDrawFrame);
            }

        }

        @Override
        public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            super.onSurfaceChanged(holder, format, width, height);
            // There is no window to measure or lay out these views, so each one is given explicit
            // bounds here.
            widgetGroup.layout(0, 0, width, height);
            ivBackground.layout(0, 0, width, height);

            float sizeMultiplier = PrefUtils.GetFloat(PrefUtils.PREF_SIZE, getApplicationContext(), 1);
            int clockWidth = (int) (getResources().getDimension(R.dimen.clock_width) * sizeMultiplier);
            int clockHeight = (int) (getResources().getDimension(R.dimen.clock_height) * sizeMultiplier);

            int textSize = (int) (getResources().getDimension(R.dimen.clock_textsize)
                    / getResources().getDisplayMetrics().density * sizeMultiplier);

            _clock.getLayoutParams().width = width;
            _clock.getLayoutParams().height = height;

            _clock.setTextSize(textSize);

            // Saved offsets are pixel positions. With no saved value the clock is centred; for
            // example, a width of 1080 and a clockWidth of 400 give 540 - 200 = 340.
            int left = PrefUtils.GetInt(PrefUtils.PREF_DELTA_X, getApplicationContext(), width / 2 - clockWidth / 2);

            int top = PrefUtils.GetInt(PrefUtils.PREF_DELTA_Y, getApplicationContext(), height / 2 - clockHeight / 2);

            _clock.layout(left, top, left + clockWidth, top + clockHeight);

            drawFrame();
        }

        @Override
        public void onSurfaceCreated(SurfaceHolder holder) {
            super.onSurfaceCreated(holder);

        }

        @Override
        public void onSurfaceDestroyed(SurfaceHolder holder) {
            super.onSurfaceDestroyed(holder);
            // Stops drawFrame from rescheduling itself after the surface is gone.
            mVisible = false;
            mHandler.removeCallbacks(mDrawFrame);
        }

        @Override
        public void onOffsetsChanged(float xOffset, float yOffset,
                                     float xOffsetStep, float yOffsetStep,
                                     int xPixelOffset, int yPixelOffset) {
            drawFrame();
        }

        void drawFrame() {
            final SurfaceHolder holder = getSurfaceHolder();
            Canvas c = null;
            try {
                // lockCanvas can return null, for example when the surface is not ready, so the
                // frame is then skipped.
                c = holder.lockCanvas();
                if (c != null) {
                    widgetGroup.draw(c);
                }
            } finally {
                // The canvas is unlocked in the finally block, so an exception while drawing does
                // not leave the surface locked.
                if (c != null) {
                    holder.unlockCanvasAndPost(c);
                }
            }

            // Reschedule the next redraw
            mHandler.removeCallbacks(mDrawFrame);
            if (mVisible) {
                mHandler.post(mDrawFrame);
            }
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

            Drawable wallpaperDrawable = null;
            Palette palette = null;
            FormColor[] _colors = FormColor.getAllColors();
            int selectedColor = PrefUtils.GetInt(PrefUtils.PREF_COLOR_INDEX, getApplicationContext(), 0);
            if (selectedColor == _colors.length) {
                wallpaperDrawable = getWallpaper();
                palette = Palette.generate(((BitmapDrawable) wallpaperDrawable).getBitmap(), 16);
            }

            if (selectedColor == _colors.length) {
                Bitmap bg = ((BitmapDrawable) wallpaperDrawable).getBitmap();
                Canvas canvas = new Canvas();
                Bitmap bitmap = Bitmap.createBitmap(bg.getWidth(), bg.getHeight(), Bitmap.Config.ARGB_8888);
                canvas.setBitmap(bitmap);
                Paint paint = new Paint();
                paint.setFilterBitmap(false);
                paint.setColorFilter(new PorterDuffColorFilter(Color.argb((int) (PrefUtils.GetInt(PrefUtils.PREF_DIM_BACK, getApplicationContext(), 0) / 100f * 255f),
                        0, 0, 0), PorterDuff.Mode.SRC_ATOP));
                canvas.drawBitmap(bg, 0, 0, paint);
                paint.setColorFilter(null);
                ivBackground.setImageBitmap(bitmap);
                // Each mode clears what the other mode set, so switching between wallpaper mode
                // and fixed colours leaves no stale image or colour behind.
                ivBackground.setBackground(null);
            } else {
                float[] hsv = new float[3];
                Color.colorToHSV(_colors[selectedColor].backgroundColor, hsv);
                hsv[2] -= hsv[2] * PrefUtils.GetInt(PrefUtils.PREF_DIM_BACK, getApplicationContext(), 0) / 100;
                int backgroundColor = Color.HSVToColor(hsv);
                ivBackground.setBackgroundColor(backgroundColor);
                ivBackground.setImageDrawable(null);
            }

            int formColor1, formColor2, formColor3;
            if (selectedColor == _colors.length) {
                formColor1 = palette.getLightMutedColor(Color.WHITE);
                formColor2 = palette.getMutedColor(Color.GRAY);
                formColor3 = palette.getDarkMutedColor(Color.BLACK);
            } else {
                formColor1 = _colors[PrefUtils.GetInt(PrefUtils.PREF_COLOR_INDEX, getApplicationContext(), 0)].formColor1;
                formColor2 = _colors[PrefUtils.GetInt(PrefUtils.PREF_COLOR_INDEX, getApplicationContext(), 0)].formColor2;
                formColor3 = _colors[PrefUtils.GetInt(PrefUtils.PREF_COLOR_INDEX, getApplicationContext(), 0)].formColor3;
            }

            //  diminish color depending on user
            float[] hsv = new float[3];
            Color.colorToHSV(formColor1, hsv);
            hsv[2] -= hsv[2] * PrefUtils.GetInt(PrefUtils.PREF_DIM_CLOCK, getApplicationContext(), 0) / 100;
            formColor1 = Color.HSVToColor(hsv);
            Color.colorToHSV(formColor2, hsv);
            hsv[2] -= hsv[2] * PrefUtils.GetInt(PrefUtils.PREF_DIM_CLOCK, getApplicationContext(), 0) / 100;
            formColor2 = Color.HSVToColor(hsv);
            Color.colorToHSV(formColor3, hsv);
            hsv[2] -= hsv[2] * PrefUtils.GetInt(PrefUtils.PREF_DIM_CLOCK, getApplicationContext(), 0) / 100;
            formColor3 = Color.HSVToColor(hsv);
            _clock.setColors(formColor1, formColor2, formColor3);

            float sizeMultiplier = PrefUtils.GetFloat(PrefUtils.PREF_SIZE, getApplicationContext(), 1);
            int clockWidth = (int) (getResources().getDimension(R.dimen.clock_width) * sizeMultiplier);
            int clockHeight = (int) (getResources().getDimension(R.dimen.clock_height) * sizeMultiplier);

            int textSize = (int) (getResources().getDimension(R.dimen.clock_textsize)
                    / getResources().getDisplayMetrics().density * sizeMultiplier);

            _clock.setTextSize(textSize);

            // Centres against the background view's current size. That size is 0 until
            // onSurfaceChanged has laid it out.
            int left = PrefUtils.GetInt(PrefUtils.PREF_DELTA_X, getApplicationContext(), ivBackground.getWidth() / 2 - clockWidth / 2);

            int top = PrefUtils.GetInt(PrefUtils.PREF_DELTA_Y, getApplicationContext(), ivBackground.getHeight() / 2 - clockHeight / 2);

            _clock.layout(left, top, left + clockWidth, top + clockHeight);
        }
    }

    /**
     * Root of the engine's detached view tree.
     */
    public class WidgetGroup extends RelativeLayout {

        public WidgetGroup(Context context) {
            super(context);
            // The group paints nothing of its own; draw() still renders the children.
            setWillNotDraw(true);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            layout(l, t, r, b);
        }
    }
}
