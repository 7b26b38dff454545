package fr.pelrovik.clockdaydream.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

public class Utils {

    public static boolean isTablet(Context c) {
        return (c.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static boolean isLandscape(Context c) {
        return c.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * Uses the system's display metrics, as no Context is given.
     */
    public static int convertDpToPixel(float dp) {
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density);
    }

    /**
     * Draws the bitmap into a new one of width x height dp whose corners are rounded by the given
     * radii in dp (top left, top right, bottom right, bottom left); pixels outside stay
     * transparent.
     */
    public static Bitmap getRoundedCornerBitmap(Context c, Bitmap bitmap, float topLeft, float topRight,
                                                float bottomRight, float bottomLeft, int width, int height) {
        float density = c.getResources().getDisplayMetrics().density;
        int w = (int) (width * density);
        int h = (int) (height * density);
        Bitmap output = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        Path path = new Path();
        path.addRoundRect(new RectF(0, 0, w, h), new float[] {
                topLeft * density, topLeft * density, topRight * density, topRight * density,
                bottomRight * density, bottomRight * density, bottomLeft * density, bottomLeft * density
        }, Path.Direction.CW);
        canvas.drawPath(path, paint);
        // Keeps the bitmap's pixels only where the rounded shape was drawn.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, null, new Rect(0, 0, w, h), paint);
        return output;
    }
}
