/*
 * Stand-in for the Wear watch-face support library (android.support.wearable), which no registry
 * reached here serves: a wallpaper service that names the properties its engines are given.
 */
package android.support.wearable.watchface;

import android.service.wallpaper.WallpaperService;

public abstract class WatchFaceService extends WallpaperService {

    public static final String PROPERTY_LOW_BIT_AMBIENT = "low_bit_ambient";
}
