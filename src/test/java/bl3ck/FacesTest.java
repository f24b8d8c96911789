/*
 * Runs every test once for each of the three faces (cosmo, porto, textoak) and loads that face's
 * DigitalWatchFaceService, SettingsActivity and StringUtils by name from the package
 * "bl3ck.<face>". Faces run through Watch, which draws into a Bitmap, so tests can read pixels and
 * count frames. Settings screens are built from a launcher intent. Tests that expect a saved
 * setting to reach a face call listen() first, because the Wearable message calls here only reach
 * listener services that are running. Private fields of services and engines are read and set by
 * reflection, so renaming them breaks these tests.
 */
package bl3ck;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.support.wearable.watchface.WatchFaceService;
import android.text.format.Time;
import android.widget.Button;
import android.widget.EditText;

import bl3ck.cosmo.ListenerService;
import bl3ck.cosmo.R;
import bl3ck.cosmo.utils.Configuration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;
import java.util.function.Supplier;

/**
 * What each face and its settings screen do, as the manifest joins them into one app.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FacesTest {
    /**
     * Exact ARGB values the screens are expected to paint. shows() compares with ==, so any change
     * to the faces' paints or drawables has to be matched here.
     */
    private static final int BACKGROUND = 0xFF0D2A6B;
    private static final int HOUR_HAND = 0xFFFF9800;
    private static final int MINUTE_HAND = 0xFF4CAF50;
    private static final int SECOND_HAND = 0xFFF44336;
    private static final int SMALL_HAND = 0xFFFFEB3B;
    /**
     * The hour-format button colours, read from pixel (0,0) of the button's background bitmap;
     * BUTTON_12 is also expected on the face after an "image=h24_12;" message.
     */
    private static final int BUTTON_12 = 0xFF757575;
    private static final int BUTTON_24 = 0xFF2E7D32;

    /**
     * Package segment of the face under test, given by faces() for each run.
     */
    private final String face;
    /**
     * Shared application context; its files directory holds firstwatch.cfg, which the settings and
     * Configuration read and write.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Only set by listen(); null in tests that never start the listener.
     */
    private ServiceController<ListenerService> listener;

    public FacesTest(String face) {
        this.face = face;
    }

    /**
     * "{0}" puts the face name into each test's displayed name.
     */
    @Parameters(name = "{0}")
    public static List<Object[]> faces() {
        return Arrays.asList(new Object[][] {{"cosmo"}, {"porto"}, {"textoak"}});
    }

    @Before
    public void setUp() {
        // One LocalBroadcastManager serves the process; each test starts with a new one.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // The faces' clock reads the host's clock, which starts at midnight: 15:07:30 parts the hands.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        // Under Robolectric this moves the simulated clock forward without waiting: 15 h 7 min 30
        // s is 54,450 s, which is 54,450,000 ms.
        SystemClock.sleep(Duration.ofHours(15).plusMinutes(7).plusSeconds(30).toMillis());
    }

    @After
    public void tearDown() {
        // Destroying the listener takes it out of WearableListenerService.RUNNING, so later tests
        // do not deliver messages to it.
        if (listener != null) {
            listener.destroy();
        }
    }

    @Test
    public void drawsTheFace() throws Exception {
        // A 400 px surface; the face scales by size / 320, which is why the expected text size
        // below is multiplied by 400 / 320 (a 16 px dimension would be expected at 20 px).
        Watch watch = new Watch(face, 400);
        // With no stored configuration, the face starts with "LOGO" as its first logo line.
        assertEquals("LOGO", ReflectionHelpers.getField(watch.service, "text1"));

        // The format is set directly on the service, and invalidate() redraws onto screen at once,
        // so the next check sees the new frame.
        ReflectionHelpers.setField(watch.service, "is24HourFormat", true);
        watch.engine.invalidate();
        // The day is drawn with the AM/PM paint, at its size in 24-hour frames too.
        assertEquals(context.getResources().getDimension(R.dimen.digital_am_pm_size) * 400 / 320,
                paint(watch, "mAmPmPaint").getTextSize(), 0.01);
        // Copied because the next invalidate() draws over the same bitmap.
        Bitmap twentyFourHours = watch.screen.copy(Bitmap.Config.ARGB_8888, false);

        ReflectionHelpers.setField(watch.service, "is24HourFormat", false);
        watch.engine.invalidate();
        assertEquals(BACKGROUND, watch.screen.getPixel(399, 399));
        assertTrue(shows(watch.screen, Color.WHITE));
        assertTrue(shows(watch.screen, HOUR_HAND));
        assertTrue(shows(watch.screen, MINUTE_HAND));
        assertTrue(shows(watch.screen, SECOND_HAND));
        // textoak is the only face expected to draw no small hand.
        assertEquals(!face.equals("textoak"), shows(watch.screen, SMALL_HAND));
        assertFalse(twentyFourHours.sameAs(watch.screen));
    }

    @Test
    public void keepsTime() throws Exception {
        // Counts frames from zero, so each step below can check exactly how many draws it caused.
        Watch watch = new Watch(face, 320);
        watch.engine.onPropertiesChanged(new Bundle());
        watch.engine.onVisibilityChanged(true);
        // Becoming visible draws exactly one frame once the main looper has run.
        idle();
        assertEquals(1, watch.frames);
        // Runs only the next scheduled task, which must draw exactly one more frame.
        shadowOf(Looper.getMainLooper()).runToNextTask();
        assertEquals(2, watch.frames);
        watch.engine.onTimeTick();
        assertEquals(3, watch.frames);

        // Entering ambient draws one frame without the second hand, and anti-aliasing stays on
        // while low-bit ambient is off.
        watch.engine.onAmbientModeChanged(true);
        assertEquals(4, watch.frames);
        assertFalse(shows(watch.screen, SECOND_HAND));
        assertTrue(paint(watch, "mHourPaint").isAntiAlias());
        // Five simulated seconds in ambient draw nothing, so no per-second redraw may run in
        // ambient.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(4, watch.frames);

        watch.engine.onAmbientModeChanged(false);
        Bundle lowBit = new Bundle();
        lowBit.putBoolean(WatchFaceService.PROPERTY_LOW_BIT_AMBIENT, true);
        // Low-bit ambient is reported while the face is interactive; entering ambient again must
        // then turn anti-aliasing off on the hour paint.
        watch.engine.onPropertiesChanged(lowBit);
        watch.engine.onAmbientModeChanged(true);
        assertFalse(paint(watch, "mHourPaint").isAntiAlias());

        // A system broadcast, not a local one; idle() delivers it, and the engine's Time must take
        // the zone from the "time-zone" extra.
        context.sendBroadcast(new Intent(Intent.ACTION_TIMEZONE_CHANGED)
                .putExtra("time-zone", "Asia/Tokyo"));
        idle();
        Time time = ReflectionHelpers.getField(watch.engine, "mTime");
        assertEquals("Asia/Tokyo", time.timezone);
    }

    @Test
    public void opensTheStoredSettings() throws Exception {
        // Written before the screen opens, so the screen has to read these values from the file.
        Configuration stored = new Configuration(context);
        stored.setText("T");
        stored.setText1("A");
        stored.setText2("B");
        stored.set24HourFormat(true);
        stored.save();

        Activity settings = settings();
        // Only the cosmo screen shows the stored free text; the other screens leave that field
        // empty.
        assertEquals(face.equals("cosmo") ? "T" : "", field(settings, R.id.text));
        assertEquals("A", field(settings, R.id.textLogo1));
        assertEquals("B", field(settings, R.id.textLogo2));
        Button hourFormat = settings.findViewById(R.id.btn1224);
        // The stored 24-hour flag selects the BUTTON_24 colour, and each click toggles between the
        // two colours.
        assertEquals(BUTTON_24, buttonColor(hourFormat));
        hourFormat.performClick();
        assertEquals(BUTTON_12, buttonColor(hourFormat));
        hourFormat.performClick();
        assertEquals(BUTTON_24, buttonColor(hourFormat));
    }

    @Test
    public void savesTheSettings() throws Exception {
        // No file is stored yet, so every field shows its default and the button starts in 12-hour
        // mode.
        Activity settings = settings();
        assertEquals(face.equals("cosmo") ? "Your text" : "", field(settings, R.id.text));
        assertEquals("LOGO", field(settings, R.id.textLogo1));
        assertEquals("Second line", field(settings, R.id.textLogo2));
        assertEquals(BUTTON_12, buttonColor(settings.findViewById(R.id.btn1224)));

        ((EditText) settings.findViewById(R.id.textLogo1)).setText("Hello");
        // One click switches the default 12-hour mode to 24-hour before saving.
        settings.findViewById(R.id.btn1224).performClick();
        settings.findViewById(R.id.saveConfig).performClick();
        assertEquals("Configuration updated", ShadowToast.getTextOfLatestToast());
        // A new Configuration reads the file back; the untouched second line keeps its default.
        Configuration saved = new Configuration(context);
        assertEquals("Hello", saved.getText1());
        assertEquals("Second line", saved.getText2());
        assertTrue(saved.is24HourFormat());
        // A newly opened screen must show what was saved.
        assertEquals("Hello", field(settings(), R.id.textLogo1));
    }

    @Test
    public void saveReportsAnUnwritableFile() throws Exception {
        Activity settings = settings();
        // A directory with the configuration file's name makes the save fail, which must be
        // reported by the "not updated" toast.
        assertTrue(context.getFileStreamPath("firstwatch.cfg").mkdirs());
        settings.findViewById(R.id.saveConfig).performClick();
        assertEquals("Configuration not updated", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void closedSettingsStopListening() throws Exception {
        // Runs the whole lifecycle up to destroy; the screen must then have unregistered both its
        // battery receiver and its local message receiver.
        settingsScreen().setup().pause().stop().destroy();
        assertTrue(shadowOf(RuntimeEnvironment.getApplication())
                .getReceiversForIntent(new Intent(Intent.ACTION_BATTERY_CHANGED)).isEmpty());
        // LocalBroadcastManager.sendBroadcast returns false when no registered receiver matches
        // the intent.
        assertFalse(LocalBroadcastManager.getInstance(context)
                .sendBroadcast(new Intent(Intent.ACTION_SEND).putExtra("message", "sendConfig")));
    }

    @Test
    public void savedSettingsReachTheFace() throws Exception {
        // Starts the listener before anything is sent, so the settings' messages reach the face
        // through it.
        listen();
        Watch watch = new Watch(face, 320);
        Activity settings = settings();
        watch.engine.invalidate();
        Bitmap before = watch.screen.copy(Bitmap.Config.ARGB_8888, false);

        EditText textLogo1 = settings.findViewById(R.id.textLogo1);
        textLogo1.setText("Hello");
        settings.findViewById(R.id.btn1224).performClick();
        settings.findViewById(R.id.saveConfig).performClick();
        // Polls for up to about five seconds (500 × 10 ms) until the new text reaches the face.
        until(() -> "Hello".equals(ReflectionHelpers.getField(watch.service, "text1")));
        assertTrue(ReflectionHelpers.<Boolean>getField(watch.service, "is24HourFormat"));
        watch.engine.invalidate();
        assertFalse(before.sameAs(watch.screen));

        // An empty first line is stored as empty, but the face shows "LOGO" instead.
        textLogo1.setText("");
        settings.findViewById(R.id.saveConfig).performClick();
        until(() -> "LOGO".equals(ReflectionHelpers.getField(watch.service, "text1")));
        assertEquals("", new Configuration(context).getText1());

        // Sent straight to the local receivers without the listener; after drawing, the face's
        // bottom-right pixel must take the BUTTON_12 colour.
        LocalBroadcastManager.getInstance(context)
                .sendBroadcast(new Intent(Intent.ACTION_SEND).putExtra("message", "image=h24_12;"));
        idle();
        watch.engine.invalidate();
        assertEquals(BUTTON_12, watch.screen.getPixel(319, 319));
    }

    @Test
    public void batteryLevelsReachTheFace() throws Exception {
        listen();
        Watch watch = new Watch(face, 320);
        // The open settings screen is what receives the battery broadcast and passes the level on.
        settings();
        watch.engine.invalidate();
        Bitmap before = watch.screen.copy(Bitmap.Config.ARGB_8888, false);

        // Phone and watch are one process here, so a single level of 57 must show up as both the
        // phone and the wear battery level.
        context.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 57));
        until(() -> "57".equals(ReflectionHelpers.getField(watch.service, "phoneBatteryLevel")));
        assertEquals("57", ReflectionHelpers.getField(watch.service, "wearBatteryLevel"));
        watch.engine.invalidate();
        // textoak draws no battery level, so only its frame stays the same.
        assertEquals(face.equals("textoak"), before.sameAs(watch.screen));
    }

    @Test
    public void faceAsksThePhoneForItsConfiguration() throws Exception {
        listen();
        // No configuration file exists yet, so this face starts with the defaults.
        Watch fresh = new Watch(face, 320);
        settings();
        // The properties change makes the face ask for its configuration, and the test waits until
        // the answer has written firstwatch.cfg.
        fresh.engine.onPropertiesChanged(new Bundle());
        until(() -> context.getFileStreamPath("firstwatch.cfg").exists());
        assertEquals("LOGO", ReflectionHelpers.getField(fresh.service, "text1"));

        Configuration stored = new Configuration(context);
        stored.setText("T");
        stored.setText1("A");
        stored.save();
        // A face created after a file is stored reads text1 from it at creation, before any
        // message arrives.
        Watch watch = new Watch(face, 320);
        assertEquals("A", ReflectionHelpers.getField(watch.service, "text1"));
        settings();

        stored.setText1("B");
        stored.save();
        // A later properties change must fetch the newly saved "B".
        watch.engine.onPropertiesChanged(new Bundle());
        until(() -> "B".equals(ReflectionHelpers.getField(watch.service, "text1")));
    }

    @Test
    public void faceKeepsWhatItCannotRead() throws Exception {
        Watch watch = new Watch(face, 320);
        // Malformed or unanswerable messages: a battery message with no value, a configuration
        // request with no settings screen running, and a key with no "=".
        for (String message : new String[] {"battery=", "sendConfig", "text1"}) {
            LocalBroadcastManager.getInstance(context)
                    .sendBroadcast(new Intent(Intent.ACTION_SEND).putExtra("message", message));
        }
        idle();
        assertEquals("--", ReflectionHelpers.getField(watch.service, "phoneBatteryLevel"));
        assertEquals("LOGO", ReflectionHelpers.getField(watch.service, "text1"));
        assertFalse(context.getFileStreamPath("firstwatch.cfg").exists());
        // Handling these messages must not leave the face's wake lock held.
        assertFalse(ReflectionHelpers.<PowerManager.WakeLock>getField(watch.service, "mWakeLock")
                .isHeld());
    }

    @Test
    public void splitKeepsALeadingEmptyPiece() throws Exception {
        // Reaches each face's StringUtils.split by reflection; splitting ";a;b" on ";" must give
        // "", "a", "b", keeping the empty piece before the first separator.
        Object pieces = Class.forName("bl3ck." + face + ".utils.StringUtils")
                .getMethod("split", String.class, String.class).invoke(null, ";a;b", ";");
        assertArrayEquals(new String[] {"", "a", "b"}, (String[]) pieces);
    }

    private void listen() {
        // create() runs onCreate, which adds the service to WearableListenerService.RUNNING;
        // NodeApi and MessageApi only see services listed there.
        listener = Robolectric.buildService(ListenerService.class).create();
    }

    /**
     * Checks done up to 500 times, sleeping 10 ms and running the main looper between checks, then
     * fails the test if it is still false after about five seconds.
     */
    private static void until(Supplier<Boolean> done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.get(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(done.get());
    }

    private Activity settings() throws ClassNotFoundException {
        // setup() takes the activity through create, start and resume, so its receivers are
        // registered when this returns.
        return settingsScreen().setup().get();
    }

    private ActivityController<? extends Activity> settingsScreen() throws ClassNotFoundException {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // Returns the controller instead of the activity, so callers can drive the later lifecycle
        // steps themselves.
        return Robolectric.buildActivity(Class.forName("bl3ck." + face + ".SettingsActivity")
                .asSubclass(Activity.class), launch);
    }

    private static String field(Activity settings, int id) {
        return ((EditText) settings.findViewById(id)).getText().toString();
    }

    private static int buttonColor(Button button) {
        // Expects a BitmapDrawable background, otherwise the cast throws; the top-left pixel
        // stands for the button's colour.
        return ((BitmapDrawable) button.getBackground()).getBitmap().getPixel(0, 0);
    }

    private static Paint paint(Watch watch, String name) {
        return ReflectionHelpers.getField(watch.engine, name);
    }

    /**
     * Returns on the first exact match, so a missing colour scans every pixel (160,000 on a 400 px
     * screen).
     */
    private static boolean shows(Bitmap bitmap, int color) {
        for (int y = 0; y < bitmap.getHeight(); y++) {
            for (int x = 0; x < bitmap.getWidth(); x++) {
                if (bitmap.getPixel(x, y) == color) {
                    return true;
                }
            }
        }
        return false;
    }

    private static void idle() {
        // Runs the main-looper tasks that are due now, without moving the simulated clock.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
