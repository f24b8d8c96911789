/*
 * Draws a hybrid watch face: a background image, three centred lines of text, weekday and day of
 * month, digital time, bitmap hands for hours, minutes and seconds, and two small sub-dial hands
 * for the watch battery level and a 24-hour position. The service holds the shared state: display
 * texts, text colour, background name, 12/24-hour flag and battery levels. Broadcast receivers
 * write these fields, and the Engine reads most of them on each onDraw. Engine.onCreate loads the
 * saved configuration, dimensions, fonts and paints, and onDraw rescales sizes to the screen width
 * before drawing. Redraws come once a second from a handler while visible and interactive, and
 * from onTimeTick otherwise; onPropertiesChanged sends a "sendConfig" message to connected nodes
 * over the Wearable message API.
 */
package bl3ck.cosmo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.wearable.watchface.CanvasWatchFaceService;
import android.support.wearable.watchface.WatchFaceStyle;
import android.text.format.DateFormat;
import android.text.format.Time;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.WindowInsets;

import bl3ck.cosmo.utils.Configuration;
import bl3ck.cosmo.utils.StringUtils;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.MessageApi;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.Wearable;

import java.util.Date;
import java.util.TimeZone;

/**
 * Owns the receivers and the GoogleApiClient for the lifetime of the service, and hands drawing to
 * the inner Engine, which reads this class's fields directly.
 */
