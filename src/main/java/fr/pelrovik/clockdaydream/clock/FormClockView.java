package fr.pelrovik.clockdaydream.clock;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.View;

import java.util.Calendar;

/**
 * The clock: hours and minutes, each as digits in the first colour on a disc, the hours' disc in
 * the second colour and the minutes' in the third. It reads the time whenever it is drawn, so
 * off-screen drawings (wallpaper frames, the widget's bitmap) are always current.
 */
public class FormClockView extends View {

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int mColor1 = Color.WHITE, mColor2 = Color.GRAY, mColor3 = Color.BLACK;
    // In density-independent units.
    private int mTextSize = 65;
    private boolean mWidgetMode;

    // Redraws at each minute change while the view is attached to a window.
    private final Runnable mTicker = new Runnable() {
        @Override
        public void run() {
            invalidate();
            postDelayed(this, 60000 - System.currentTimeMillis() % 60000);
        }
    };

    public FormClockView(Context context) {
        super(context);
    }

    public FormClockView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTextSize(int textSize) {
        mTextSize = textSize;
        invalidate();
    }

    public void setColors(int color1, int color2, int color3) {
        mColor1 = color1;
        mColor2 = color2;
        mColor3 = color3;
        invalidate();
    }

    /**
     * The widget's clock is drawn into a bitmap by its service at every time change, so it
     * schedules no redraws of its own.
     */
    public void setWidgetMode() {
        mWidgetMode = true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (!mWidgetMode) {
            mTicker.run();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(mTicker);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Calendar now = Calendar.getInstance();
        String hours = DateFormat.format(DateFormat.is24HourFormat(getContext()) ? "HH" : "hh", now).toString();
        String minutes = DateFormat.format("mm", now).toString();

        // Each disc is 1.6 times the text size, shrunk with the text when the bounds are smaller.
        float textSize = mTextSize * getResources().getDisplayMetrics().density;
        float diameter = Math.min(textSize * 1.6f, Math.min(getHeight(), getWidth() / 2.125f));
        textSize = diameter / 1.6f;
        float gap = diameter / 8;
        float left = (getWidth() - 2 * diameter - gap) / 2;
        float cy = getHeight() / 2f;

        mPaint.setColor(mColor2);
        canvas.drawCircle(left + diameter / 2, cy, diameter / 2, mPaint);
        mPaint.setColor(mColor3);
        canvas.drawCircle(left + diameter * 1.5f + gap, cy, diameter / 2, mPaint);

        mPaint.setColor(mColor1);
        mPaint.setTextSize(textSize);
        mPaint.setTextAlign(Paint.Align.CENTER);
        float baseline = cy - (mPaint.ascent() + mPaint.descent()) / 2;
        canvas.drawText(hours, left + diameter / 2, baseline, mPaint);
        canvas.drawText(minutes, left + diameter * 1.5f + gap, baseline, mPaint);
    }
}
