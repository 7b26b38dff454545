/*
 * Drives the settings activity through Robolectric as a user would, with native graphics so that
 * pixel colours drawn by the clock and the list rows can be read back. A test that needs saved
 * state seeds it through PrefUtils before launch(). It then acts through clicks, touch events sent
 * via the activity's window, or SeekBar drags, and checks views, window flags and what was written
 * back. Looper time is moved on explicitly with idle(), so posted work and animations have settled
 * before each assertion.
 */
package fr.pelrovik.clockdaydream;

import static fr.pelrovik.clockdaydream.Drawn.colours;
import static fr.pelrovik.clockdaydream.Drawn.dim;
import static fr.pelrovik.clockdaydream.Drawn.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v7.graphics.Palette;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.SeekBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;
import java.util.Arrays;

import fr.pelrovik.clockdaydream.host.Phone;
import fr.pelrovik.clockdaydream.model.FormColor;
import fr.pelrovik.clockdaydream.utils.PrefUtils;

/** What the settings screen does, each from the launcher as a user does it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {

    /**
     * A colour at index i appears in the list at adapter position i + 1, and index colors.length
     * stands for the wallpaper, whose row is at colors.length + 1.
     */
    private final FormColor[] colors = FormColor.getAllColors();
    private Application app;
    private Bitmap wallpaper;
    private MainActivity activity;

    /**
     * Runs before each test so that every launch, including the wallpaper row's thumbnail and
     * palette, sees the same wallpaper bitmap, which is kept here to compare against.
     */
    @Before
    public void giveWallpaper() throws Exception {
        app = RuntimeEnvironment.getApplication();
        wallpaper = Phone.giveWallpaper(app);
    }

    private void launch() {
        // setup() takes the activity through create, start, resume and visible; idle(0) then runs
        // the main-looper tasks already due, so the first layout and any posted work finish before
        // the test looks.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(0);
    }

    /**
     * Moves the paused main looper's clock forward by millis and runs every task that falls due;
     * with 0 it runs only what is due now.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private <T extends View> T view(int id) {
        return activity.findViewById(id);
    }

    private View row(int position) {
        RecyclerView list = view(R.id.rv_colors);
        // A RecyclerView only has holders for rows that are laid out, so the row is scrolled into
        // view and laid out before its holder is looked up; for an off-screen row the lookup would
        // return null.
        list.scrollToPosition(position);
        idle(0);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private boolean marked(int position) {
        return row(position).findViewById(R.id.iv_color_selected).getVisibility() == View.VISIBLE;
    }

    private void slide(int seekBarId, int progress, boolean release) {
        SeekBar bar = view(seekBarId);
        // Turns progress into an x inside the track: left padding plus track width × progress /
        // max. With a 200 px track, left padding 16 and max 100, progress 70 lands at 16 + 140 =
        // 156. The press starts at x 0 and moves there, as a finger does; release false leaves the
        // touch open, so a test can see the live effect before anything is saved on release.
        float x = bar.getPaddingLeft()
                + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) * progress / (float) bar.getMax();
        touch(activity, bar, MotionEvent.ACTION_DOWN, 0, bar.getHeight() / 2f);
        touch(activity, bar, MotionEvent.ACTION_MOVE, x, bar.getHeight() / 2f);
        if (release) {
            touch(activity, bar, MotionEvent.ACTION_UP, x, bar.getHeight() / 2f);
        }
    }

    private void tapBackground() {
        touch(activity, view(R.id.iv_background), MotionEvent.ACTION_DOWN, 5, 5);
        touch(activity, view(R.id.iv_background), MotionEvent.ACTION_UP, 5, 5);
        // Half a second lets the toggle's posted work and animations run before visibility is
        // checked.
        idle(500);
    }

    /**
     * True when every expected colour occurs somewhere in the drawn clock; other colours, such as
     * anti-aliased edges, are ignored.
     */
    private boolean shows(Integer... expected) {
        return colours(view(R.id.fcv_clock)).containsAll(Arrays.asList(expected));
    }

    @Test
    public void opensWithTheSavedChoices() {
        // Saved index 4 should show as marked at row 5. Size 0.8 should put the size slider at 30,
        // and the size test maps 20 to 0.7, so both points fit size = 0.5 + progress / 100. Clock
        // dim 20 should lower the HSV value of all three clock colours by 20 %.
        PrefUtils.Set(PrefUtils.PREF_COLOR_INDEX, 4, app);
        PrefUtils.Set(PrefUtils.PREF_DIM_BACK, 40, app);
        PrefUtils.Set(PrefUtils.PREF_DIM_CLOCK, 20, app);
        PrefUtils.Set(PrefUtils.PREF_SIZE, 0.8f, app);
        PrefUtils.Set(PrefUtils.PREF_DELTA_X, 12, app);
        PrefUtils.Set(PrefUtils.PREF_DELTA_Y, 34, app);
        launch();

        FormColor saved = colors[4];
        assertEquals(saved.backgroundColor, ((ColorDrawable) view(R.id.iv_background).getBackground()).getColor());
        assertEquals(0.4f, view(R.id.v_black).getAlpha(), 0.001f);
        View box = view(R.id.fl_clock_container);
        assertEquals(12f, box.getX(), 0f);
        assertEquals(34f, box.getY(), 0f);
        // The box width is the clock_width dimension scaled by the saved size and truncated to an
        // int.
        assertEquals((int) (activity.getResources().getDimension(R.dimen.clock_width) * 0.8f), box.getWidth());
        assertTrue(shows(dim(saved.formColor1, 20), dim(saved.formColor2, 20), dim(saved.formColor3, 20)));
        assertEquals(40, ((SeekBar) view(R.id.sb_background)).getProgress());
        assertEquals(20, ((SeekBar) view(R.id.sb_clock)).getProgress());
        assertEquals(30, ((SeekBar) view(R.id.sb_size)).getProgress());
        // The adapter holds three more items than there are colours, the wallpaper row being one
        // of them.
        assertEquals(colors.length + 3, ((RecyclerView) view(R.id.rv_colors)).getAdapter().getItemCount());
        assertTrue(marked(5));
        assertFalse(marked(1));
    }

    @Test
    public void theShownClockRedrawsItselfEachMinute() {
        launch();
        View clock = view(R.id.fcv_clock);
        shadowOf(clock).clearWasInvalidated();
        // The ticker waits only until the next whole minute, at most 60000 ms away, so idling a
        // full minute covers one redraw whenever the test starts.
        idle(60000);
        assertTrue(shadowOf(clock).wasInvalidated());
    }

    @Test
    public void opensCentredOnTheFirstColourWhenNothingIsSaved() {
        launch();
        View screen = view(R.id.iv_background);
        View box = view(R.id.fl_clock_container);
        assertEquals(colors[0].backgroundColor, ((ColorDrawable) screen.getBackground()).getColor());
        // With no saved position the box is centred horizontally; integer division and the int
        // cast of getX() both truncate.
        assertEquals((screen.getWidth() - box.getWidth()) / 2, (int) box.getX());
        assertEquals(0f, view(R.id.v_black).getAlpha(), 0f);
        assertTrue(marked(1));
    }

    @Test
    public void theColourListShowsEachColourAndARoundWallpaper() {
        launch();
        // Positions 1, 2 and colors.length cover both ends of the colour rows; each disc must draw
        // its colour's displayColor.
        for (int position : new int[] {1, 2, colors.length}) {
            View disc = row(position).findViewById(R.id.fl_color);
            assertTrue(colours(disc).contains(colors[position - 1].displayColor));
        }
        ImageView thumbnail = row(colors.length + 1).findViewById(R.id.ivr_wallpaper);
        Bitmap round = ((BitmapDrawable) thumbnail.getDrawable()).getBitmap();
        assertEquals(View.VISIBLE, thumbnail.getVisibility());
        // Transparent opposite corners show that the thumbnail was rounded. The pixel two rows
        // down at the top middle lies inside the rounded edge and must carry the wallpaper's
        // colour.
        assertEquals(0, Color.alpha(round.getPixel(0, 0)));
        assertEquals(0, Color.alpha(round.getPixel(round.getWidth() - 1, round.getHeight() - 1)));
        assertEquals(wallpaper.getPixel(0, 0), round.getPixel(round.getWidth() / 2, 2));
    }

    @Test
    public void tappingAColourRowStoresItAndRecolours() {
        // Clock dim is saved before launch, so the newly chosen colours must already arrive dimmed
        // by 30.
        PrefUtils.Set(PrefUtils.PREF_DIM_CLOCK, 30, app);
        launch();
        // Row 3 is colour index 2; idle(1000) lets the reveal transition end, after which the
        // animation copy of the clock is hidden again.
        row(3).findViewById(R.id.fl_color).performClick();
        idle(1000);

        assertEquals(2, PrefUtils.GetInt(PrefUtils.PREF_COLOR_INDEX, app, 0));
        assertTrue(marked(3));
        assertFalse(marked(1));
        assertEquals(colors[2].backgroundColor, ((ColorDrawable) view(R.id.iv_reveal_anim).getBackground()).getColor());
        assertTrue(shows(dim(colors[2].formColor1, 30), dim(colors[2].formColor2, 30), dim(colors[2].formColor3, 30)));
        assertEquals(View.INVISIBLE, view(R.id.fcv_clock_anim).getVisibility());
    }

    @Test
    public void tappingTheWallpaperRowShowsItAndItsPalette() {
        launch();
        // Clicking the wallpaper row stores index colors.length.
        row(colors.length + 1).findViewById(R.id.fl_color).performClick();
        idle(1000);

        assertEquals(colors.length, PrefUtils.GetInt(PrefUtils.PREF_COLOR_INDEX, app, 0));
        assertTrue(marked(colors.length + 1));
        ImageView background = view(R.id.iv_reveal_anim);
        // The reveal view shows the very wallpaper bitmap instead of a colour, so its background
        // is null.
        assertSame(wallpaper, ((BitmapDrawable) background.getDrawable()).getBitmap());
        assertNull(background.getBackground());
        // The expected clock colours are computed from the wallpaper with the same Palette call:
        // 16 colours, with white, gray and black as defaults.
        Palette palette = Palette.generate(wallpaper, 16);
        assertTrue(shows(palette.getLightMutedColor(Color.WHITE), palette.getMutedColor(Color.GRAY),
                palette.getDarkMutedColor(Color.BLACK)));
    }

    @Test
    public void backgroundDimSliderDimsLiveAndSavesOnRelease() {
        launch();
        // A drag that is not released must change the overlay's alpha at once (70 gives 0.7),
        // while nothing is stored yet and the read returns the default 0; only the released drag
        // stores 70.
        slide(R.id.sb_background, 70, false);
        assertEquals(0.7f, view(R.id.v_black).getAlpha(), 0.001f);
        assertEquals(0, PrefUtils.GetInt(PrefUtils.PREF_DIM_BACK, app, 0));
        slide(R.id.sb_background, 70, true);
        assertEquals(70, PrefUtils.GetInt(PrefUtils.PREF_DIM_BACK, app, 0));
    }

    @Test
    public void clockDimSliderRecoloursLiveAndSavesOnRelease() {
        launch();
        slide(R.id.sb_clock, 50, false);
        assertTrue(shows(dim(colors[0].formColor1, 50), dim(colors[0].formColor2, 50), dim(colors[0].formColor3, 50)));
        // The animation copy of the clock is recoloured as well, so a later reveal shows the same
        // dim.
        assertTrue(colours(view(R.id.fcv_clock_anim)).contains(dim(colors[0].formColor2, 50)));
        assertEquals(0, PrefUtils.GetInt(PrefUtils.PREF_DIM_CLOCK, app, 0));
        slide(R.id.sb_clock, 50, true);
        assertEquals(50, PrefUtils.GetInt(PrefUtils.PREF_DIM_CLOCK, app, 0));
    }

    @Test
    public void sizeSliderResizesAroundTheCentreAndSavesOnRelease() {
        launch();
        View box = view(R.id.fl_clock_container);
        float centreX = box.getX() + box.getWidth() / 2f;
        float centreY = box.getY() + box.getHeight() / 2f;
        // Progress 20 means size 0.7. The box must shrink around its former centre, within a pixel
        // for rounding, and its new top-left is saved as the position.
        slide(R.id.sb_size, 20, true);
        idle(0);

        int width = (int) (activity.getResources().getDimension(R.dimen.clock_width) * 0.7f);
        assertEquals(width, box.getWidth());
        assertEquals(width, view(R.id.fcv_clock).getWidth());
        assertEquals(centreX, box.getX() + box.getWidth() / 2f, 1f);
        assertEquals(centreY, box.getY() + box.getHeight() / 2f, 1f);
        assertEquals(0.7f, PrefUtils.GetFloat(PrefUtils.PREF_SIZE, app, 1f), 0.001f);
        assertEquals((int) box.getX(), PrefUtils.GetInt(PrefUtils.PREF_DELTA_X, app, -1));
        assertEquals((int) box.getY(), PrefUtils.GetInt(PrefUtils.PREF_DELTA_Y, app, -1));
    }

    @Test
    public void tapsToggleTheControlsFullscreenAndKeepScreenOn() {
        launch();
        int both = WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        // Hiding the controls also sets fullscreen and keep-screen-on; the mask compares only
        // those two flags.
        tapBackground();
        assertEquals(View.GONE, view(R.id.rv_colors).getVisibility());
        assertEquals(View.GONE, view(R.id.gl_dim_container).getVisibility());
        assertEquals(both, activity.getWindow().getAttributes().flags & both);

        // While hidden, a short tap on the clock brings them back.
        View box = view(R.id.fl_clock_container);
        touch(activity, box, MotionEvent.ACTION_DOWN, 10, 10);
        touch(activity, box, MotionEvent.ACTION_UP, 10, 10);
        idle(500);
        assertEquals(View.VISIBLE, view(R.id.rv_colors).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.gl_dim_container).getVisibility());
        assertEquals(0, activity.getWindow().getAttributes().flags & both);
    }

    @Test
    public void draggingTheClockWhileHiddenMovesAndSavesIt() throws InterruptedException {
        launch();
        View box = view(R.id.fl_clock_container);
        float x = box.getX();
        float y = box.getY();
        // While the controls show, the clock does not move.
        touch(activity, box, MotionEvent.ACTION_DOWN, 10, 10);
        touch(activity, box, MotionEvent.ACTION_MOVE, 50, 40);
        assertEquals(x, box.getX(), 0f);

        tapBackground();
        touch(activity, box, MotionEvent.ACTION_DOWN, 10, 10);
        // The code times the touch on the wall clock: a drag lasts longer than a tap.
        Thread.sleep(350);
        // Moving from (10, 10) to (50, 40) must shift the box by exactly 40 and 30, and the
        // released position is saved as truncated ints.
        touch(activity, box, MotionEvent.ACTION_MOVE, 50, 40);
        touch(activity, box, MotionEvent.ACTION_UP, 50, 40);
        idle(500);
        assertEquals(x + 40, box.getX(), 0f);
        assertEquals(y + 30, box.getY(), 0f);
        assertEquals((int) (x + 40), PrefUtils.GetInt(PrefUtils.PREF_DELTA_X, app, -1));
        assertEquals((int) (y + 30), PrefUtils.GetInt(PrefUtils.PREF_DELTA_Y, app, -1));
        // A long press is no tap: the controls stay hidden.
        assertEquals(View.GONE, view(R.id.rv_colors).getVisibility());
    }

    @Test
    @Config(qualifiers = "land")
    public void positionsInLandscapeAreKeptApartFromPortrait() {
        // Under the land qualifier, writes through the plain keys land in the separate landscape
        // keys, as the raw SharedPreferences reads show.
        PrefUtils.Set(PrefUtils.PREF_DELTA_X, 5, app);
        PrefUtils.Set(PrefUtils.PREF_DELTA_Y, 6, app);
        PrefUtils.Set(PrefUtils.PREF_SIZE, 1.5f, app);
        assertEquals(5, PrefUtils.getSharedPreferences(app).getInt(PrefUtils.PREF_DELTA_X_LAND, -1));
        assertEquals(6, PrefUtils.getSharedPreferences(app).getInt(PrefUtils.PREF_DELTA_Y_LAND, -1));
        assertEquals(1.5f, PrefUtils.getSharedPreferences(app).getFloat(PrefUtils.PREF_SIZE_LAND, -1), 0f);

        // Nothing was saved for portrait, so each read falls back to the default given; a portrait
        // X of 9 then leaves landscape's 5 untouched.
        RuntimeEnvironment.setQualifiers("port");
        assertEquals(7, PrefUtils.GetInt(PrefUtils.PREF_DELTA_X, app, 7));
        assertEquals(8, PrefUtils.GetInt(PrefUtils.PREF_DELTA_Y, app, 8));
        assertEquals(1f, PrefUtils.GetFloat(PrefUtils.PREF_SIZE, app, 1f), 0f);
        PrefUtils.Set(PrefUtils.PREF_DELTA_X, 9, app);
        RuntimeEnvironment.setQualifiers("land");
        assertEquals(5, PrefUtils.GetInt(PrefUtils.PREF_DELTA_X, app, -1));
        assertEquals(1.5f, PrefUtils.GetFloat(PrefUtils.PREF_SIZE, app, 1f), 0f);
    }

    @Test
    public void locksPortraitOnPhonesOnly() {
        launch();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        // A large screen layout counts as a tablet; launching again builds a new activity under
        // that configuration, which leaves the orientation unspecified.
        RuntimeEnvironment.setQualifiers("large");
        launch();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
    }
}