public class DigitalWatchFaceService extends CanvasWatchFaceService implements
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
    /**
     * Layout scale factor set at the start of each onDraw: screen width divided by 320, so 1.0 on
     * a 320 px face. Every scaled coordinate and text size in onDraw multiplies by it.
     */
    float fattMol;
    public static final String TAG = "DigitalWatchFaceService";
    private static final Typeface BOLD_TYPEFACE =
            Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD);
    /**
     * Default typeface for the one-argument createTextPaint; callers replace it with asset fonts
     * afterwards.
     */
    private static final Typeface NORMAL_TYPEFACE =
            Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL);

    /**
     * Update rate in milliseconds for interactive mode. We update once a second since seconds are
     * displayed in interactive mode.
     */
    private static final long INTERACTIVE_UPDATE_RATE_MS = 1000L;
    /**
     * Application context set in Engine.onCreate and passed to Configuration by MessageReceiver,
     * so a configuration message must arrive after an engine has been created.
     */
    public static Context context;
    /**
     * Handler message id for updating the time periodically in interactive mode.
     */
    private static final int MSG_UPDATE_TIME = 0;

    private static final int COLOR_VALUE_DEFAULT_AND_AMBIENT_BACKGROUND =
            Color.parseColor("black");
    private static final int COLOR_VALUE_DEFAULT_AND_AMBIENT_HOUR_DIGITS =
            Color.parseColor("white");
    private static final int COLOR_VALUE_DEFAULT_AND_AMBIENT_MINUTE_DIGITS =
            Color.parseColor("white");
    private static final int COLOR_VALUE_DEFAULT_AND_AMBIENT_SECOND_DIGITS =
            Color.parseColor("gray");
    /**
     * Set from the window insets in onApplyWindowInsets.
     */
    boolean mIsRound;
    /* Phone and Wearable battery level */
    String phoneBatteryLevel = "--";
    /**
     * Watch battery level as a decimal string, parsed with Integer.parseInt in onDraw to angle the
     * battery sub-dial hand. Its start value "0" keeps that parse working before the first battery
     * broadcast.
     */
    String wearBatteryLevel = "0";
    /**
     * Colour kept as the decimal string of an ARGB int, so Integer.parseInt recovers it; for
     * example, opaque white 0xFFFFFFFF is stored as "-1".
     */
    String textColor;
    boolean is24HourFormat;
    /**
     * The three display texts and imageName are read again on every onDraw, so a new configuration
     * shows on the next frame without rebuilding paints.
     */
    String text;
    String text1;
    String text2;
    /**
     * Name of a drawable resource used as the background; onDraw resolves it by name each frame
     * and casts the result to BitmapDrawable.
     */
    String imageName;
    /**
     * Acquired while a configuration message is applied and released in the receiver's finally
     * block.
     */
    private PowerManager.WakeLock mWakeLock;
    private Handler mWakeLockHandler;
    /* Battery receiver */
    private BroadcastReceiver mBatInfoReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Falls back to 0 when the intent carries no level extra.
            int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
            wearBatteryLevel = String.valueOf(level);
        }
    };
    GoogleApiClient googleClient;
    MessageReceiver messageReceiver;

    /**
     * Registers both receivers, creates the wake lock and starts connecting the data-layer client
     * before returning the engine. onDestroy undoes the registrations and disconnects, so the two
     * methods must stay paired.
     */
    @Override
    public Engine onCreateEngine() {
        /* Register battery receiver */
        registerReceiver(mBatInfoReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        /* Filter for configuration messages */
        IntentFilter messageFilter = new IntentFilter(Intent.ACTION_SEND);
        // Kept in a field because onDestroy needs the same instance to unregister it.
        messageReceiver = new MessageReceiver();
        /* Create a Wake Lock */
        mWakeLock = ((PowerManager) this.getSystemService(Context.POWER_SERVICE))
                .newWakeLock(PowerManager.FULL_WAKE_LOCK
                        | PowerManager.ACQUIRE_CAUSES_WAKEUP, "MyWakelockTag");
        mWakeLockHandler = new Handler();
        /* Register message receiver */
        LocalBroadcastManager.getInstance(this).registerReceiver(messageReceiver,
                messageFilter);
        /* Open a data layer client */
        googleClient = new GoogleApiClient.Builder(this)
                .addApi(Wearable.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();
        /* Connect to Google Play services */
        googleClient.connect();
        // Each engine shares this service's fields, so configuration and battery updates reach
        // whatever engine is drawing.
        return new Engine();
    }

    @Override
    public void onDestroy() {
        // Unregisters in the reverse of the registration done in onCreateEngine; unregistering a
        // receiver that was never registered would throw, so this relies on onCreateEngine having
        // run.
        unregisterReceiver(mBatInfoReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(messageReceiver);
        googleClient.disconnect();
        super.onDestroy();
    }

    /**
     * Handles local ACTION_SEND broadcasts whose "message" extra is either a phone battery report
     * starting with "battery=" or a configuration string. Blank messages change nothing and are
     * only logged.
     */
    public class MessageReceiver extends BroadcastReceiver {

        /**
         * Receiver configuration data sent by Wear App
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String message = intent.getStringExtra("message");

            try {
                if (StringUtils.isNotBlank(message)) {
                    // A message that does not start with this prefix is treated as configuration.
                    if (message.startsWith("battery=")) {

                        Log.d(TAG, "Phone battery status received [" + message + "]");

                        String[] splitStr = message.split("=");
                        // Keeps the text after the first '=' and drops its last character; for
                        // example, "battery=85%" gives "85". For "battery=", split removes the
                        // trailing empty part, so index 1 throws and the catch below logs it.
                        phoneBatteryLevel = StringUtils.isNotBlank(splitStr[1]) ? splitStr[1].substring(0, splitStr[1].length() - 1) : "-";

                    } else {

                        // The isHeld check avoids a second acquire. Wake locks are reference
                        // counted by default, so the one release in finally would not free a
                        // doubly acquired lock.
                        if (!mWakeLock.isHeld()) {
                            /* Acquire a Wake Lock */
                            mWakeLock.acquire();
                        }

                        Log.d(TAG, "Clock Configuration received [" + message + "]");
                        // Built from the raw message plus the application context saved in
                        // Engine.onCreate. Each getter below falls back to a string or colour
                        // resource when it yields a blank value.
                        Configuration configuration = new Configuration(message, DigitalWatchFaceService.context);
                        text = StringUtils.isNotBlank(configuration.getText()) ? configuration.getText() : getResources().getString(R.string.digital_default_text_logo);
                        text1 = StringUtils.isNotBlank(configuration.getText1()) ? configuration.getText1() : getResources().getString(R.string.digital_default_text_logo_1);
                        text2 = StringUtils.isNotBlank(configuration.getText2()) ? configuration.getText2() : getResources().getString(R.string.digital_default_text_logo_2);
                        // Inside this method "context" is the onReceive parameter, not the static
                        // field, so the fallback colour comes from the receiver's context
                        // resources. It is stored as a decimal string like other colours.
                        textColor = StringUtils.isNotBlank(configuration.getTextColor()) ? configuration.getTextColor() : String.valueOf(context.getResources().getColor(R.color.digital_am_pm));
                        imageName = StringUtils.isNotBlank(configuration.getImage()) ? configuration.getImage() : getResources().getString(R.string.digital_default_bg_name);
                        // The time format has no blank check because it is a boolean; it is taken
                        // from the configuration as is.
                        is24HourFormat = configuration.is24HourFormat();

                        // The fields above are already updated before saving, so the face shows
                        // the new values even when saving fails.
                        if (configuration.save()) {
                            Log.d(TAG, "Configuration saved");
                        } else {
                            Log.d(TAG, "Configuration NOT saved");
                        }
                    }
                }

                // Runs for battery, configuration and blank messages alike, after whichever branch
                // was taken.
                Log.d(TAG, "Configuration received [" + message + "]");

            } catch (Exception e) {
                // Any exception from parsing, resource lookup or saving is logged and swallowed,
                // so a bad message leaves the fields already assigned and does not crash the
                // receiver.
                Log.e(TAG, "Error getting configuration [" + message + "]: ", e);
            } finally {
                // Runs on every path, including the battery branch where nothing was acquired, so
                // the isHeld check keeps release from being called on a lock that is not held.
                if (mWakeLock.isHeld()) {
                    mWakeLock.release();
                }
            }
        }
    }

    /**
     * Connection changes are ignored; SendToDataLayerThread uses googleClient without checking its
     * state.
     */
    @Override
    public void onConnectionSuspended(int i) {
    }

    @Override
    public void onConnected(Bundle arg0) {
    }

    @Override
    public void onConnectionFailed(ConnectionResult arg0) {
    }

    /**
     * Sends one message on a data-layer path to every node connected at the time it runs. Its
     * calls block on await, so it runs on its own thread and not on the caller's thread.
     */
    class SendToDataLayerThread extends Thread {
        String path;
        String message;

        //Costruttore
        SendToDataLayerThread(String p, String m) {
            path = p;
            message = m;
        }

        /**
         * Sends to the nodes one after another; each send waits for its result before the next
         * starts.
         */
        public void run() {
            // Blocks until the node list is available.
            NodeApi.GetConnectedNodesResult nodes =
                    Wearable.NodeApi.getConnectedNodes(googleClient).await();
            // With no connected nodes the loop does nothing and nothing is logged.
            for (Node node : nodes.getNodes()) {
                MessageApi.SendMessageResult result =
                        Wearable.MessageApi.sendMessage(googleClient, node.getId(),
                                path, message.getBytes()).await();
                // A failed send to one node is only logged at verbose level; the remaining nodes
                // are still tried.
                if (result.getStatus().isSuccess()) {
                    Log.v(TAG, "Message: {" + message + "} sent to: " + node.getDisplayName());
                } else {
                    Log.v(TAG, "Message: {" + message + "} not sent to: " + node.getDisplayName());
                }
            }
        }
    }

    /**
     * Draws the face and manages its timers and receivers. Lifecycle calls drive it in this order:
     * onCreate builds paints and loads configuration, onVisibilityChanged and onAmbientModeChanged
     * start or stop the one-second timer, and onDraw renders from the current fields.
     */
    private class Engine extends CanvasWatchFaceService.Engine {
        /**
         * Text measured in onApplyWindowInsets to get mColonWidth.
         */
        static final String COLON_STRING = ":";
        /**
         * Drives interactive redraws: each MSG_UPDATE_TIME invalidates the face and, while the
         * timer should run, queues the next message aligned to the next whole second.
         */
        final Handler mUpdateTimeHandler = new Handler() {
            @Override
            public void handleMessage(Message message) {
                switch (message.what) {
                    case MSG_UPDATE_TIME:
                        // Invalidates before checking the state, so one last frame is still drawn
                        // when the timer has just stopped.
                        invalidate();
                        if (shouldTimerBeRunning()) {
                            long timeMs = System.currentTimeMillis();
                            // Waits until the next second boundary: at 12345 ms, 12345 % 1000 is
                            // 345, so the delay is 655 ms and the next tick lands at 13000 ms.
                            long delayMs = INTERACTIVE_UPDATE_RATE_MS
                                    - (timeMs % INTERACTIVE_UPDATE_RATE_MS);
                            mUpdateTimeHandler.sendEmptyMessageDelayed(MSG_UPDATE_TIME, delayMs);
                        }
                        break;
                    default:
                        break;
                }
            }
        };
        /**
         * Registered only while visible; on a time zone change it resets mTime to the new zone and
         * reloads the current time.
         */
        final BroadcastReceiver mTimeZoneReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                mTime.clear(intent.getStringExtra(Intent.EXTRA_TIMEZONE));
                mTime.setToNow();
            }
        };
        /**
         * Guards registerReceiver and unregisterReceiver so each runs at most once in a row;
         * Android throws when a receiver that is not registered is unregistered.
         */
        boolean mRegisteredTimeZoneReceiver = false;
        Paint mHourPaint;
        Paint mMinutePaint;
        Paint mAmPmPaint;
        Paint mColonPaint;
        /**
         * Width of ":" in mColonPaint at its text size when insets are applied.
         */
        float mColonWidth;
        Paint mPhoneLevelBatteryPaint;
        Paint mWearLevelBatteryPaint;
        Paint mCopyRightPaint;
        Paint mTextPaint;
        Paint mDatePaint;
        /**
         * True during the first 500 ms of each second, recomputed at the start of onDraw.
         */
        boolean mShouldDrawColons;
        /**
         * The size fields are first loaded in onCreate, and most are overwritten with scaled
         * values at the start of every onDraw.
         */
        float amPmSize;
        float clockSize;
        float batteryLevelSize;
        float dateSize;
        float offsetYPhoneBatteryDate;
        float offsetYDateClock;
        float offsetYClockBatteryLogo;
        float offsetYClockBattery;
        float text1LogoSize;
        float text2LogoSize;
        float textLogoSize;
        Bitmap mBackgroundBitmap;
        Bitmap mHourHandBitmap;
        Bitmap mMinuteHandBitmap;
        Bitmap mSecondHandBitmap;
        Bitmap mLittleBitmap;
        Paint mHandPaint;
        int mInteractiveHourDigitsColor = COLOR_VALUE_DEFAULT_AND_AMBIENT_HOUR_DIGITS;
        int mInteractiveMinuteDigitsColor = COLOR_VALUE_DEFAULT_AND_AMBIENT_MINUTE_DIGITS;
        String mAmString;
        String mPmString;
        boolean mLowBitAmbient;
        Time mTime;
        /**
         * Asset fonts loaded in onCreate: tf is the bold variant of the main font, tfm the middle
         * font, tf2 the logo font and tfD the digital font used for the clock.
         */
        Typeface tf, tfm, tf2, tfD;

        /**
         * Loads configuration into the service fields, reads dimensions and fonts, and builds all
         * paints. Paints using textColor capture its value once here.
         */
        @Override
        public void onCreate(SurfaceHolder holder) {
            super.onCreate(holder);

            // Publishes the application context for MessageReceiver through the static field.
            context = getApplicationContext();
            // Hides the system clock because this face draws its own time, and shows card
            // backgrounds only briefly.
            setWatchFaceStyle(new WatchFaceStyle.Builder(DigitalWatchFaceService.this)
                    .setCardPeekMode(WatchFaceStyle.PEEK_MODE_VARIABLE)
                    .setBackgroundVisibility(WatchFaceStyle.BACKGROUND_VISIBILITY_INTERRUPTIVE)
                    .setShowSystemUiTime(false)
                    .build());

            /* Get default or saved configuration */
            Configuration configuration = new Configuration(getApplicationContext());
            text = StringUtils.isNotBlank(configuration.getText()) ? configuration.getText() : getResources().getString(R.string.digital_default_text_logo);
            text1 = StringUtils.isNotBlank(configuration.getText1()) ? configuration.getText1() : getResources().getString(R.string.digital_default_text_logo_1);
            text2 = StringUtils.isNotBlank(configuration.getText2()) ? configuration.getText2() : getResources().getString(R.string.digital_default_text_logo_2);
            // The fallback colour is stored as its decimal int string so it can be parsed below
            // like a configured colour.
            textColor = StringUtils.isNotBlank(configuration.getTextColor()) ? configuration.getTextColor() : String.valueOf(getResources().getColor(R.color.white));
            imageName = StringUtils.isNotBlank(configuration.getImage()) ? configuration.getImage() : getResources().getString(R.string.digital_default_bg_name);
            is24HourFormat = configuration.is24HourFormat();

            /* Get global drawables resources */
            //Level medio
            batteryLevelSize = getResources().getDimension(R.dimen.digital_battery_level_size);
            offsetYPhoneBatteryDate = getResources().getDimension(R.dimen.digital_offset_Y_phone_battery_date);
            //Date
            dateSize = getResources().getDimension(R.dimen.digital_date_size);
            //Minuti
            offsetYDateClock = getResources().getDimension(R.dimen.digital_offset_Y_date_clock);
            clockSize = getResources().getDimension(R.dimen.digital_clock_size);
            amPmSize = getResources().getDimension(R.dimen.digital_am_pm_size);
            offsetYClockBattery = getResources().getDimension(R.dimen.digital_offset_Y_clock_battery);
            //Testi
            textLogoSize = getResources().getDimension(R.dimen.digital_text_logo_size);
            text1LogoSize = getResources().getDimension(R.dimen.digital_text1_logo_size);
            text2LogoSize = getResources().getDimension(R.dimen.digital_text2_logo_size);

            offsetYClockBatteryLogo = getResources().getDimension(R.dimen.digital_offset_Y_battery_logo);

            Resources resources = DigitalWatchFaceService.this.getResources();
            // Font file names come from string resources and are loaded from the assets "fonts/"
            // folder.
            String fontName = DigitalWatchFaceService.this.getResources().getString(R.string.digital_font_name);
            String fontNameMiddle = DigitalWatchFaceService.this.getResources().getString(R.string.digital_middle_font_name);
            String fontName2 = DigitalWatchFaceService.this.getResources().getString(R.string.font_name2);
            String fontNameDigital = DigitalWatchFaceService.this.getResources().getString(R.string.font_nameDigital);

            Typeface font;

            font = Typeface.createFromAsset(getAssets(), "fonts/" + fontName);
            // Requests the bold style of the loaded font.
            tf = Typeface.create(font, Typeface.BOLD);
            tfm = Typeface.createFromAsset(getAssets(), "fonts/" + fontNameMiddle);
            tf2 = Typeface.createFromAsset(getAssets(), "fonts/" + fontName2);
            tfD = Typeface.createFromAsset(getAssets(), "fonts/" + fontNameDigital);

            mAmString = resources.getString(R.string.digital_am);
            mPmString = resources.getString(R.string.digital_pm);

            // Paints start with the default sans-serif typeface from createTextPaint, then get an
            // asset font.
            mHourPaint = createTextPaint(resources.getColor(R.color.color_text));
            mHourPaint.setTypeface(tfD);

            mMinutePaint = createTextPaint(resources.getColor(R.color.color_text));
            mMinutePaint.setTypeface(tf);

            mAmPmPaint = createTextPaint(resources.getColor(R.color.digital_am_pm));
            mAmPmPaint.setTypeface(tfm);

            mColonPaint = createTextPaint(resources.getColor(R.color.digital_colons));
            mColonPaint.setTypeface(tfm);

            // textColor must hold a decimal int; a value such as "#FFFFFF" would make parseInt
            // throw here.
            mPhoneLevelBatteryPaint = createTextPaint(Integer.parseInt(textColor));
            mPhoneLevelBatteryPaint.setTypeface(tf);

            mWearLevelBatteryPaint = createTextPaint(Integer.parseInt(textColor));
            mWearLevelBatteryPaint.setTypeface(tf);

            mDatePaint = createTextPaint(resources.getColor(R.color.color_text));
            mDatePaint.setTypeface(tfm);

            mTextPaint = createTextPaint(resources.getColor(R.color.color_text));
            mTextPaint.setTypeface(tf);

            // Keeps the default sans-serif typeface from createTextPaint.
            mCopyRightPaint = createTextPaint(Integer.parseInt(textColor));

            // Bitmap filtering smooths the hand images when the canvas is rotated.
            mHandPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            mHandPaint.setFilterBitmap(true);

            // Created without a zone argument; onVisibilityChanged and onDraw set it to the
            // current time.
            mTime = new Time();
        }

        /**
         * Stops pending ticks before unregistering so no redraw is queued after teardown.
         */
        @Override
        public void onDestroy() {
            mUpdateTimeHandler.removeMessages(MSG_UPDATE_TIME);
            unregisterReceiver();
            super.onDestroy();
        }

        private Paint createTextPaint(int defaultInteractiveColor) {
            return createTextPaint(defaultInteractiveColor, NORMAL_TYPEFACE);
        }

        /**
         * Returns a new anti-aliased paint; onAmbientModeChanged may later turn anti-aliasing off
         * for low-bit ambient screens.
         */
        private Paint createTextPaint(int defaultInteractiveColor, Typeface typeface) {
            Paint paint = new Paint();
            paint.setColor(defaultInteractiveColor);
            paint.setTypeface(typeface);
            paint.setAntiAlias(true);
            return paint;
        }

        /**
         * Registers the time zone receiver only while visible, and unregisters it when hidden.
         */
        @Override
        public void onVisibilityChanged(boolean visible) {
            super.onVisibilityChanged(visible);
            if (visible) {
                registerReceiver();
                // Update time zone in case it changed while we weren't visible.
                mTime.clear(TimeZone.getDefault().getID());
                mTime.setToNow();
            } else {
                unregisterReceiver();
            }
            // Whether the timer should be running depends on whether we're visible (as well as
            // whether we're in ambient mode), so we may need to start or stop the timer.
            updateTimer();
        }

        /**
         * Registers the time zone receiver on the service context unless it is already registered.
         */
        private void registerReceiver() {
            if (mRegisteredTimeZoneReceiver) {
                return;
            }
            mRegisteredTimeZoneReceiver = true;
            IntentFilter filter = new IntentFilter(Intent.ACTION_TIMEZONE_CHANGED);
            DigitalWatchFaceService.this.registerReceiver(mTimeZoneReceiver, filter);
        }

        /**
         * Unregisters only when registered, so it can be called both from onVisibilityChanged and
         * from onDestroy.
         */
        private void unregisterReceiver() {
            if (!mRegisteredTimeZoneReceiver) {
                return;
            }
            mRegisteredTimeZoneReceiver = false;
            DigitalWatchFaceService.this.unregisterReceiver(mTimeZoneReceiver);
        }

        @Override
        public void onApplyWindowInsets(WindowInsets insets) {
            if (Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, "onApplyWindowInsets: " + (insets.isRound() ? "round" : "square"));
            }
            super.onApplyWindowInsets(insets);
            mIsRound = insets.isRound();
            // Measured with mColonPaint's text size at the time insets arrive; onDraw later
            // changes that size to dateSize.
            mColonWidth = mColonPaint.measureText(COLON_STRING);
        }

        /**
         * Each properties update also starts a thread that sends "sendConfig" on "/message_path"
         * to connected nodes.
         */
        @Override
        public void onPropertiesChanged(Bundle properties) {
            super.onPropertiesChanged(properties);
            Log.v(TAG, "onPropertiesChanged");
            new SendToDataLayerThread("/message_path", "sendConfig").start();
            // Defaults to false when the property is absent.
            mLowBitAmbient = properties.getBoolean(PROPERTY_LOW_BIT_AMBIENT, false);
        }

        /**
         * Redraws on each tick from the system; in ambient mode, where the one-second timer is
         * stopped, this is what updates the face.
         */
        @Override
        public void onTimeTick() {
            super.onTimeTick();
            invalidate();
        }

        /**
         * In ambient mode the one-second timer stops, and the redraw shows the face without the
         * second hand.
         */
        @Override
        public void onAmbientModeChanged(boolean inAmbientMode) {
            super.onAmbientModeChanged(inAmbientMode);

            // On low-bit ambient screens, anti-aliasing is turned off while ambient and back on
            // when interactive; other screens keep their paints unchanged.
            if (mLowBitAmbient) {
                boolean antiAlias = !inAmbientMode;
                mHourPaint.setAntiAlias(antiAlias);
                mMinutePaint.setAntiAlias(antiAlias);
                mAmPmPaint.setAntiAlias(antiAlias);
                mColonPaint.setAntiAlias(antiAlias);
                mTextPaint.setAntiAlias(antiAlias);
                mPhoneLevelBatteryPaint.setAntiAlias(antiAlias);
                mWearLevelBatteryPaint.setAntiAlias(antiAlias);
                mDatePaint.setAntiAlias(antiAlias);
            }
            invalidate();

            // Whether the timer should be running depends on whether we're visible (as well as
            // whether we're in ambient mode), so we may need to start or stop the timer.
            updateTimer();
        }

        /**
         * Redraws the whole face each call: it recomputes the scale, resolves the background and
         * hand images by name, draws texts, date and digital time, then rotates the canvas for
         * each hand.
         */
        @Override
        public void onDraw(Canvas canvas, Rect bounds) {
            long now = System.currentTimeMillis();
            mTime.set(now);
            mTime.setToNow();
            // Uses a second read of the clock, so it can differ slightly from "now".
            mShouldDrawColons = (System.currentTimeMillis() % 1000) < 500;

            int width = bounds.width();
            int height = bounds.height();

            // Scale factor relative to a 320px wide screen
            if (width == 320) {
                fattMol = 1.0f;
            } else {
                // For example, a 400 px wide face gives 400 / 320 = 1.25, and a 280 px face gives
                // 0.875.
                fattMol = ((float) width) / 320;
            }
            // Set Text Size...
            text2LogoSize = DigitalWatchFaceService.this.getResources().getDimension(R.dimen.digital_text2_logo_size) * fattMol;
            // Each size is read again from resources and scaled, so repeated frames do not
            // compound the factor.
            text1LogoSize = DigitalWatchFaceService.this.getResources().getDimension(R.dimen.digital_text1_logo_size) * fattMol;
            textLogoSize = DigitalWatchFaceService.this.getResources().getDimension(R.dimen.digital_text_logo_size) * fattMol;
            amPmSize = DigitalWatchFaceService.this.getResources().getDimension(R.dimen.digital_am_pm_size) * fattMol;
            dateSize = DigitalWatchFaceService.this.getResources().getDimension(R.dimen.digital_date_size) * fattMol;
            clockSize = DigitalWatchFaceService.this.getResources().getDimension(R.dimen.digital_clock_size) * fattMol;
            batteryLevelSize = DigitalWatchFaceService.this.getResources().getDimension(R.dimen.digital_battery_level_size);

            Resources resources = DigitalWatchFaceService.this.getResources();
            // getIdentifier returns 0 when no drawable has this name, and getDrawable(0) then
            // throws; the drawable must also be a BitmapDrawable for the cast below.
            String resName = "drawable/" + imageName;
            int resID = resources.getIdentifier(resName, "drawable", DigitalWatchFaceService.this.getApplicationContext().getPackageName());
            Drawable backgroundDrawable = resources.getDrawable(resID);

            mBackgroundBitmap = ((BitmapDrawable) backgroundDrawable).getBitmap();

            if (mBackgroundBitmap != null && mBackgroundBitmap.getWidth() != width
                    || mBackgroundBitmap.getHeight() != height) {

                mBackgroundBitmap = Bitmap.createScaledBitmap(
                        mBackgroundBitmap, width, height, true);
                canvas.drawBitmap(mBackgroundBitmap, 0, 0, null);

            } else {
                mBackgroundBitmap = Bitmap.createScaledBitmap(
                        mBackgroundBitmap, width, height, true);
                canvas.drawBitmap(mBackgroundBitmap, 0, 0, null);
            }

            // Starting vertical offset, with its own dimension for 280 px wide faces.
            float y;

            if (width != 280)
                y = getResources().getDimension(R.dimen.digital_offset_Y_start);
            else
                y = getResources().getDimension(R.dimen.digital_offset_Y_start_sq);

            // Each logo line is centred horizontally: with width 320 and a text measuring 100 px,
            // x is (320 - 100) / 2 = 110.
            mTextPaint.setTypeface(tf2); //<--TEXT2
            mTextPaint.setTextSize(text1LogoSize);
            int widthText2 = (int) ((width - mTextPaint.measureText(text2)) / 2);
            // Baselines are fixed positions on the 320 px layout scaled by fattMol, so this line
            // sits at 80 px on a 320 px face.
            canvas.drawText(text2, widthText2, 80 * fattMol, mTextPaint);

            mTextPaint.setTypeface(tf2); //<--TEXT
            mTextPaint.setTextSize(text2LogoSize);
            int widthText1 = (int) ((width - mTextPaint.measureText(text)) / 2);
            // Drawn at 88 px on the 320 px layout, just below the previous line.
            canvas.drawText(text, widthText1, 88 * fattMol, mTextPaint);

            // The third line always starts from the R.color.color_text colour.
            mTextPaint.setColor(resources.getColor(R.color.color_text));
            mTextPaint.setTypeface(tf); //<--TEXT1
            mTextPaint.setTextSize(textLogoSize);
            int widthText = (int) ((width - mTextPaint.measureText(text1)) / 2);
            // Drawn at 63 px on the 320 px layout, so it appears above the other two lines.
            canvas.drawText(text1, widthText, 63 * fattMol, mTextPaint);

            Date date = new Date();

            // "EEE" gives the locale's short weekday name and "dd" the two-digit day of the month.
            String dayOfTheWeek = (String) DateFormat.format("EEE", date); //Giorno
            String day = (String) DateFormat.format("dd", date); // Data
            mDatePaint.setColor(resources.getColor(R.color.color_text));
            mDatePaint.setTypeface(tfm);
            mDatePaint.setTextSize(dateSize);
            mColonPaint.setTypeface(tfm);
            mColonPaint.setTextSize(dateSize);

            // Accumulates the vertical layout offset; the draw calls below use fixed scaled
            // coordinates.
            y += offsetYPhoneBatteryDate;
            // The weekday uses mColonPaint, just sized to dateSize. The day uses mAmPmPaint.
            mAmPmPaint.setTextSize(amPmSize);
            // Weekday and day share a baseline 13 px below the vertical centre, at x 222 and 254
            // on the 320 px layout.
            canvas.drawText(dayOfTheWeek.toUpperCase(), 222 * fattMol, height / 2 + 13 * fattMol, mColonPaint);
            canvas.drawText(day, 254 * fattMol, height / 2 + 13 * fattMol, mAmPmPaint);

            // Draw the digital time.
            int minutes = mTime.minute;
            int hours = mTime.hour;

            // In 12-hour mode the hour is converted and an AM/PM suffix follows the time; in
            // 24-hour mode only the time is drawn.
            if (!is24HourFormat) {

                // For example, 13:05 becomes hour 1, formatted as "01:05".
                hours = convertTo12Hour(mTime.hour);
                String hourStrings = formatTwoDigitNumber(hours);
                String minuteStrings = formatTwoDigitNumber(mTime.minute);

                mHourPaint.setTextSize(clockSize);
                mAmPmPaint.setTextSize(amPmSize);

                // The time's baseline is 8 px above the vertical centre and starts at x 219 on the
                // 320 px layout.
                canvas.drawText(hourStrings + ":" + minuteStrings, 219 * fattMol, height / 2 - 8 * fattMol, mHourPaint);

                // The suffix starts right after the measured time text plus a scaled 3 px gap.
                int amPmX = (int) (219 * fattMol + mHourPaint.measureText(hourStrings + ":" + minuteStrings) + 3 * fattMol);
                // The clock paint is shrunk here for the suffix, which is why both branches set it
                // back to clockSize before drawing the time.
                mHourPaint.setTextSize(batteryLevelSize);
                canvas.drawText(getAmPmString(mTime.hour), amPmX, height / 2 - 8 * fattMol, mHourPaint);

            } else {

                String hourStrings = formatTwoDigitNumber(hours);
                String minuteStrings = formatTwoDigitNumber(mTime.minute);

                // Resets the clock size, since a 12-hour frame may have left the paint at the
                // suffix size.
                mHourPaint.setTextSize(clockSize);
                canvas.drawText(hourStrings + ":" + minuteStrings, 219 * fattMol, height / 2 - 8 * fattMol, mHourPaint);

            }

            // Hand images are looked up by fixed drawable names on every frame and must be
            // BitmapDrawables.
            int resIDHandH = resources.getIdentifier("handhour", "drawable", DigitalWatchFaceService.this.getApplicationContext().getPackageName());
            int resIDHandM = resources.getIdentifier("handminute", "drawable", DigitalWatchFaceService.this.getApplicationContext().getPackageName());
            int resIDHandS = resources.getIdentifier("handsecond", "drawable", DigitalWatchFaceService.this.getApplicationContext().getPackageName());
            int resIDHandLittle = resources.getIdentifier("lancettina", "drawable", DigitalWatchFaceService.this.getApplicationContext().getPackageName());

            Drawable backgroundDrawableH = resources.getDrawable(resIDHandH);
            Drawable backgroundDrawableM = resources.getDrawable(resIDHandM);
            Drawable backgroundDrawableLittle = resources.getDrawable(resIDHandLittle);

            Drawable backgroundDrawableS = resources.getDrawable(resIDHandS);

            mHourHandBitmap = ((BitmapDrawable) backgroundDrawableH).getBitmap();
            mMinuteHandBitmap = ((BitmapDrawable) backgroundDrawableM).getBitmap();
            mSecondHandBitmap = ((BitmapDrawable) backgroundDrawableS).getBitmap();
            mLittleBitmap = ((BitmapDrawable) backgroundDrawableLittle).getBitmap();

            if (mHourHandBitmap != null || mHourHandBitmap.getWidth() != width || mHourHandBitmap.getHeight() != height) {
                mHourHandBitmap = Bitmap.createScaledBitmap(mHourHandBitmap, width, height, true);
            }
            if (mMinuteHandBitmap != null || mMinuteHandBitmap.getWidth() != width || mMinuteHandBitmap.getHeight() != height) {
                mMinuteHandBitmap = Bitmap.createScaledBitmap(mMinuteHandBitmap, width, height, true);
            }
            if (mSecondHandBitmap != null || mSecondHandBitmap.getWidth() != width || mSecondHandBitmap.getHeight() != height) {
                mSecondHandBitmap = Bitmap.createScaledBitmap(mSecondHandBitmap, width, height, true);
            }
            //Piccola lancetta
            if (mLittleBitmap != null || width != 320 || height != 320) {
                mLittleBitmap = Bitmap.createScaledBitmap(mLittleBitmap,
                        (int) (mLittleBitmap.getWidth() * fattMol),
                        (int) (mLittleBitmap.getHeight() * fattMol), true);
            }

            // Save the canvas state before we can begin to rotate it.
            canvas.save(Canvas.MATRIX_SAVE_FLAG);
            //PILE - piccola lancetta
            int wearBattery = Integer.parseInt(wearBatteryLevel);
            // The battery hand turns with the charge used: at 75 % it rotates (100 - 75) × 3.6 =
            // 90 degrees, and at 100 % it does not rotate.
            float degreesS = (100 - wearBattery) * 3.6f;
            // Pivots about a point 86 px across and 10 px above the centre on the 320 px layout,
            // with the hand image drawn just left of and above that point.
            canvas.rotate(degreesS, 86 * fattMol, height / 2 - 10 * fattMol);
            canvas.drawBitmap(mLittleBitmap, 81 * fattMol,
                    height / 2 - 61 * fattMol, mHandPaint);
            // Each save is matched by a restore, so one hand's rotation does not carry over to the
            // next drawing.
            canvas.restore();
            canvas.save(Canvas.MATRIX_SAVE_FLAG);
            // A 24-hour hand at a quarter degree per minute, using integer division: 18:30 gives
            // 1110 / 2 = 555, then 555 / 2 = 277 degrees.
            float degrees24h = ((mTime.hour * 60) + minutes) / 2 / 2;
            // Uses the same small hand image, pivoting about the horizontal centre 234 px down the
            // 320 px layout.
            canvas.rotate(degrees24h, width / 2, 234 * fattMol);
            canvas.drawBitmap(mLittleBitmap, width / 2 - 5 * fattMol,
                    234 * fattMol - 50 * fattMol, mHandPaint);
            canvas.restore();

            // The analog hand uses the 24-hour value even in 12-hour mode; hours past 11 give
            // angles past 360, which land on the same position.
            hours = mTime.hour;
            y += offsetYDateClock;
            // Centres each hand image horizontally: (width - image width) / 2.
            int marginHoursX = (width - mHourHandBitmap.getWidth()) / 2;
            int marginMinuteX = (width - mMinuteHandBitmap.getWidth()) / 2;
            int marginSecondX = (width - mSecondHandBitmap.getWidth()) / 2;

            // Save the canvas state before we can begin to rotate it.
            canvas.save(Canvas.MATRIX_SAVE_FLAG);
            // Half a degree per minute of the day: 3:30 gives (180 + 30) / 2 = 105 degrees. Each
            // hand is drawn with its top at y 0 and rotated about the face centre.
            float degreesH = ((hours * 60) + minutes) / 2;
            canvas.rotate(degreesH, width / 2, height / 2);
            canvas.drawBitmap(mHourHandBitmap, marginHoursX,
                    0, mHandPaint);
            canvas.restore();

            // Save the canvas state before we can begin to rotate it.
            canvas.save(Canvas.MATRIX_SAVE_FLAG);
            // Six degrees per minute, so 15 minutes points at 90 degrees.
            float degreesM = minutes * 6;
            canvas.rotate(degreesM, width / 2, height / 2);
            canvas.drawBitmap(mMinuteHandBitmap, marginMinuteX,
                    0, mHandPaint);
            canvas.restore();

            // The second hand is only drawn in interactive mode.
            if (!isInAmbientMode()) {
                // Save the canvas state before we can begin to rotate it.
                canvas.save(Canvas.MATRIX_SAVE_FLAG);
                // Six degrees per second; the second hand only shows when the one-second timer is
                // running.
                int second = mTime.second;
                degreesS = second * 6;
                canvas.rotate(degreesS, width / 2, height / 2);
                canvas.drawBitmap(mSecondHandBitmap, marginSecondX,
                        0, mHandPaint);
                canvas.restore();
            }
        }

        /**
         * Pads to at least two digits: 7 becomes "07", and 12 stays "12".
         */
        private String formatTwoDigitNumber(int hour) {
            return String.format("%02d", hour);
        }

        /**
         * Maps 0 to 12 and 13–23 to 1–11, so midnight shows as 12.
         */
        private int convertTo12Hour(int hour) {
            int result = hour % 12;
            return (result == 0) ? 12 : result;
        }

        /**
         * Hours 0–11 give the AM string and 12–23 give the PM string.
         */
        private String getAmPmString(int hour) {
            return (hour < 12) ? mAmString : mPmString;
        }

        /**
         * Starts/stops the {@link #mUpdateTimeHandler} timer based on the state of the watch face.
         */
        private void updateTimer() {
            // Clears any pending tick first, so at most one update message is queued when the
            // timer restarts.
            mUpdateTimeHandler.removeMessages(MSG_UPDATE_TIME);
            if (shouldTimerBeRunning()) {
                mUpdateTimeHandler.sendEmptyMessage(MSG_UPDATE_TIME);
            }
        }

        /**
         * Returns whether the {@link #mUpdateTimeHandler} timer should be running. The timer should
         * only run when we're visible and in interactive mode.
         */
        private boolean shouldTimerBeRunning() {
            // Depends on the framework's current visibility and ambient state, so it is checked
            // again on every tick.
            return isVisible() && !isInAmbientMode();
        }
    }
}
