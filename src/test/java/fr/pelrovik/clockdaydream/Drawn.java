package fr.pelrovik.clockdaydream;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.util.HashSet;
import java.util.Set;

/** Test helpers: what a view shows, and a finger on the screen. */
final class Drawn {

    private Drawn() {
    }

    static Set<Integer> colours(Bitmap bitmap) {
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        Set<Integer> colours = new HashSet<>();
        for (int pixel : pixels) {
            colours.add(pixel);
        }
        return colours;
    }

    static Set<Integer> colours(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return colours(bitmap);
    }

    /** The colour with its HSV value lowered by percent, as the user's dim setting asks. */
    static int dim(int colour, int percent) {
        float[] hsv = new float[3];
        Color.colorToHSV(colour, hsv);
        hsv[2] -= hsv[2] * percent / 100f;
        return Color.HSVToColor(hsv);
    }

    /** Sends one touch event at (x, y) in the view's own coordinates through the activity's window. */
    static void touch(Activity activity, View view, int action, float x, float y) {
        int[] origin = new int[2];
        view.getLocationInWindow(origin);
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, origin[0] + x, origin[1] + y, 0);
        activity.dispatchTouchEvent(event);
        event.recycle();
    }
}
