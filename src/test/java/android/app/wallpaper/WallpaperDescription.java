package android.app.wallpaper;

/**
 * Robolectric 4.18.1's WallpaperManager shadow names this SDK 36 class, which the SDK 35 jar
 * lacks; without it WallpaperManager cannot be loaded at all on SDK 35.
 */
public final class WallpaperDescription {
}
