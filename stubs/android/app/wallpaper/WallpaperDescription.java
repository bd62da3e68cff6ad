// Stand-in: an API 36 type that Robolectric 4.18.1's wallpaper shadow names on SDK 35
package android.app.wallpaper;

/**
 * This class has no members, unlike the platform class of the same name.
 */
public class WallpaperDescription {
}
