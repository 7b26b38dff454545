/*
 * Screen where the user sets up a clock: a solid background color or the device wallpaper, how dim
 * the background and the clock are, and the clock's size and position, with every choice saved
 * through PrefUtils. onCreate reads the saved values and sizes and places the clock, then
 * initColors paints the background and clock colors, then initEvents attaches the listeners. A tap
 * in the color list goes through ColorClickListener to animateColorChange, which runs a circular
 * reveal of the background and a cross-fade of the clock. The saved color index is shared state:
 * values below _colors.length pick a FormColor, and exactly _colors.length means the wallpaper.
 */
package fr.pelrovik.clockdaydream;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.app.WallpaperManager;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.graphics.Palette;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import fr.pelrovik.clockdaydream.adapters.ColorsAdapter;
import fr.pelrovik.clockdaydream.clock.FormClockView;
import fr.pelrovik.clockdaydream.model.FormColor;
import fr.pelrovik.clockdaydream.utils.PrefUtils;
import fr.pelrovik.clockdaydream.utils.Utils;

public class MainActivity extends AppCompatActivity {
    RecyclerView _rvColors;
    FormClockView _clock;
    /**
     * Second clock stacked on _clock; during a color change it takes the new colors and fades in
     * over the old clock, then is hidden again.
     */
    FormClockView _clockAnimated;
    FormColor[] _colors;
    /**
     * Container that holds both clocks; it is the view that is dragged, resized and positioned
     * from the saved X and Y.
     */
    View _vDraggable;
    GridLayout _glContainer;
    SeekBar _sbBack;
    SeekBar _sbClock;
    SeekBar _sbSize;
    ImageView _ivBackground;
    Drawable _dWallpaper;
    /**
     * Palette taken from the wallpaper bitmap; its light muted, muted and dark muted swatches give
     * the three clock colors when the wallpaper is selected.
     */
    Palette _pWallpaper;
    /**
     * Top background image that draws the circular reveal of a newly chosen background; a click on
     * it also shows or hides the color list and the seek bars.
     */
    ImageView _vRevealAnim;
    /**
     * Black overlay whose alpha is the background dim percentage divided by 100, so 40 gives 0.4.
     */
    View _vBlack;

    /**
     * Read once in onCreate; used to cap the size seek bar and to center the clock when no
     * position is saved.
     */
    int _screenWidth, _screenHeight;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Lays content out as if the status bar were hidden, so views do not shift when
        // FLAG_FULLSCREEN is later added or cleared.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

        setContentView(R.layout.activity_main);

        //Always portrait except for tablets
        if (!Utils.isTablet(this))
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        getSupportActionBar().hide();

        //init code
        _vRevealAnim = findViewById(R.id.iv_reveal_anim);
        _ivBackground = findViewById(R.id.iv_background);
        _clock = findViewById(R.id.fcv_clock);
        _clockAnimated = findViewById(R.id.fcv_clock_anim);
        _glContainer = findViewById(R.id.gl_dim_container);
        _sbBack = findViewById(R.id.sb_background);
        _sbClock = findViewById(R.id.sb_clock);
        _sbSize = findViewById(R.id.sb_size);
        _vBlack = findViewById(R.id.v_black);
        _vDraggable = findViewById(R.id.fl_clock_container);
        _colors = FormColor.getAllColors();
        _dWallpaper = WallpaperManager.getInstance(this).getDrawable();
        // The wallpaper drawable is cast to BitmapDrawable so its bitmap can feed Palette, which
        // here works from at most 16 colors.
        _pWallpaper = Palette.generate(((BitmapDrawable) _dWallpaper).getBitmap(), 16);

        //update screen size
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        _screenWidth = size.x;
        _screenHeight = size.y;

