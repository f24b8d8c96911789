/*
 * Draws a watch face combining a digital clock, two logo texts, the day of month and bitmap hands
 * over a background bitmap chosen by name. Among the hands are a 24-hour dial hand and a hand
 * showing the watch battery level. Creating an engine registers a battery receiver and a
 * local-broadcast receiver, and connects a Google API client; onDestroy undoes all three. Messages
 * reaching the local receiver either update the phone battery value or carry a configuration
 * string that overwrites the outer fields text, text1, text2, textColor, imageName and
 * is24HourFormat, which onDraw reads on each frame. In interactive mode the engine's handler
 * redraws once a second; in ambient mode redraws come from onTimeTick, and the second hand is left
 * out.
 */
package bl3ck.porto;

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
import android.support.wearable.watchface.WatchFaceService;
import android.support.wearable.watchface.WatchFaceStyle;
import android.text.format.DateFormat;
import android.text.format.Time;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.WindowInsets;

import bl3ck.porto.utils.Configuration;
import bl3ck.porto.utils.StringUtils;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.MessageApi;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.Wearable;

import java.util.Date;
import java.util.TimeZone;

/**
 * Watch face that draws the time as text together with bitmap hands, the date and a battery
 * indicator. In ambient mode, the second hand isn't shown. On devices with low-bit ambient mode,
 * the text is drawn without anti-aliasing in ambient mode.
 */
public class DigitalWatchFaceService extends CanvasWatchFaceService implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {
    /**
     * Log tag shared by the service, its message receiver, the sender thread and the engine.
     */
    public static final String TAG = "DigitalWatchFaceService";


    /**
     * Application context stored by Engine.onCreate; MessageReceiver passes it to Configuration,
     * so configuration messages depend on an engine having been created first.
     */
    public static Context context;


    /**
     * Built and connected in onCreateEngine, used by SendToDataLayerThread for its blocking calls,
     * and disconnected in onDestroy.
     */
    GoogleApiClient googleClient;
    /**
     * Registered with LocalBroadcastManager for ACTION_SEND in onCreateEngine and unregistered in
     * onDestroy.
     */
    MessageReceiver messageReceiver;

    /**
     * Full wake lock that also wakes the screen; MessageReceiver holds it only while a
     * configuration message is handled.
     */
    private PowerManager.WakeLock mWakeLock;
    private Handler mWakeLockHandler;

    /**
     * Update rate in milliseconds for interactive mode. Defaults to one second
     * because the watch face needs to update seconds in interactive mode.
     */
    private static final long INTERACTIVE_UPDATE_RATE_MS = 1000;

