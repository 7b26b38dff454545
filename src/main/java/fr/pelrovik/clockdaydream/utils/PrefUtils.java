/*
 * Stores the clock's settings as typed values in the app's private SharedPreferences file "data"
 * and reads them back. Each typed setter writes through commit, and each getter returns its
 * default when the key is absent. The int and float pairs also rename a key while the device is in
 * landscape, so position and size have separate portrait and landscape values. Setters and getters
 * use the same renaming, so a value saved in one orientation is read back in that orientation.
 */
package fr.pelrovik.clockdaydream.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefUtils {

    /**
     * Callers pass the base names; the _LAND keys are only reached through the landscape renaming
     * in the int and float methods.
     */
    public static String PREF_DELTA_X = "deltaX", PREF_DELTA_Y = "deltaY", PREF_DELTA_X_LAND = "deltaXLand", PREF_DELTA_Y_LAND = "deltaYLand", PREF_SIZE = "size", PREF_SIZE_LAND = "sizeLand", PREF_COLOR_INDEX = "colorIndex", PREF_DIM_BACK = "dimBack", PREF_DIM_CLOCK = "dimClock";

    public static void Set(String name, String value, Context c) {
        SharedPreferences settings = c.getSharedPreferences("data", Context.MODE_PRIVATE);
        SharedPreferences.Editor prefEditor = settings.edit();
        prefEditor.putString(name, value);
        // commit writes synchronously, so the value is on disk before this returns.
        prefEditor.commit();
    }

    public static String GetString(String name, Context c) {
        SharedPreferences settings = c.getSharedPreferences("data", Context.MODE_PRIVATE);
        // Returns null when the key was never stored.
        return settings.getString(name, null);
    }

    public static void Set(String name, boolean value, Context c) {
        SharedPreferences settings = c.getSharedPreferences("data", Context.MODE_PRIVATE);
        SharedPreferences.Editor prefEditor = settings.edit();
        prefEditor.putBoolean(name, value);
        prefEditor.commit();
    }

    public static boolean GetBool(String name, Context c) {
        SharedPreferences settings = c.getSharedPreferences("data", Context.MODE_PRIVATE);
        return settings.getBoolean(name, false);
    }

    // Position offsets are stored separately for landscape orientation
    public static void Set(String name, int value, Context c) {
        // Example: Set(PREF_DELTA_X, 40, c) in landscape stores 40 under "deltaXLand" and leaves
        // "deltaX" unchanged. A null name throws here.
        if (name.compareTo(PREF_DELTA_X) == 0 && Utils.isLandscape(c)) name = PREF_DELTA_X_LAND;
        if (name.compareTo(PREF_DELTA_Y) == 0 && Utils.isLandscape(c)) name = PREF_DELTA_Y_LAND;
        SharedPreferences settings = c.getSharedPreferences("data", Context.MODE_PRIVATE);
        SharedPreferences.Editor prefEditor = settings.edit();
        prefEditor.putInt(name, value);
        prefEditor.commit();
    }

    public static int GetInt(String name, Context c, int defValue) {
        if (name.compareTo(PREF_DELTA_X) == 0 && Utils.isLandscape(c)) name = PREF_DELTA_X_LAND;
        if (name.compareTo(PREF_DELTA_Y) == 0 && Utils.isLandscape(c)) name = PREF_DELTA_Y_LAND;
        SharedPreferences settings = c.getSharedPreferences("data", Context.MODE_PRIVATE);
        // A landscape read returns defValue until a landscape value has been saved, even if a
        // portrait value exists.
        return settings.getInt(name, defValue);
    }

    // The size is stored separately for landscape orientation
    public static void Set(String name, float value, Context c) {
        if (name.compareTo(PREF_SIZE) == 0 && Utils.isLandscape(c)) name = PREF_SIZE_LAND;
        SharedPreferences settings = c.getSharedPreferences("data", Context.MODE_PRIVATE);
        SharedPreferences.Editor prefEditor = settings.edit();
        prefEditor.putFloat(name, value);
        prefEditor.commit();
    }

    public static float GetFloat(String name, Context c, float defValue) {
        // Must use the same renaming as the float setter, or a size saved in landscape would not
        // be read back.
        if (name.compareTo(PREF_SIZE) == 0 && Utils.isLandscape(c)) name = PREF_SIZE_LAND;
        SharedPreferences settings = c.getSharedPreferences("data", Context.MODE_PRIVATE);
        return settings.getFloat(name, defValue);
    }

    /**
     * Keys read directly through this object are not renamed for landscape.
     */
    public static SharedPreferences getSharedPreferences(Context c) {
        return c.getSharedPreferences("data", Context.MODE_PRIVATE);
    }
}