        //initialize values saved in preferences
        _sbBack.setProgress(PrefUtils.GetInt(PrefUtils.PREF_DIM_BACK, getApplicationContext(), 0));
        _sbClock.setProgress(PrefUtils.GetInt(PrefUtils.PREF_DIM_CLOCK, getApplicationContext(), 0));
        // The bar maps to a size multiplier of (progress + 50) / 100, so the max is the smaller of
        // how many clocks fit across and down, times 100, minus 50. Example: a screen 2.4 clocks
        // wide and 3.1 clocks tall gives min(190, 260) = 190, a top multiplier of 2.4.
        _sbSize.setMax(Math.min((int)((_screenWidth / getResources().getDimension(R.dimen.clock_width)) * 100) - 50, (int)((_screenHeight / getResources().getDimension(R.dimen.clock_height)) * 100) - 50));
        // Runs after initEvents has attached the size listener, but listenChanges is still false
        // then, so this progress change does not resize or move the clock.
        _sbSize.post(new Runnable() {
            @Override
            public void run() {
                // Inverse of the multiplier mapping: a saved size of 1.0 gives progress 50, and
                // 0.5 gives 0.
                _sbSize.setProgress((int)(PrefUtils.GetFloat(PrefUtils.PREF_SIZE, getApplicationContext(), 1f) * 100) - 50);
            }
        });

        //initialize every dimensions
        float multiplier = PrefUtils.GetFloat(PrefUtils.PREF_SIZE, this, 1.0f);
        int width = (int)(getResources().getDimension(R.dimen.clock_width) * multiplier);
        int height = (int)(getResources().getDimension(R.dimen.clock_height) * multiplier);
        // The text size dimension is divided by display density before scaling, matching
        // textsizeDefault in initEvents so both paths give the same size for the same multiplier.
        int textsize = (int)((getResources().getDimension(R.dimen.clock_textsize) / getResources().getDisplayMetrics().density) * multiplier);

        // Layout params are edited in place before the first layout pass, so no setLayoutParams
        // call is needed here, unlike in the size listener.
        _vDraggable.getLayoutParams().width = width;
        _vDraggable.getLayoutParams().height = height;
        _clock.getLayoutParams().width = width;
        _clock.getLayoutParams().height = height;
        _clockAnimated.getLayoutParams().width = width;
        _clockAnimated.getLayoutParams().height = height;
        _clock.setTextSize(textsize);
        _clockAnimated.setTextSize(textsize);

        //get default coordinates saved
        int posX = PrefUtils.GetInt(PrefUtils.PREF_DELTA_X, getApplicationContext(), (_screenWidth / 2) - (width / 2));
        _vDraggable.setX(posX);
        int posY = PrefUtils.GetInt(PrefUtils.PREF_DELTA_Y, getApplicationContext(), (_screenHeight / 2) - (height / 2));
        _vDraggable.setY(posY);

        //initialize widgets
        _rvColors = findViewById(R.id.rv_colors);
        // Horizontal list of color swatches; the adapter gets the wallpaper bitmap as well as the
        // FormColor array.
        _rvColors.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        _rvColors.setAdapter(new ColorsAdapter(_colors, LayoutInflater.from(this), new ColorClickListener(), ((BitmapDrawable) _dWallpaper).getBitmap(), getApplicationContext()));
        _rvColors.setHasFixedSize(true);
        _rvColors.setItemAnimator(null);

