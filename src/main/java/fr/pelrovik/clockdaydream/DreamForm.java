package fr.pelrovik.clockdaydream;

import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.service.dreams.DreamService;
import android.support.v7.graphics.Palette;
import android.view.Display;
import android.view.View;
import android.widget.ImageView;

import fr.pelrovik.clockdaydream.clock.FormClockView;
import fr.pelrovik.clockdaydream.model.FormColor;
import fr.pelrovik.clockdaydream.utils.PrefUtils;

/**
 * Daydream service displaying the clock.
 */
public class DreamForm extends DreamService {

    FormClockView _clock;

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();

        setInteractive(false);
        setFullscreen(true);
        setContentView(R.layout.dream_form);

        ImageView ivBackground = findViewById(R.id.iv_background);
        _clock = findViewById(R.id.fcv_clock);
        View vBlack = findViewById(R.id.v_black);

        Drawable wallpaperDrawable = null;
        Palette palette = null;
        FormColor[] _colors = FormColor.getAllColors();
        int selectedColor = PrefUtils.GetInt(PrefUtils.PREF_COLOR_INDEX, this, 0);
        // The index one past the last fixed colour means "use the wallpaper", as in the live
        // wallpaper.
        if (selectedColor == _colors.length) {
            wallpaperDrawable = getWallpaper();
            palette = Palette.generate(((BitmapDrawable) wallpaperDrawable).getBitmap(), 16);
        }

        if (selectedColor == _colors.length) {
            // Here the wallpaper is shown as-is rather than pre-darkened. Dimming is done by the
            // overlay below.
            ivBackground.setImageDrawable(wallpaperDrawable);
            ivBackground.setBackground(null);
        } else {
            ivBackground.setImageDrawable(null);
            ivBackground.setBackgroundColor(_colors[selectedColor].backgroundColor);
        }

        // The black overlay's alpha is dim/100, so 30 gives 0.3. It darkens both the wallpaper and
        // the plain colour background.
        vBlack.setAlpha((float) PrefUtils.GetInt(PrefUtils.PREF_DIM_BACK, getApplicationContext(), 0) / 100);

        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        int screenWidth = size.x;
        int screenHeight = size.y;

        // The box scales in pixels, while text size is converted back to density-independent units
        // before the same multiplier is applied.
        float sizeMultiplier = PrefUtils.GetFloat(PrefUtils.PREF_SIZE, this, 1);
        int clockWidth = (int) (getResources().getDimension(R.dimen.clock_width) * sizeMultiplier);
        int clockHeight = (int) (getResources().getDimension(R.dimen.clock_height) * sizeMultiplier);

        int textSize = (int) (getResources().getDimension(R.dimen.clock_textsize)
                / getResources().getDisplayMetrics().density * sizeMultiplier);

        _clock.getLayoutParams().width = clockWidth;
        _clock.getLayoutParams().height = clockHeight;

        _clock.setTextSize(textSize);

        // Saved positions are pixels. With no saved value the clock is centred; for example, a
        // screen of 1920 and a clockWidth of 600 give 960 - 300 = 660. setX and setY place the
        // view without changing its layout parameters.
        int posX = PrefUtils.GetInt(PrefUtils.PREF_DELTA_X, getApplicationContext(), screenWidth / 2 - clockWidth / 2);
        _clock.setX(posX);

        int posY = PrefUtils.GetInt(PrefUtils.PREF_DELTA_Y, getApplicationContext(), screenHeight / 2 - clockHeight / 2);
        _clock.setY(posY);

        // Index equal to the colour count means palette colours from the wallpaper; otherwise
        // fixed colours are used. Dimming then scales only the HSV value, so dim 50 halves the
        // brightness.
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
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        int screenWidth = size.x;
        int screenHeight = size.y;

        float sizeMultiplier = PrefUtils.GetFloat(PrefUtils.PREF_SIZE, this, 1);
        int clockWidth = (int) (getResources().getDimension(R.dimen.clock_width) * sizeMultiplier);
        int clockHeight = (int) (getResources().getDimension(R.dimen.clock_height) * sizeMultiplier);

        int textSize = (int) (getResources().getDimension(R.dimen.clock_textsize)
                / getResources().getDisplayMetrics().density * sizeMultiplier);

        _clock.getLayoutParams().width = clockWidth;
        _clock.getLayoutParams().height = clockHeight;

        _clock.setTextSize(textSize);

        int posX = PrefUtils.GetInt(PrefUtils.PREF_DELTA_X, getApplicationContext(), screenWidth / 2 - clockWidth / 2);
        _clock.setX(posX);

        int posY = PrefUtils.GetInt(PrefUtils.PREF_DELTA_Y, getApplicationContext(), screenHeight / 2 - clockHeight / 2);
        _clock.setY(posY);
    }
}
