package fr.pelrovik.clockdaydream;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.service.wallpaper.WallpaperService;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import fr.pelrovik.clockdaydream.host.Phone;

/**
 * The start: `mvn -q test -Dtest=Start`. Robolectric plays the phone; this does the phone's part
 * (a wallpaper, the launcher, the dream, the wallpaper picker, the home screen) and writes what
 * each entry point shows as a PNG under target/start.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File out = new File("target/start");
        out.mkdirs();
        Phone.giveWallpaper(app);

        // The launcher opens the settings screen.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        write(draw(activity.getWindow().getDecorView()), new File(out, "settings.png"));

        // The phone dreams.
        DreamForm dream = Robolectric.buildService(DreamForm.class).create().get();
        write(draw(Phone.dream(dream).getDecorView()), new File(out, "daydream.png"));

        // The live wallpaper is chosen and shown.
        DisplayMetrics metrics = app.getResources().getDisplayMetrics();
        WallpaperService.Engine engine = Robolectric.buildService(ClockWallpaper.class).create().get().onCreateEngine();
        write(Phone.showWallpaper(engine, metrics.widthPixels, metrics.heightPixels), new File(out, "wallpaper.png"));
        engine.onVisibilityChanged(false);

        // A widget is placed on the home screen; the phone runs the service its provider starts.
        AppWidgetManager widgets = AppWidgetManager.getInstance(app);
        int widgetId = shadowOf(widgets).createWidget(WidgetClock.class, R.layout.widget_form);
        Intent update = shadowOf(app).getNextStartedService();
        @SuppressWarnings("unchecked")
        Class<? extends Service> service = (Class<? extends Service>)
                Class.forName(app.getPackageManager().resolveService(update, 0).serviceInfo.name);
        Robolectric.buildService(service, update).create().startCommand(0, 1);
        ImageView clock = shadowOf(widgets).getViewFor(widgetId).findViewById(R.id.iv_widget_clock);
        write(((BitmapDrawable) clock.getDrawable()).getBitmap(), new File(out, "widget.png"));
    }

    private static Bitmap draw(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    private static void write(Bitmap bitmap, File file) throws IOException {
        try (FileOutputStream stream = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println(file.getAbsolutePath());
    }
}