    private static final Typeface BOLD_TYPEFACE =
            Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD);
    /**
     * Default typeface given by the one-argument createTextPaint; every paint built here then
     * replaces it with an asset font.
     */
    private static final Typeface NORMAL_TYPEFACE =
            Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL);

    private static final int COLOR_VALUE_DEFAULT_AND_AMBIENT_BACKGROUND = Color.parseColor("black");
    private static final int COLOR_VALUE_DEFAULT_AND_AMBIENT_HOUR_DIGITS = Color.parseColor("white");
    private static final int COLOR_VALUE_DEFAULT_AND_AMBIENT_MINUTE_DIGITS = Color.parseColor("white");
    private static final int COLOR_VALUE_DEFAULT_AND_AMBIENT_SECOND_DIGITS = Color.parseColor("gray");


    /**
     * Logo strings drawn by onDraw: text1 bold at the vertical centre, text2 in the logo font just
     * below it. A blank configured value falls back to a string resource.
     */
    String text, text1, text2;
    /**
     * Colour held as the decimal string of an int ARGB value, because Engine.onCreate reads it
     * back with Integer.parseInt; for example 0xFFFFFFFF is stored as "-1".
     */
    String textColor;
    /**
     * Name of a drawable resource, resolved by getIdentifier on every frame to pick the
     * background.
     */
    String imageName;
    /**
     * Ratio of the surface width to the 320 px reference layout, recomputed on each frame; for
     * example, width 400 gives 1.25 and width 280 gives 0.875. Most positions and text sizes in
     * onDraw are multiplied by it.
     */
    float fattMol;
    /**
     * Chooses the clock branch in onDraw: true draws HH:mm, false draws a 12-hour time followed by
     * the AM/PM string.
     */
    boolean is24HourFormat;
    boolean mIsRound;

    /**
     * Phone battery text from "battery=" messages; it stays "--" until the first such message
     * arrives.
     */
    String phoneBatteryLevel = "--";
    /**
     * Watch battery level as a decimal string. It starts at "0" so the Integer.parseInt in onDraw
     * succeeds before the first battery broadcast.
     */
    String wearBatteryLevel = "0";

    /**
     * Stores the raw EXTRA_LEVEL value (0 when the extra is missing) as a string; onDraw treats it
     * as a percentage when it rotates the battery hand.
     */
    private BroadcastReceiver mBatInfoReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context arg0, Intent intent) {
            int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
            wearBatteryLevel = String.valueOf(level);
        }
    };

    /**
     * Sets up everything the engine depends on: the battery receiver, the message receiver, the
     * wake lock and the Google API client. It then returns a fresh Engine; onDestroy tears down
     * the receivers and the client.
     */
    @Override
    public Engine onCreateEngine() {

        registerReceiver(mBatInfoReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));


        // The filter is used only with LocalBroadcastManager, so only ACTION_SEND broadcasts sent
        // inside this app's process reach messageReceiver.
        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_SEND);

        messageReceiver = new MessageReceiver();
        PowerManager pMgr = (PowerManager) getSystemService(POWER_SERVICE);
        mWakeLock = pMgr.newWakeLock(
                PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP,
                "MyWakelockTag");
        mWakeLockHandler = new Handler();

        LocalBroadcastManager.getInstance(this).registerReceiver(messageReceiver, intentFilter);

        googleClient = new GoogleApiClient.Builder(this)
                .addApi(Wearable.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();
        googleClient.connect();

        return new Engine();
    }

    /**
     * Unregisters both receivers and disconnects the client before the framework's own teardown.
     */
    @Override
    public void onDestroy() {
        unregisterReceiver(mBatInfoReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(messageReceiver);
        googleClient.disconnect();
        super.onDestroy();
    }

    /**
     * Handles two kinds of message text. Anything starting with "battery=" updates
     * phoneBatteryLevel; any other non-blank text is parsed as a full clock configuration, applied
     * to the outer fields and saved.
     */
    public class MessageReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String message = intent.getStringExtra("message");
            try {
                if (StringUtils.isNotBlank(message)) {
                    if (message.startsWith("battery=")) {
                        Log.d(TAG, "Phone battery status received [" + message + "]");
                        String[] splitStr = message.split("=");
                        // Drops the last character of the value after "=": "battery=85%" splits
                        // into ["battery", "85%"] and yields "85". With "battery=" the split drops
                        // the trailing empty string, so reading index 1 throws
                        // ArrayIndexOutOfBoundsException, which the catch below logs.
                        phoneBatteryLevel = StringUtils.isNotBlank(splitStr[1]) ? splitStr[1].substring(0, splitStr[1].length() - 1) : "-";
                    }
                    else {
                        // Keeps the device awake while the configuration is parsed and saved. The
                        // isHeld check means at most one acquire is outstanding, so the single
                        // release in finally balances it.
                        if (!mWakeLock.isHeld()) {
                            mWakeLock.acquire();
                        }

                        Log.d(TAG, "Clock Configuration received [" + message + "]");
                        //Get all clock parameters
                        Configuration configuration = new Configuration(message, DigitalWatchFaceService.context);
                        text = StringUtils.isNotBlank(configuration.getText()) ? configuration.getText() : getResources().getString(R.string.digital_default_text_logo);
                        text1 = StringUtils.isNotBlank(configuration.getText1()) ? configuration.getText1() : getResources().getString(R.string.digital_default_text_logo_1);
                        text2 = StringUtils.isNotBlank(configuration.getText2()) ? configuration.getText2() : getResources().getString(R.string.digital_default_text_logo_2);
                        // Here context is the onReceive parameter, which shadows the static field,
                        // and the fallback colour is digital_am_pm rather than the white used by
                        // Engine.onCreate. The paints built from textColor are created only in
                        // Engine.onCreate, so a changed colour shows only once an engine is
                        // created again.
                        textColor = StringUtils.isNotBlank(configuration.getTextColor()) ? configuration.getTextColor() : String.valueOf(context.getResources().getColor(R.color.digital_am_pm));
                        imageName = StringUtils.isNotBlank(configuration.getImage()) ? configuration.getImage() : getResources().getString(R.string.digital_default_bg_name);
                        is24HourFormat = configuration.is24HourFormat();
                        // The result is only logged; the fields above keep their new values even
                        // when saving fails.
                        if (configuration.save()) {
                            Log.d(TAG, "Configuration saved");
                        } else {
                            Log.d(TAG, "Configuration NOT saved");
                        }
                    }
                }

                // Reached for battery messages, configuration messages and blank messages alike.
                Log.d(TAG, "Configuration received [" + message + "]");
            } catch (Exception e) {
                Log.e(TAG, "Error getting configuration [" + message + "]: ", e);
            } finally {
                // The battery branch and blank messages never acquire the lock, so the isHeld
                // check keeps release from being called when nothing is held.
                if (mWakeLock.isHeld()) {
                    mWakeLock.release();
                }
            }
        }
    }


    /**
     * These connection callbacks do nothing; no code here reacts to the client connecting,
     * suspending or failing.
     */
    @Override
    public void onConnectionFailed(ConnectionResult result) {

    }

    @Override
    public void onConnected(Bundle bundle) {

    }

    @Override
    public void onConnectionSuspended(int i) {

    }


    /**
     * Sends one message to every node connected through the Wearable API. It runs on its own
     * thread because the await calls block and must stay off the main thread.
     */
    class SendToDataLayerThread extends Thread {
        String path;
        String message;

        // Constructor to send a message to the data layer
        SendToDataLayerThread(String p, String msg) {
            path = p;
            message = msg;
        }

        public void run() {
            // If no node is connected, the loop body never runs and nothing is sent.
            NodeApi.GetConnectedNodesResult nodes = Wearable.NodeApi.getConnectedNodes(googleClient).await();
            for (Node node : nodes.getNodes()) {
                // Sends the text as bytes in the platform default charset and waits for each
                // result before moving to the next node.
                MessageApi.SendMessageResult result = Wearable.MessageApi.sendMessage(googleClient, node.getId(), path, message.getBytes()).await();
                if (result.getStatus().isSuccess()) {
                    Log.v(TAG, "Message: {" + message + "} sent to: " + node.getDisplayName());
                } else {
                    // Log an error
                    Log.v(TAG, "Message: {" + message + "} not sent to: " + node.getDisplayName());
                }
            }
        }
    }


    /**
     * Draws the face and keeps the refresh timing; all layout is computed again inside onDraw on
     * each frame.
     */
    private class Engine extends CanvasWatchFaceService.Engine {
        static final String COLON_STRING = ":";
        /**
         * What value of the single message type that mUpdateTimeHandler posts to itself.
         */
        static final int MSG_UPDATE_TIME = 0;

        /**
         * Text sizes and vertical offsets loaded from dimension resources in onCreate. onDraw
         * reloads the text sizes on each frame, multiplies most of them by fattMol and leaves the
         * offsets unscaled.
         */
        private float clockSize;
        private float amPmSize;
        private float offsetYDateClock;
        private float dateSize;
        private float offsetYClockBatteryLogo;
        private float textLogoSize;
        private float text1LogoSize;
        private float text2LogoSize;
        private float offsetYClockBattery;
        private float offsetYPhoneBatteryDate;
        private float batteryLevelSize;


        /**
         * Guards registerReceiver and unregisterReceiver so each runs at most once per state
         * change; unregistering a receiver that was never registered throws
         * IllegalArgumentException.
         */
        boolean mRegisteredTimeZoneReceiver = false;

        /**
         * Whether the display supports fewer bits for each color in ambient mode. When true, we
         * disable anti-aliasing in ambient mode.
         */
        boolean mLowBitAmbient;

        /**
         * Current time in the default time zone, set at the start of each onDraw; the time zone
         * receiver resets its zone.
         */
        Time mTime;

        int mInteractiveHourDigitsColor = COLOR_VALUE_DEFAULT_AND_AMBIENT_HOUR_DIGITS;
        int mInteractiveMinuteDigitsColor = COLOR_VALUE_DEFAULT_AND_AMBIENT_MINUTE_DIGITS;

        Paint mTextPaint;
        Paint mDatePaint;
        Paint mHourPaint;
        Paint mMinutePaint;
        Paint mAmPmPaint;
        Paint mColonPaint;

        Paint mHandPaint;
        Bitmap mBackgroundBitmap;
        Bitmap mHourHandBitmap;
        Bitmap mMinuteHandBitmap;
        Bitmap mSecondHandBitmap;
        Bitmap mLittleBitmap;
        Paint mPhoneLevelBatteryPaint;
        Paint mWearLevelBatteryPaint;
        Paint mCopyRightPaint;


        float mColonWidth;
        boolean mShouldDrawColons;
        /**
         * Suffixes loaded from resources in onCreate and chosen by getAmPmString.
         */
        String mAmString;
        String mPmString;

        /**
         * Loaded from asset fonts in onCreate; boldTypeface is a bold style derived from the same
         * asset as middleTypeface.
         */
        Typeface middleTypeface;
        Typeface logoTypeface;
        Typeface boldTypeface;
        Typeface digitalTypeface;

        @Override
        public void onCreate(SurfaceHolder holder) {
            super.onCreate(holder);
            context = getApplicationContext();
            // The system clock overlay is turned off because this face draws its own time;
            // notification cards peek at a short height and show their background only for
            // interruptive ones.
            setWatchFaceStyle(new WatchFaceStyle.Builder(DigitalWatchFaceService.this)
                    .setCardPeekMode(WatchFaceStyle.PEEK_MODE_SHORT)
                    .setBackgroundVisibility(WatchFaceStyle.BACKGROUND_VISIBILITY_INTERRUPTIVE)
                    .setShowSystemUiTime(false)
                    .build());

            Configuration configuration = new Configuration(getApplicationContext());
            text = StringUtils.isNotBlank(configuration.getText()) ? configuration.getText() : getResources().getString(R.string.digital_default_text_logo);
            text1 = StringUtils.isNotBlank(configuration.getText1()) ? configuration.getText1() : getResources().getString(R.string.digital_default_text_logo_1);
            text2 = StringUtils.isNotBlank(configuration.getText2()) ? configuration.getText2() : getResources().getString(R.string.digital_default_text_logo_2);
            // The fallback keeps the decimal-int format that the parseInt calls further down need.
            textColor = StringUtils.isNotBlank(configuration.getTextColor()) ? configuration.getTextColor() : String.valueOf(getResources().getColor(R.color.white));
            imageName = StringUtils.isNotBlank(configuration.getImage()) ? configuration.getImage() : getResources().getString(R.string.digital_default_bg_name);
            is24HourFormat = configuration.is24HourFormat();

            batteryLevelSize = getResources().getDimension(R.dimen.digital_battery_level_size);
            offsetYPhoneBatteryDate = getResources().getDimension(R.dimen.digital_offset_Y_phone_battery_date);
            dateSize = getResources().getDimension(R.dimen.digital_date_size);
            offsetYDateClock = getResources().getDimension(R.dimen.digital_offset_Y_date_clock);
            clockSize = getResources().getDimension(R.dimen.digital_clock_size);
            amPmSize = getResources().getDimension(R.dimen.digital_am_pm_size);
            offsetYClockBattery = getResources().getDimension(R.dimen.digital_offset_Y_clock_battery);
            textLogoSize = getResources().getDimension(R.dimen.digital_text_logo_size);
            text1LogoSize = getResources().getDimension(R.dimen.digital_text1_logo_size);
            text2LogoSize = getResources().getDimension(R.dimen.digital_text2_logo_size);
            offsetYClockBatteryLogo = getResources().getDimension(R.dimen.digital_offset_Y_battery_logo);

            Resources resources = DigitalWatchFaceService.this.getResources();
            String fontName = getResources().getString(R.string.digital_font_name);
            String middleFontName = getResources().getString(R.string.digital_middle_font_name);
            String logoFont = getResources().getString(R.string.font_name2);
            String digitalFont = getResources().getString(R.string.font_nameDigital);

            Typeface bfont = Typeface.createFromAsset(getAssets(), "fonts/" + middleFontName);
            boldTypeface = Typeface.create(bfont, Typeface.BOLD);

            middleTypeface = Typeface.createFromAsset(getAssets(), "fonts/" + middleFontName);
            logoTypeface = Typeface.createFromAsset(getAssets(), "fonts/" + logoFont);
            digitalTypeface = Typeface.createFromAsset(getAssets(), "fonts/" + digitalFont);

            mAmString = resources.getString(R.string.digital_am);
            mPmString = resources.getString(R.string.digital_pm);
//          hour
            mHourPaint = createTextPaint(resources.getColor(R.color.color_text));
            mHourPaint.setTypeface(digitalTypeface);

//          minutes
            mMinutePaint = createTextPaint(resources.getColor(R.color.color_text));
            mMinutePaint.setTypeface(boldTypeface);

//          am pm
            mAmPmPaint = createTextPaint(resources.getColor(R.color.digital_am_pm));
            mAmPmPaint.setTypeface(middleTypeface);

//          colon
            mColonPaint = createTextPaint(resources.getColor(R.color.digital_colons));
            mColonPaint.setTypeface(middleTypeface);

//          phone battery level
            mPhoneLevelBatteryPaint = createTextPaint(Integer.parseInt(textColor));
            mPhoneLevelBatteryPaint.setTypeface(boldTypeface);

//          wear battery level
            mWearLevelBatteryPaint = createTextPaint(Integer.parseInt(textColor));
            mWearLevelBatteryPaint.setTypeface(boldTypeface);


//          date
            mDatePaint = createTextPaint(resources.getColor(R.color.color_text));
            mDatePaint.setTypeface(middleTypeface);

            mTextPaint = createTextPaint(resources.getColor(R.color.color_text));
            mTextPaint.setTypeface(boldTypeface);

            mCopyRightPaint = createTextPaint(Integer.parseInt(textColor));


            // Bitmap filtering smooths the hand bitmaps when they are rotated onto the canvas.
            mHandPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            mHandPaint.setFilterBitmap(true);

            // A Time created without a zone uses the default time zone until the time zone
            // receiver changes it.
            mTime = new Time();

        }

        /**
         * Convenience overload using NORMAL_TYPEFACE; each caller here then sets its own typeface.
         */
        private Paint createTextPaint(int defaultInteractiveColor) {
            return createTextPaint(defaultInteractiveColor, NORMAL_TYPEFACE);
        }

        /**
         * Anti-aliasing starts on; onAmbientModeChanged turns it off only on low-bit ambient
         * displays.
         */
        private Paint createTextPaint(int defaultInteractiveColor, Typeface typeface) {
            Paint paint = new Paint();
            paint.setColor(defaultInteractiveColor);
            paint.setTypeface(typeface);
            paint.setAntiAlias(true);
            return paint;
        }

        /**
         * Listens for time zone changes only while visible. On becoming visible it resets mTime to
         * the default zone, because any change made while hidden was missed. It also starts or
         * stops the per-second timer.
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
            updateTimer();
        }

        private void registerReceiver() {
            if (mRegisteredTimeZoneReceiver) {
                return;
            }
            mRegisteredTimeZoneReceiver = true;
            IntentFilter filter = new IntentFilter(Intent.ACTION_TIMEZONE_CHANGED);
            DigitalWatchFaceService.this.registerReceiver(mTimeZoneReceiver, filter);
        }

        private void unregisterReceiver() {
            if (!mRegisteredTimeZoneReceiver) {
                return;
            }
            mRegisteredTimeZoneReceiver = false;
            DigitalWatchFaceService.this.unregisterReceiver(mTimeZoneReceiver);
        }


        /**
         * Records whether the screen is round and measures a colon with mColonPaint's text size as
         * it stands at that moment.
         */
        @Override
        public void onApplyWindowInsets(WindowInsets insets) {

            if (Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, "onApplyWindowInsets: " + (insets.isRound() ? "round" : "square"));
            }
            super.onApplyWindowInsets(insets);

            mIsRound = insets.isRound();

            mColonWidth = mColonPaint.measureText(":");
        }

        /**
         * Each property change starts a new thread that sends "sendConfig" on "/message_path" to
         * every connected node, then reads the low-bit ambient flag (false if absent).
         */
        @Override
        public void onPropertiesChanged(Bundle properties) {
            super.onPropertiesChanged(properties);
            Log.v(TAG, "onPropertiesChanged");

            new SendToDataLayerThread("/message_path", "sendConfig").start();

            mLowBitAmbient = properties.getBoolean(
                    WatchFaceService.PROPERTY_LOW_BIT_AMBIENT, false);
        }


        /**
         * In ambient mode this tick is the only source of redraws, because shouldTimerBeRunning
         * stops the per-second handler.
         */
        @Override
        public void onTimeTick() {
            super.onTimeTick();
            invalidate();
        }

        /**
         * Ambient entry and exit change which paints anti-alias, but only on low-bit displays. It
         * redraws at once and re-evaluates the timer, since shouldTimerBeRunning depends on
         * ambient state.
         */
        @Override
        public void onAmbientModeChanged(boolean inAmbientMode) {
            super.onAmbientModeChanged(inAmbientMode);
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
            updateTimer();
        }


        /**
         * Draws the frame in layers: background, logo texts, day of month, digital time, the
         * battery hand, the 24-hour hand, then the hour, minute and (interactive only) second
         * hands. Later layers paint over earlier ones.
         */
        @Override
        public void onDraw(Canvas canvas, Rect bounds) {

            long now = System.currentTimeMillis();
            mTime.set(now);

                mTime.setToNow();

                mShouldDrawColons = (System.currentTimeMillis() % 1000) < 500;

            int width = bounds.width();
            int height = bounds.height();

            // Scale factor relative to the 320px reference layout
            if(width == 320) fattMol=1;
            else{
                // For example, width 360 gives 1.125, so the text centre at 240 * fattMol moves to
                // x = 270.
                fattMol = (float) width / 320;
            }

            // Sizes are re-read from resources on every frame rather than scaled in place, so the
            // scale factor doesn't compound from one frame to the next.
            text2LogoSize = getResources().getDimension(R.dimen.digital_text2_logo_size) * fattMol;
            text1LogoSize = getResources().getDimension(R.dimen.digital_text1_logo_size) * fattMol;
            textLogoSize  = getResources().getDimension(R.dimen.digital_text_logo_size) * fattMol;
            amPmSize  = getResources().getDimension(R.dimen.digital_am_pm_size) * fattMol;
            dateSize  = getResources().getDimension(R.dimen.digital_date_size) * fattMol;
            clockSize  = getResources().getDimension(R.dimen.digital_clock_size) * fattMol;
            // Not multiplied by fattMol; it is used below as the size of the AM/PM text.
            batteryLevelSize = getResources().getDimension(R.dimen.digital_battery_level_size);

            // Draw the background.

            Resources res = DigitalWatchFaceService.this.getResources();
            // getIdentifier returns 0 for an unknown name, and getDrawable then throws
            // Resources.NotFoundException. The cast also requires the drawable to be a
            // BitmapDrawable.
            String resName = "drawable/" + imageName;
            int resID = res.getIdentifier(resName, "drawable", getApplicationContext().getPackageName());
            Drawable backgroundDrawable = res.getDrawable(resID);
            mBackgroundBitmap = ((BitmapDrawable) backgroundDrawable).getBitmap();

            // The bitmap is fetched again at the top of each frame, so whenever its size differs
            // from the surface it is rescaled to width x height on every draw.
            if (mBackgroundBitmap == null || mBackgroundBitmap.getWidth() != width || mBackgroundBitmap.getHeight() != height) {
                mBackgroundBitmap = Bitmap.createScaledBitmap(mBackgroundBitmap, width, height, true /* filter */);
                canvas.drawBitmap(mBackgroundBitmap, 0f, 0f, null);
            } else
                canvas.drawBitmap(mBackgroundBitmap, 0f, 0f, null);


            float mYOffset;
            // A width of exactly 280 selects the square start offset; any other width uses the
            // default one.
            if (width != 280) {
                mYOffset = getResources().getDimension(R.dimen.digital_offset_Y_start);
            } else {
                mYOffset = getResources().getDimension(R.dimen.digital_offset_Y_start_sq);
            }


            mTextPaint.setTypeface(logoTypeface);
            mTextPaint.setTextSize(text1LogoSize);

            // text2 is centred on x = 240 * fattMol, with its baseline 10 scaled px below the
            // vertical centre, at text1LogoSize. At width 320 that is x 240, y 170.
            canvas.drawText(text2, 240*fattMol - mTextPaint.measureText(text2)/2, height / 2 + 10*fattMol, mTextPaint);


            mTextPaint.setTypeface(logoTypeface);
            mTextPaint.setTextSize(text2LogoSize);
            int xOffsetTextLogo = (int)(width - mTextPaint.measureText(text))/2;

            // The colour and typeface are reset here because mTextPaint is shared; text1 then
            // draws bold at textLogoSize, centred on the same x, with its baseline at the vertical
            // centre.
            mTextPaint.setColor(res.getColor(R.color.color_text));
            mTextPaint.setTypeface(boldTypeface);
            mTextPaint.setTextSize(textLogoSize);

            canvas.drawText(text1, 240*fattMol - mTextPaint.measureText(text1)/2, height / 2, mTextPaint);

            //date


            Date date = new Date();
            String nameDay = (String) DateFormat.format("EEE", date);
            // Two-digit day of month, for example "07".
            String numDay = (String) DateFormat.format("dd", date);


            mDatePaint.setColor(res.getColor(R.color.color_text));


            mDatePaint.setTypeface(middleTypeface);
            mDatePaint.setTextSize(dateSize);
            mColonPaint.setTypeface(middleTypeface);
            mColonPaint.setTextSize(dateSize);
            mAmPmPaint.setTextSize(amPmSize);

            mYOffset = mYOffset + offsetYPhoneBatteryDate;
            xOffsetTextLogo = (int)(width - mAmPmPaint.measureText(numDay))/2;
            // The day is centred horizontally using mAmPmPaint at amPmSize, shifted 2 scaled px
            // left, with its baseline at 272 * fattMol.
            canvas.drawText(numDay, xOffsetTextLogo - 2*fattMol , 272*fattMol, mAmPmPaint);


            int minutes = mTime.minute;
            int hours = mTime.hour;


            //Convert time to hours and minutes according to the 12/24H format
            if (!is24HourFormat) {
                // Maps 0 to 12 and 13 to 1, while AM/PM still comes from the 24-hour value: 0:05
                // shows "12:05" with the AM string.
                hours = convertTo12Hour(mTime.hour);
                String sHours = formatTwoDigitNumber(hours);
                String sMinutes = formatTwoDigitNumber(mTime.minute);
                String amPm = getAmPmString(mTime.hour);
                mHourPaint.setTextSize(clockSize);
                mAmPmPaint.setTextSize(amPmSize);


                canvas.drawText(sHours + ":" + sMinutes, 40*fattMol , height / 2 + 6*fattMol, mHourPaint);
                // Measured while mHourPaint is still at clockSize, so this step must come before
                // the size change below; the suffix starts 4 scaled px after the time text.
                int amPmX = (int) ((40*fattMol + mHourPaint.measureText(sHours + ":" + sMinutes)) + 4*fattMol);

                // The AM/PM string is drawn at batteryLevelSize; the next frame sets clockSize
                // again before drawing the time.
                mHourPaint.setTextSize(batteryLevelSize);

                canvas.drawText(amPm, amPmX, height / 2 + 6*fattMol, mHourPaint);
            }
            else {
                String sHours = formatTwoDigitNumber(hours);
                String sMinutes = formatTwoDigitNumber(mTime.minute);
                mHourPaint.setTextSize(clockSize);
                canvas.drawText(sHours + ":" + sMinutes, 40*fattMol , height / 2 + 6*fattMol, mHourPaint);
            }


            // Hand drawables are looked up by name on every frame, with the same failure rules as
            // the background lookup.
            int resIDHandH = res.getIdentifier("handhour", "drawable", getApplicationContext().getPackageName());
            int resIDHandM = res.getIdentifier("handminute", "drawable", getApplicationContext().getPackageName());
            int resIDHandS = res.getIdentifier("handsecond", "drawable", getApplicationContext().getPackageName());
            int resIDHandLittle = res.getIdentifier("lancettina", "drawable", getApplicationContext().getPackageName());

            Drawable backgroundDrawableH = res.getDrawable(resIDHandH);
            Drawable backgroundDrawableM = res.getDrawable(resIDHandM);
            Drawable backgroundDrawableLittle = res.getDrawable(resIDHandLittle);

            Drawable backgroundDrawableS = res.getDrawable(resIDHandS);

            mHourHandBitmap = ((BitmapDrawable) backgroundDrawableH).getBitmap();
            mMinuteHandBitmap = ((BitmapDrawable) backgroundDrawableM).getBitmap();
            mSecondHandBitmap = ((BitmapDrawable) backgroundDrawableS).getBitmap();
            mLittleBitmap = ((BitmapDrawable) backgroundDrawableLittle).getBitmap();

            // The three main hands are stretched to the full surface, so drawing them at the
            // top-left edge and rotating about the surface centre keeps their pivot at the centre.
            if (mHourHandBitmap == null || mHourHandBitmap.getWidth() != width || mHourHandBitmap.getHeight() != height) {
                mHourHandBitmap = Bitmap.createScaledBitmap(mHourHandBitmap, width, height, true /* filter */);
            }
            if (mMinuteHandBitmap == null || mMinuteHandBitmap.getWidth() != width || mMinuteHandBitmap.getHeight() != height) {
                mMinuteHandBitmap = Bitmap.createScaledBitmap(mMinuteHandBitmap, width, height, true /* filter */);
            }
            if (mSecondHandBitmap == null || mSecondHandBitmap.getWidth() != width || mSecondHandBitmap.getHeight() != height) {
                mSecondHandBitmap = Bitmap.createScaledBitmap(mSecondHandBitmap, width, height, true /* filter */);
            }

            // Unlike the main hands, the small hand is scaled proportionally by fattMol whenever
            // the surface isn't exactly 320x320; at fattMol 1.25 an 8x60 bitmap becomes 10x75.
            if (mLittleBitmap == null || width != 320 || height != 320) {
                mLittleBitmap = Bitmap.createScaledBitmap(mLittleBitmap, (int)(mLittleBitmap.getWidth() *fattMol), (int)(mLittleBitmap.getHeight() * fattMol), true /* filter */);
            }

            // wear battery level hand

                    canvas.save(Canvas.MATRIX_SAVE_FLAG);
            // This always parses, because wearBatteryLevel only ever holds String.valueOf of an
            // int.
            int wearBattery = Integer.parseInt(wearBatteryLevel);
            // A full battery gives 0 degrees, 50 gives 180 and 0 gives 360. The hand pivots at
            // (width / 2, 234 * fattMol), and its bitmap top sits 50 scaled px above that pivot.
            float degreesBattery = 3.6f * (100 - wearBattery);
            canvas.rotate(degreesBattery, width/2,234*fattMol);
            canvas.drawBitmap(mLittleBitmap, width/2 - 3*fattMol, 234*fattMol - 50*fattMol, mHandPaint);
            canvas.restore();


            // 24-hour hand
            canvas.save(Canvas.MATRIX_SAVE_FLAG);
            hours = mTime.hour;
            // Integer arithmetic gives one turn per 24 hours: 1440 minutes / 4 = 360 degrees.
            // 18:30 gives 1110 / 2 / 2 = 277 degrees, with fractions dropped before conversion.
            float degrees24h = (hours * 60 + minutes) / 2 / 2;
            canvas.rotate(degrees24h, width/2, 83*fattMol);
            canvas.drawBitmap(mLittleBitmap, width/2 - 3*fattMol, 83*fattMol - 50*fattMol, mHandPaint);
            canvas.restore();

            mYOffset = mYOffset + offsetYDateClock;
            // After the scaling above the hand bitmaps are exactly width wide, so these margins
            // come out as 0.
            float marginHoursX = (width - mHourHandBitmap.getWidth()) / 2;
            float marginMinuteX = (width - mMinuteHandBitmap.getWidth()) / 2;
            float marginSecondX = (width - mSecondHandBitmap.getWidth()) / 2;

            canvas.save(Canvas.MATRIX_SAVE_FLAG);
            hours = mTime.hour;
            // Uses the 24-hour hour, so the angle can pass 360. 15:30 gives 930 / 2 = 465 degrees,
            // which is the same as 105, the 3:30 position.
            float degreesH = (hours * 60 + minutes) / 2;
            canvas.rotate(degreesH, width / 2, height / 2);
            canvas.drawBitmap(mHourHandBitmap, marginHoursX, 0, mHandPaint);
            canvas.restore();

            canvas.save(Canvas.MATRIX_SAVE_FLAG);
            // Six degrees per whole minute, so the minute hand jumps once a minute instead of
            // sweeping.
            float minRot = minutes * 6;
            canvas.rotate(minRot, width / 2, height / 2);
            canvas.drawBitmap(mMinuteHandBitmap, marginMinuteX, 0, mHandPaint);
            canvas.restore();

            // The second hand is skipped in ambient mode, where redraws happen only once a minute.
            if (!isInAmbientMode()) {


                canvas.save(Canvas.MATRIX_SAVE_FLAG);
                int seconds = mTime.second;
                float degreesS = seconds * 6;
                canvas.rotate(degreesS, width / 2, height / 2);
                canvas.drawBitmap(mSecondHandBitmap, marginSecondX, 0, mHandPaint);
                canvas.restore();

            }

        }

        private String formatTwoDigitNumber(int hour) {
            // Zero-pads to at least two digits: 7 becomes "07", and 12 stays "12".
            return String.format("%02d", hour);
        }

        private int convertTo12Hour(int hour) {
            int result = hour % 12;
            return (result == 0) ? 12 : result;
        }

        /**
         * Hours 0 to 11 are AM; 12 to 23 are PM.
         */
        private String getAmPmString(int hour) {
            return (hour < 12) ? mAmString : mPmString;
        }

        /**
         * Starts the {@link #mUpdateTimeHandler} timer if it should be running and isn't currently
         * or stops it if it shouldn't be running but currently is.
         */
        private void updateTimer() {
            // Removing any pending message first keeps at most one update queued, so repeated
            // calls don't stack timers.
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
            return isVisible() && !isInAmbientMode();
        }


        /*
         * Handle updating the time periodically in interactive mode.
         */
        final Handler mUpdateTimeHandler = new Handler() {
            // Redraws, then, while the timer should run, schedules the next message on the next
            // whole-second boundary.
            @Override
            public void handleMessage(Message message) {
                switch (message.what) {
                    case MSG_UPDATE_TIME:
                        invalidate();
                        if (shouldTimerBeRunning()) {
                            long timeMs = System.currentTimeMillis();
                            // Aligns updates to the wall clock: at 12345 ms the delay is 1000 -
                            // 345 = 655, so the next redraw comes at 13000.
                            long delayMs = INTERACTIVE_UPDATE_RATE_MS
                                    - (timeMs % INTERACTIVE_UPDATE_RATE_MS);
                            mUpdateTimeHandler.sendEmptyMessageDelayed(MSG_UPDATE_TIME, delayMs);
                        }
                        break;
                }
            }
        };

        /**
         * Receiver to update the time zone once a new time zone is set.
         */
        final BroadcastReceiver mTimeZoneReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Switches mTime to the zone named in the broadcast, then reloads the current time
                // in that zone.
                mTime.clear(intent.getStringExtra(Intent.EXTRA_TIMEZONE));
                mTime.setToNow();
            }
        };
    }
}
