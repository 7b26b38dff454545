package android.app.wallpaper;

/**
 * Host mend: Robolectric's wallpaper shadow names this SDK 36 class, which SDK 35 lacks; an empty
 * class lets WallpaperManager load.
 */
public class WallpaperDescription {
}