        initColors();
        initEvents();
    }

    /**
     * Applies the saved color index and both dim levels to the background and both clocks; it is
     * also the only place the saved clock dim is applied at startup.
     */
    private void initColors(){
        int selectedColor = PrefUtils.GetInt(PrefUtils.PREF_COLOR_INDEX, this, 0);

        //if wallpaper background
        if(selectedColor == _colors.length){
            _ivBackground.setImageDrawable(_dWallpaper);
            _ivBackground.setBackground(null);
        }
        //if not
        else {
            _ivBackground.setBackgroundColor(_colors[selectedColor].backgroundColor);
            _ivBackground.setImageDrawable(null);
        }

        //dimmer background management
        _vBlack.setAlpha(PrefUtils.GetInt(PrefUtils.PREF_DIM_BACK, getApplicationContext(), 0) / 100.0f);

        int color1, color2, color3;

        //if wallpaper selected
        if(selectedColor == _colors.length){
            // Fallbacks of white, gray and black are used when the palette has no swatch of that
            // kind.
            color1 = _pWallpaper.getLightMutedColor(Color.WHITE);
            color2 = _pWallpaper.getMutedColor(Color.GRAY);
            color3 = _pWallpaper.getDarkMutedColor(Color.BLACK);
        }
        //if not
        else {
            color1 = _colors[PrefUtils.GetInt(PrefUtils.PREF_COLOR_INDEX, getApplicationContext(), 0)].formColor1;
            color2 = _colors[PrefUtils.GetInt(PrefUtils.PREF_COLOR_INDEX, getApplicationContext(), 0)].formColor2;
            color3 = _colors[PrefUtils.GetInt(PrefUtils.PREF_COLOR_INDEX, getApplicationContext(), 0)].formColor3;
        }

        //get darker colors of clock
        float[] hsvColor = new float[3];
        // Dimming scales the HSV value (brightness) by (100 - dim) / 100 and keeps hue and
        // saturation. Example: V = 0.8 with a saved dim of 25 becomes 0.8 - 0.2 = 0.6.
        Color.colorToHSV(color1, hsvColor);
        hsvColor[2] = hsvColor[2] - ((hsvColor[2] * PrefUtils.GetInt(PrefUtils.PREF_DIM_CLOCK, getApplicationContext(), 0)) / 100f);
        color1 = Color.HSVToColor(hsvColor);

        Color.colorToHSV(color2, hsvColor);
        hsvColor[2] = hsvColor[2] - ((hsvColor[2] * PrefUtils.GetInt(PrefUtils.PREF_DIM_CLOCK, getApplicationContext(), 0)) / 100f);
        color2 = Color.HSVToColor(hsvColor);

        Color.colorToHSV(color3, hsvColor);
        hsvColor[2] = hsvColor[2] - ((hsvColor[2] * PrefUtils.GetInt(PrefUtils.PREF_DIM_CLOCK, getApplicationContext(), 0)) / 100f);
        color3 = Color.HSVToColor(hsvColor);

        //then apply to clocks
        _clock.setColors(color1, color2, color3);
        _clockAnimated.setColors(color1, color2, color3);
    }

    private void initEvents() {

        _vRevealAnim.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("Wakelock")
            @Override
            public void onClick(View v) {
                //create fade animation
                AlphaAnimation animation = new AlphaAnimation(_rvColors.getVisibility() == View.VISIBLE ? 1.0f : 0.0f, _rvColors.getVisibility() == View.VISIBLE ? 0.0f : 1.0f);
                animation.setDuration(200);
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        //toggle visibility of the bottom elements
                        _rvColors.setVisibility(_rvColors.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                        _glContainer.setVisibility(_glContainer.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });

                //launch the animation
                _rvColors.startAnimation(animation);
                _glContainer.startAnimation(animation);

                // Visibility has not been toggled yet at this point, so VISIBLE here means the
                // controls are about to be hidden: the status bar is then hidden and the screen
                // kept on, and both are undone when the controls come back.
                if(_rvColors.getVisibility() == View.VISIBLE){
                    //keep screen active and hide systembars
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
                else{
                    //show systembars and put normal turn off screen
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
            }
        });

        _sbBack.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Live preview only; the value is written to preferences when the finger lifts.
                _vBlack.setAlpha(progress / 100.0f);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                PrefUtils.Set(PrefUtils.PREF_DIM_BACK, seekBar.getProgress(), getApplicationContext());
            }
        });

        _sbClock.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Recomputes the clock colors from the base colors on every change instead of from
                // the current ones, so moving the bar back and forth never compounds the dimming.
                int color1, color2, color3;

                //if wallpaper selected
                if(PrefUtils.GetInt(PrefUtils.PREF_COLOR_INDEX, getApplicationContext(), 0) == _colors.length){
                    color1 = _pWallpaper.getLightMutedColor(Color.WHITE);
                    color2 = _pWallpaper.getMutedColor(Color.GRAY);
                    color3 = _pWallpaper.getDarkMutedColor(Color.BLACK);
                }
                //if not
                else {
                    color1 = _colors[PrefUtils.GetInt(PrefUtils.PREF_COLOR_INDEX, getApplicationContext(), 0)].formColor1;
                    color2 = _colors[PrefUtils.GetInt(PrefUtils.PREF_COLOR_INDEX, getApplicationContext(), 0)].formColor2;
                    color3 = _colors[PrefUtils.GetInt(PrefUtils.PREF_COLOR_INDEX, getApplicationContext(), 0)].formColor3;
                }

                //here, we get the darker colors
                float[] hsvColor = new float[3];
                Color.colorToHSV(color1, hsvColor);
                // Same value scaling as initColors, but using the live progress instead of the
                // saved dim.
                hsvColor[2] = hsvColor[2] - ((hsvColor[2] * progress) / 100f);
                color1 = Color.HSVToColor(hsvColor);

                Color.colorToHSV(color2, hsvColor);
                hsvColor[2] = hsvColor[2] - ((hsvColor[2] * progress) / 100f);
                color2 = Color.HSVToColor(hsvColor);

                Color.colorToHSV(color3, hsvColor);
                hsvColor[2] = hsvColor[2] - ((hsvColor[2] * progress) / 100f);
                color3 = Color.HSVToColor(hsvColor);

                _clock.setColors(color1, color2, color3);
                _clockAnimated.setColors(color1, color2, color3);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Saved only on release; animateColorChange and dimClockColor read this saved
                // value, not the bar's live position.
                PrefUtils.Set(PrefUtils.PREF_DIM_CLOCK, seekBar.getProgress(), getApplicationContext());
            }
        });

        // Base sizes at multiplier 1, captured once for the size listener; textsize is divided by
        // density the same way as in onCreate.
        final int widthDefault = (int) getResources().getDimension(R.dimen.clock_width);
        final int heightDefault = (int) getResources().getDimension(R.dimen.clock_height);
        final int textsizeDefault = (int) ((getResources().getDimension(R.dimen.clock_textsize) / getResources().getDisplayMetrics().density));

        _sbSize.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Gates resizing to a drag of the bar by the user, so programmatic setProgress calls,
            // like the posted one in onCreate, change nothing.
            boolean listenChanges = false;
            PointF startXY = null;
            PointF startWH = null;

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if(listenChanges){
                    // Example: progress 100 gives multiplier 1.5, so a 400 px base width becomes
                    // 600 px.
                    float multiplier = (seekBar.getProgress() + 50) / 100f;
                    int widthM = (int)(widthDefault * multiplier);
                    int heightM = (int)(heightDefault * multiplier);
                    int textsizeM = (int)(textsizeDefault * multiplier);

                    //to change size of window
                    RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams)_vDraggable.getLayoutParams();
                    rlp.width = widthM;
                    rlp.height = heightM;
                    _vDraggable.setLayoutParams(rlp);
                    // One FrameLayout.LayoutParams object is set on both clocks, so they keep
                    // sharing the same width and height after this.
                    FrameLayout.LayoutParams flp = (FrameLayout.LayoutParams)_clock.getLayoutParams();
                    flp.width = widthM;
                    flp.height = heightM;
                    _clock.setLayoutParams(flp);
                    _clockAnimated.setLayoutParams(flp);
                    _clock.setTextSize(textsizeM);
                    _clockAnimated.setTextSize(textsizeM);

                    //keep the clock centered on its starting position
                    _vDraggable.setX(startXY.x - (((widthM - startWH.x) / 2f)));
                    _vDraggable.setY(startXY.y - (((heightM - startWH.y) / 2f)));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                listenChanges = true;
                // Start position and size are captured at the start of the drag so every step is
                // measured from the same origin, not from the previous step.
                startXY = new PointF(_vDraggable.getX(), _vDraggable.getY());
                startWH = new PointF(_vDraggable.getWidth(), _vDraggable.getHeight());
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Size and position are saved together, since resizing also moves the container.
                PrefUtils.Set(PrefUtils.PREF_SIZE, (seekBar.getProgress() + 50f) / 100f, getApplicationContext());
                PrefUtils.Set(PrefUtils.PREF_DELTA_X, (int)_vDraggable.getX(), getApplicationContext());
                PrefUtils.Set(PrefUtils.PREF_DELTA_Y, (int)_vDraggable.getY(), getApplicationContext());
                listenChanges = false;
                startWH = null;
                startXY = null;
            }
        });

        _vDraggable.setOnTouchListener(new View.OnTouchListener() {
            // pfDown is the grab point inside the view; pfMove is the view's last position on
            // screen.
            PointF pfDown = new PointF();
            PointF pfMove = new PointF();
            long startTouchTime;

            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Dragging only works while the color list is hidden; otherwise false is returned
                // and the event is not consumed.
                if(_rvColors.getVisibility() == View.GONE) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN: {
                            pfDown.x = event.getX();
                            pfDown.y = event.getY();
                            pfMove = new PointF(v.getX(), v.getY());

                            startTouchTime = System.currentTimeMillis();

                            break;
                        }

                        case MotionEvent.ACTION_MOVE: {
                            // Event coordinates are relative to the view, which has already moved,
                            // so this offset from the grab point is the movement since the last
                            // event. Adding it to the last position keeps the grabbed point under
                            // the finger.
                            PointF mv = new PointF(event.getX() - pfDown.x, event.getY() - pfDown.y);
                            v.setX((int)pfMove.x + mv.x);
                            v.setY((int)(pfMove.y + mv.y));
                            pfMove = new PointF(v.getX(), v.getY());
                            break;
                        }

                        case MotionEvent.ACTION_UP: {
                            PrefUtils.Set(PrefUtils.PREF_DELTA_X, (int) v.getX(), getApplicationContext());
                            PrefUtils.Set(PrefUtils.PREF_DELTA_Y, (int) v.getY(), getApplicationContext());

                            // A touch lasting under 300 ms counts as a tap and toggles the
                            // controls the same way a click on the background does.
                            if(System.currentTimeMillis() - startTouchTime < 300)
                                _vRevealAnim.performClick();
                            break;
                        }
                        default: {
                            break;
                        }
                    }

                    return true;
                }
                return false;
            }
        });
    }

    @SuppressLint("NewApi")
    private void animateColorChange(final FormColor color, View clickedView) {
        //here we create the magic of reveal color
        int[] locs = new int[2];

        clickedView.getLocationOnScreen(locs);

        //get the reveal circle center (clicked view position)
        int cx = locs[0] + (clickedView.getWidth() / 2);
        int cy = locs[1] + (clickedView.getHeight() / 2);

        //reveal and set new value only if android >= Lollipop
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            //here we get the highest open side (left or right)
            int resultRadius = (int) Math.max(Math.sqrt(Math.pow(cy, 2) + Math.pow(_ivBackground.getWidth() - cx, 2)), Math.sqrt(Math.pow(cy, 2) + Math.pow(cx, 2)));

            //reveal animation, of course
            Animator circularReveal = ViewAnimationUtils.createCircularReveal(_vRevealAnim, cx, cy, 0, resultRadius);
            circularReveal.setDuration(300);

            //apply the new background on the top view
            if(color == null) {
                _vRevealAnim.setImageDrawable(_dWallpaper);
                _vRevealAnim.setBackground(null);
            }
            else{
                _vRevealAnim.setBackgroundColor(color.backgroundColor);
                _vRevealAnim.setImageDrawable(null);
            }

            //apply it to the under view once the reveal is done
            circularReveal.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    // Copying the background to the view beneath keeps it matching the top view
                    // for the next change and for initColors logic.
                    if(color == null){
                        _ivBackground.setImageDrawable(_dWallpaper);
                        _ivBackground.setBackground(null);
                    }
                    else{
                        _ivBackground.setBackgroundColor(color.backgroundColor);
                        _ivBackground.setImageDrawable(null);
                    }
                }
            });

            circularReveal.start();
        }
        //otherwise apply the new background directly to both views
        else {
            // Without the reveal API both views are updated at once so they still match.
            if(color == null) {
                _ivBackground.setImageDrawable(_dWallpaper);
                _vRevealAnim.setImageDrawable(_dWallpaper);
                _ivBackground.setBackground(null);
                _vRevealAnim.setBackground(null);
            }
            else{
                _ivBackground.setImageDrawable(null);
                _vRevealAnim.setImageDrawable(null);
                _ivBackground.setBackgroundColor(color.backgroundColor);
                _vRevealAnim.setBackgroundColor(color.backgroundColor);
            }
        }

        //apply the new colors to the animated clock, which fades in over the current one
        if(color == null)
            _clockAnimated.setColors(dimClockColor(_pWallpaper.getLightMutedColor(Color.WHITE)), dimClockColor(_pWallpaper.getMutedColor(Color.GRAY)), dimClockColor(_pWallpaper.getDarkMutedColor(Color.BLACK)));
        else
            _clockAnimated.setColors(dimClockColor(color.formColor1), dimClockColor(color.formColor2), dimClockColor(color.formColor3));

        //creates a simple fade animation
        AlphaAnimation a = new AlphaAnimation(0f, 1f);
        a.setDuration(300);

        a.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Once the overlay is fully opaque, the main clock takes the same colors and the
                // overlay is hidden, so the swap itself is not visible.
                if(color == null)
                    _clock.setColors(dimClockColor(_pWallpaper.getLightMutedColor(Color.WHITE)), dimClockColor(_pWallpaper.getMutedColor(Color.GRAY)), dimClockColor(_pWallpaper.getDarkMutedColor(Color.BLACK)));
                else
                    _clock.setColors(dimClockColor(color.formColor1), dimClockColor(color.formColor2), dimClockColor(color.formColor3));
                _clockAnimated.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        //show animated clock and start the simple animation
        _clockAnimated.setVisibility(View.VISIBLE);
        _clockAnimated.startAnimation(a);
    }

    //darker color of clock, by the saved clock dim
    private int dimClockColor(int color) {
        // Uses the saved PREF_DIM_CLOCK, not the dim bar's live progress; same value scaling as
        // initColors.
        float[] hsvColor = new float[3];
        Color.colorToHSV(color, hsvColor);
        hsvColor[2] = hsvColor[2] - ((hsvColor[2] * PrefUtils.GetInt(PrefUtils.PREF_DIM_CLOCK, getApplicationContext(), 0)) / 100f);
        return Color.HSVToColor(hsvColor);
    }

    /**
     * Maps a tapped swatch to a color index and starts the background and clock change.
     */
    class ColorClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            //position of the clicked item in the list
            int selectedColor = PrefUtils.GetInt(PrefUtils.PREF_COLOR_INDEX, MainActivity.this, 0);
            // The tapped view's parent is the list item, so its adapter position is read; adapter
            // position p stands for color index p - 1. Example: with 10 colors, position 11 stores
            // index 10, which means the wallpaper.
            int selected = _rvColors.getChildAdapterPosition((View)v.getParent());

            PrefUtils.Set(PrefUtils.PREF_COLOR_INDEX, selected - 1, MainActivity.this);

            //refresh the previously selected item and the newly selected one
            _rvColors.getAdapter().notifyItemChanged(selectedColor + 1);
            _rvColors.getAdapter().notifyItemChanged(selected);

            // An index equal to _colors.length is passed as null, which animateColorChange treats
            // as the wallpaper.
            animateColorChange(selected - 1 == _colors.length ? null : _colors[selected - 1], v);
        }
    }
}
