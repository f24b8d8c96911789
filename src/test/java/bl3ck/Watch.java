/*
 * Runs a face's engine on a square SurfaceHolder proxy whose canvas draws into one shared Bitmap
 * and counts each frame. After the constructor, invalidate() on the engine draws straight into
 * screen.
 */
package bl3ck;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.support.wearable.watchface.CanvasWatchFaceService;
import android.view.SurfaceHolder;

import org.robolectric.Robolectric;

import java.lang.reflect.Proxy;

/**
 * The watch's part: runs a face's engine on a square surface that a Bitmap backs.
 */
class Watch {
    final Bitmap screen;
    final CanvasWatchFaceService service;
    final CanvasWatchFaceService.Engine engine;
    /**
     * Counts lockCanvas calls, so it rises by one for each drawn frame.
     */
    int frames;

    Watch(String face, int size) throws ClassNotFoundException {
        screen = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        // Any method other than the two below returns null, so unlockCanvasAndPost does nothing,
        // and a method with a primitive return type would throw NullPointerException.
        SurfaceHolder holder = (SurfaceHolder) Proxy.newProxyInstance(
                SurfaceHolder.class.getClassLoader(), new Class<?>[] {SurfaceHolder.class},
                (proxy, method, args) -> switch (method.getName()) {
                    case "lockCanvas" -> {
                        frames++;
                        yield new Canvas(screen);
                    }
                    case "getSurfaceFrame" -> new Rect(0, 0, size, size);
                    default -> null;
                });
        service = Robolectric.setupService(Class.forName("bl3ck." + face
                + ".DigitalWatchFaceService").asSubclass(CanvasWatchFaceService.class));
        engine = (CanvasWatchFaceService.Engine) service.onCreateEngine();
        // Gives the engine the holder it draws through when invalidate() is called.
        engine.onCreate(holder);
    }
}
