/*
 * Renders every settings screen and every face once, with the real current time, and saves each as
 * a PNG under target/ so they can be viewed. Screens are built from the launcher intent and drawn
 * from their decor view. Faces are run through Watch exactly as FacesTest does.
 */
package bl3ck;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Instant;

/**
 * Starts each settings screen as the launcher does and each face as the watch does, and writes
 * what they show to target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        // Puts the simulated clock at the real current time, so the saved faces show the time of
        // the run.
        SystemClock.setCurrentTimeMillis(Instant.now().toEpochMilli());
        for (String face : new String[] {"cosmo", "porto", "textoak"}) {
            Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
            Activity settings = Robolectric.buildActivity(
                    Class.forName("bl3ck." + face + ".SettingsActivity").asSubclass(Activity.class),
                    launch).setup().get();
            View window = settings.getWindow().getDecorView();
            // Sized to the decor view after setup() has laid it out.
            Bitmap shot = Bitmap.createBitmap(window.getWidth(), window.getHeight(),
                    Bitmap.Config.ARGB_8888);
            window.draw(new Canvas(shot));
            write(shot, face + "-settings.png");

            Watch watch = new Watch(face, 320);
            // The same steps that draw a face's first frame in FacesTest.keepsTime.
            watch.engine.onPropertiesChanged(new Bundle());
            watch.engine.onVisibilityChanged(true);
            shadowOf(Looper.getMainLooper()).idle();
            write(watch.screen, face + "-face.png");
        }
    }

    private static void write(Bitmap bitmap, String name) throws IOException {
        // The target/ directory has to exist already, or FileOutputStream throws.
        try (FileOutputStream out = new FileOutputStream("target/" + name)) {
            // PNG is lossless, so the quality value of 100 does not change the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("wrote target/" + name);
    }
}
