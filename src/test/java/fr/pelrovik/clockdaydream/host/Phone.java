package fr.pelrovik.clockdaydream.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.WallpaperManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.service.dreams.DreamService;
import android.service.wallpaper.WallpaperService;
import android.view.Window;
import android.view.WindowManager;

import com.android.internal.policy.PhoneWindow;
import com.android.internal.view.BaseSurfaceHolder;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWallpaperManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;

/**
 * Host stand-in: the phone's part that Robolectric leaves out. It gives the phone a wallpaper,
 * a window to the dream and a drawable surface to the live wallpaper; the app's own classes do
 * the rest.
 */
public final class Phone {

    private Phone() {
    }

    /** Robolectric keeps a set wallpaper bitmap but hands no drawable back; a phone does. */
    @Implements(WallpaperManager.class)
    public static class Wallpaper extends ShadowWallpaperManager {
        @Implementation
        protected Drawable getDrawable() {
            Bitmap bitmap = getBitmap(WallpaperManager.FLAG_SYSTEM);
            return bitmap == null ? null
                    : new BitmapDrawable(RuntimeEnvironment.getApplication().getResources(), bitmap);
        }
    }

    /** Sets a wallpaper of four muted bands, as a phone always has one. */
    public static Bitmap giveWallpaper(Context context) throws IOException {
        int[] bands = {0xff5d7a8c, 0xffa0785a, 0xffd8c8b0, 0xff2e3b33};
        Bitmap bitmap = Bitmap.createBitmap(360, 640, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        for (int i = 0; i < bands.length; i++) {
            paint.setColor(bands[i]);
            canvas.drawRect(0, i * 160, 360, (i + 1) * 160, paint);
        }
        WallpaperManager.getInstance(context).setBitmap(bitmap);
        return bitmap;
    }

    /** Gives the dream its window, shows it and attaches the dream, as the phone does when it dreams. */
    public static Window dream(DreamService dream) {
        Window window = new PhoneWindow(dream);
        window.requestFeature(Window.FEATURE_NO_TITLE);
        window.setWindowManager((WindowManager) dream.getSystemService(Context.WINDOW_SERVICE), null, "dream");
        ReflectionHelpers.setField(dream, "mWindow", window);
        window.getWindowManager().addView(window.getDecorView(), window.getAttributes());
        dream.onAttachedToWindow();
        shadowOf(Looper.getMainLooper()).idle();
        return window;
    }

    /**
     * Creates the engine on a surface of width x height whose canvas draws into the returned
     * bitmap, and makes it visible. The engine then redraws itself while visible: do not idle the
     * main looper to its end.
     */
    public static Bitmap showWallpaper(WallpaperService.Engine engine, int width, int height) {
        final Bitmap frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        BaseSurfaceHolder holder = new BaseSurfaceHolder() {
            @Override public void onUpdateSurface() { }
            @Override public void onRelayoutContainer() { }
            @Override public boolean onAllowLockCanvas() { return true; }
            @Override public boolean isCreating() { return false; }
            @Override public void setKeepScreenOn(boolean screenOn) { }
            @Override public Canvas lockCanvas() { return new Canvas(frame); }
            @Override public void unlockCanvasAndPost(Canvas canvas) { }
        };
        ReflectionHelpers.setField(engine, "mSurfaceHolder", holder);
        engine.onCreate(holder);
        engine.onSurfaceChanged(holder, PixelFormat.RGBA_8888, width, height);
        engine.onVisibilityChanged(true);
        return frame;
    }
}
