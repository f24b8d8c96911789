/*
 * Runs a watch face that draws a digital time, image-based analog hands, a date and three logo
 * texts over a background image. The service holds the display settings (texts, text colour,
 * background image name, 24-hour flag) in fields that the inner engine reads when it is created
 * and again on every draw. A local broadcast carrying a configuration string overwrites those
 * fields and saves them, and the next frame uses the new values. The engine redraws once a second
 * while visible and interactive, and otherwise only on the system's time ticks. Each time the
 * engine's properties change, it sends a request to every connected node on a background thread.
 */
package bl3ck.textoak;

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

import bl3ck.textoak.utils.Configuration;
import bl3ck.textoak.utils.StringUtils;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.MessageApi;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.Wearable;

import java.util.Date;
import java.util.TimeZone;

/**
 * Acts as the Google API client's connection listener. The engine it returns reads and writes this
 * service's fields directly, so configuration updates and drawing share state without any copying.
 */
public class DigitalWatchFaceService extends CanvasWatchFaceService implements
		GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
	
	private static final int COLOR_VALUE_DEFAULT_AND_AMBIENT_BACKGROUND = Color
			.parseColor("black");
	private static final int COLOR_VALUE_DEFAULT_AND_AMBIENT_HOUR_DIGITS = Color
			.parseColor("white");
	private static final int COLOR_VALUE_DEFAULT_AND_AMBIENT_MINUTE_DIGITS = Color
			.parseColor("white");
	private static final int COLOR_VALUE_DEFAULT_AND_AMBIENT_SECOND_DIGITS = Color
			.parseColor("gray");
	private static final Typeface BOLD_TYPEFACE = Typeface.create(
			Typeface.SANS_SERIF, Typeface.BOLD);
	private static final Typeface NORMAL_TYPEFACE = Typeface.create(
			Typeface.SANS_SERIF, Typeface.NORMAL);
	/**
	 * Redraw period for the interactive timer; the handler lines each redraw up with the next
	 * multiple of this value.
	 */
	private static final long INTERACTIVE_UPDATE_RATE_MS = 1000;
	public static final String TAG = "DigitalWatchFaceService";

	/**
	 * Set from the engine's onCreate and read by the message receiver when it builds a
	 * Configuration, so a configuration message that arrives before any engine exists sees null
	 * here.
	 */
	public static Context context;

	/**
	 * Does all the service-level setup before the engine is built. It registers the sticky battery
	 * receiver, creates the wake lock and its handler, registers the local message receiver and
	 * starts the asynchronous API client connection. Calling it again repeats these registrations.
	 */
	@Override
	public Engine onCreateEngine() {
		/* provide the engine to render the watch face */
		registerReceiver(mBatInfoReceiver, new IntentFilter(
				Intent.ACTION_BATTERY_CHANGED));
		IntentFilter messageFilter = new IntentFilter(Intent.ACTION_SEND);
		messageReceiver = new MessageReceiver();
		PowerManager mgr = (PowerManager) getSystemService(Context.POWER_SERVICE);

		// Full wake lock that also turns the screen on when acquired; it is held only while a
		// configuration message is being applied.
		mWakeLock = mgr.newWakeLock(PowerManager.FULL_WAKE_LOCK
				| PowerManager.ACQUIRE_CAUSES_WAKEUP, "MyWakelockTag");

		mWakeLockHandler = new Handler();

		// Registered with the local broadcast manager, so only broadcasts sent inside this process
		// with ACTION_SEND reach the message receiver.
		LocalBroadcastManager.getInstance(this).registerReceiver(
				messageReceiver, messageFilter);

	    googleClient = new GoogleApiClient.Builder(this)
        .addApi(Wearable.API)
        .addConnectionCallbacks(this)
        .addOnConnectionFailedListener(this).build();
		googleClient.connect();

		return new Engine();
	}

	/**
	 * Undoes the three registrations made in onCreateEngine, so it assumes onCreateEngine has run.
	 */
	@Override
	public void onDestroy() {
		unregisterReceiver(mBatInfoReceiver);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(messageReceiver);
		googleClient.disconnect();
		super.onDestroy();
	}

	/**
	 * Display settings shared by the engine and the message receiver. textColor holds a colour int
	 * in decimal string form, because it is later parsed with Integer.parseInt.
	 */
	String imageName;
	String textColor;
	String text;
	String text1;
	String text2;
	boolean is24HourFormat;
	GoogleApiClient googleClient;
	MessageReceiver messageReceiver;
	boolean mIsRound;
	float fattMol;
	private PowerManager.WakeLock mWakeLock;
	private Handler mWakeLockHandler;

	/**
	 * Battery levels kept as text; the battery receiver overwrites the wear value, and "battery="
	 * messages overwrite the phone value.
	 */
	String phoneBatteryLevel = "--";
	String wearBatteryLevel = "0";
	/**
	 * Stores the raw EXTRA_LEVEL value as text, or "0" when the extra is missing. It does not
	 * divide by EXTRA_SCALE, so the value is a percentage only where the scale is 100.
	 */
	private BroadcastReceiver mBatInfoReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context ctxt, Intent intent) {
			int level = intent
					.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
			wearBatteryLevel = String.valueOf(level);
		}
	};

	/**
	 * Handles local ACTION_SEND broadcasts whose "message" extra is either a "battery=" report or
	 * a full configuration string. Blank messages change nothing. Any exception is logged instead
	 * of being thrown, and the finally block always releases the wake lock if it is held.
	 */
	public class MessageReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String message = intent.getStringExtra("message");

			try {

				/* ignore intents with an empty message */
				if (StringUtils.isNotBlank(message)) {
					if (message.startsWith("battery=")) {
						Log.d(TAG, "Phone battery status received [" + message + "]");
						// Given a message such as "battery=85%", arr[1] is "85%" and the stored
						// level is "85", because the final character is always removed. If nothing
						// follows '=', split drops the empty piece and arr[1] throws, and the
						// catch block logs it.
						String[] arr = message.split("=");
						phoneBatteryLevel = StringUtils.isNotBlank(arr[1]) ? arr[1]
								.substring(0, arr[1].length() - 1) : "-";
					} else {
						
	 					// Acquired only when not already held, so the single release in finally
	 					// balances it.
	 					if (!mWakeLock.isHeld()) {
							mWakeLock.acquire();
						}
	
						Log.d(TAG, "Clock Configuration received [" + message + "]");
						// Parses the message into a Configuration. Each blank field then falls
						// back to a string or colour resource, so the drawing code never gets a
						// blank text, colour or image name from this path.
						Configuration config = new Configuration(message,
								DigitalWatchFaceService.context);
						text = StringUtils.isNotBlank(config.getText()) ? config
								.getText() : getResources().getString(R.string.digital_default_text_logo);
						text1 = StringUtils.isNotBlank(config.getText1()) ? config
								.getText1()
								: getResources().getString(R.string.digital_default_text_logo_1);
						text2 = StringUtils.isNotBlank(config.getText2()) ? config
								.getText2()
								: getResources().getString(R.string.digital_default_text_logo_2);
						// The fallback colour is turned into its decimal string so that it matches
						// the format the engine parses with Integer.parseInt.
						textColor = StringUtils.isNotBlank(config
								.getTextColor()) ? config.getTextColor()
								: String.valueOf(context.getResources()
										.getColor(R.color.digital_am_pm));
						imageName = StringUtils.isNotBlank(config.getImage()) ? config.getImage()
								: getResources().getString(R.string.digital_default_bg_name);
						is24HourFormat = config.is24HourFormat();
	
						// The fields above are already updated in memory whether or not saving
						// succeeds; the result only changes the log line.
						if (config.save())
							Log.d(TAG, "Configuration saved");
						else
							Log.d(TAG, "Configuration NOT saved");
					}
				}
				Log.d(TAG, "Configuration received [" + message + "]");
			} catch (Exception e) {
				Log.e(TAG, "Error getting configuration [" + message + "]: ", e);
			} finally {
				if (mWakeLock.isHeld()) {
					mWakeLock.release();
				}
			}

		}
	}

	/**
	 * Sends one message to every node connected at the time of the call. It runs on its own thread
	 * because both await() calls block until the API responds.
	 */
	class SendToDataLayerThread extends Thread {
		String path;
		String message;

		// Constructor for sending information to the Data Layer
		SendToDataLayerThread(String p, String msg) {
			path = p;
			message = msg;
		}

		@Override
		public void run() {
			// If the client has not finished connecting, the result may have no nodes, and then
			// nothing is sent.
			NodeApi.GetConnectedNodesResult nodes = Wearable.NodeApi
					.getConnectedNodes(googleClient).await();
			for (Node node : nodes.getNodes()) {
				MessageApi.SendMessageResult result = Wearable.MessageApi
						.sendMessage(googleClient, node.getId(), path,
								message.getBytes()).await();
				// The send status is only logged; failed sends are not retried.
				if (result.getStatus().isSuccess()) {
					Log.v(TAG, "Message: {" + message + "} sent to: "
							+ node.getDisplayName());
				} else {
					// Log an error
					Log.v(TAG, "Message: {" + message + "} not sent to: "
							+ node.getDisplayName());
				}
			}
		}
	}

	/**
	 * The connection callbacks do nothing; the client is used only when a send thread runs.
	 */
	@Override
	public void onConnectionFailed(ConnectionResult arg0) {
		
	}

	@Override
	public void onConnected(Bundle arg0) {
		
	}

	@Override
	public void onConnectionSuspended(int arg0) {
		
	}

	/**
	 * Renders the face. onCreate loads the settings and paints, onDraw rebuilds sizes and bitmaps
	 * for the current bounds on every frame, and the handler together with the visibility and
	 * ambient callbacks decides when frames are requested.
	 */
	private class Engine extends CanvasWatchFaceService.Engine {
		
		float offsetYClockBattery;

		float offsetYDateClock;

		float offsetYPhoneBatteryDate;
		float batteryLevelSize;
		float amPmSize;
		float clockSize;
		float dateSize;
		float textLogoSize;
		float text1LogoSize;
		float text2LogoSize;

		float offsetYClockBatteryLogo;
		Paint mHourPaint;
		Paint mMinutePaint;
		Paint mAmPmPaint;
		Paint mColonPaint;
		Paint mDatePaint;
		Paint mTextPaint;
		Paint mPhoneLevelBatteryPaint;
		Paint mWearLevelBatteryPaint;

		Paint mCopyRightPaint;
		Paint mHandPaint;

		float mColonWidth;
		Typeface tf;
		Typeface tfm;
		Typeface tf2;
		Typeface tfD;

		boolean mShouldDrawColons;
		String mAmString;
		String mPmString;

		static final String COLON_STRING = ":";

		Bitmap mBackgroundBitmap;
		Bitmap mHourHandBitmap;
		Bitmap mMinuteHandBitmap;
		Bitmap mSecondHandBitmap;
		Bitmap mLittleBitmap;

		/**
		 * Whether the display supports fewer bits for each color in ambient
		 * mode. When true, we disable anti-aliasing in ambient mode.
		 */
		boolean mLowBitAmbient;

		int mInteractiveHourDigitsColor = COLOR_VALUE_DEFAULT_AND_AMBIENT_HOUR_DIGITS;
		int mInteractiveMinuteDigitsColor = COLOR_VALUE_DEFAULT_AND_AMBIENT_MINUTE_DIGITS;

		boolean mRegisteredTimeZoneReceiver = false;
		Time mTime;

		/**
		 * Each MSG_UPDATE_TIME redraws and then schedules the next message only while the timer
		 * should run. Going ambient or invisible therefore ends the loop after at most one more
		 * frame.
		 */
		final Handler mUpdateTimeHandler = new Handler() {
			@Override
			public void handleMessage(Message message) {
				switch (message.what) {
				case MSG_UPDATE_TIME:
					invalidate();
					if (shouldTimerBeRunning()) {
						long timeMs = System.currentTimeMillis();
						// Aims for the next whole second: at a time ending in 250 ms, the delay is
						// 1000 - 250 = 750 ms.
						long delayMs = INTERACTIVE_UPDATE_RATE_MS
								- (timeMs % INTERACTIVE_UPDATE_RATE_MS);
						mUpdateTimeHandler.sendEmptyMessageDelayed(
								MSG_UPDATE_TIME, delayMs);
					}
					break;
				}
			}
		};

		@Override
		public void onCreate(SurfaceHolder holder) {
			super.onCreate(holder);
			// Publishes the application context for the message receiver, which builds
			// Configuration objects through it.
			DigitalWatchFaceService.context = getApplicationContext();
			setWatchFaceStyle(new WatchFaceStyle.Builder(
					DigitalWatchFaceService.this)
					.setCardPeekMode(WatchFaceStyle.PEEK_MODE_SHORT)
					.setBackgroundVisibility(WatchFaceStyle.BACKGROUND_VISIBILITY_INTERRUPTIVE)
					.setShowSystemUiTime(false).build());
			// Reads the saved configuration with the same fallbacks the receiver uses, except that
			// the colour falls back to white here. This has to happen before the paints below,
			// which parse textColor.
			Configuration config = new Configuration(
					getApplicationContext());
			text = StringUtils.isNotBlank(config.getText()) ? config.getText()
					: getResources().getString(R.string.digital_default_text_logo);
			text1 = StringUtils.isNotBlank(config.getText1()) ? config
					.getText1() : getResources().getString(R.string.digital_default_text_logo_1);
			text2 = StringUtils.isNotBlank(config.getText2()) ? config
					.getText2() : getResources().getString(R.string.digital_default_text_logo_2);
			textColor = StringUtils.isNotBlank(config.getTextColor()) ? config
					.getTextColor() : String.valueOf(getResources().getColor(
					R.color.white));
			imageName = StringUtils.isNotBlank(config.getImage()) ? config
					.getImage() : getResources().getString(R.string.digital_default_bg_name);

			is24HourFormat = config.is24HourFormat();

			batteryLevelSize = getResources().getDimension(
					R.dimen.digital_battery_level_size);
			offsetYPhoneBatteryDate = getResources().getDimension(
					R.dimen.digital_offset_Y_phone_battery_date);
			dateSize = getResources()
					.getDimension(R.dimen.digital_date_size);
			offsetYDateClock = getResources().getDimension(
					R.dimen.digital_offset_Y_date_clock);
			clockSize = getResources().getDimension(
					R.dimen.digital_clock_size);
			amPmSize = getResources().getDimension(
					R.dimen.digital_am_pm_size);
			offsetYClockBattery = getResources().getDimension(
					R.dimen.digital_offset_Y_clock_battery);
			textLogoSize = getResources().getDimension(
					R.dimen.digital_text_logo_size);
			text1LogoSize = getResources().getDimension(
					R.dimen.digital_text1_logo_size);
			text2LogoSize = getResources().getDimension(
					R.dimen.digital_text2_logo_size);
			offsetYClockBatteryLogo = getResources().getDimension(
					R.dimen.digital_offset_Y_battery_logo);
			// Sizes read here are overwritten in onDraw, which scales them for the current width.
			Resources resources = DigitalWatchFaceService.this
					.getResources();
			String logoFont = getResources().getString(R.string.font_name2);
			String digitalFont = getResources().getString(R.string.font_nameDigital);
			
			// tf is a bold version of the logo font. tfm and tf2 are separate loads of the same
			// font asset, and tfD loads the digital font.
			Typeface font = Typeface.createFromAsset(getAssets(), "fonts/" + logoFont);
			tf = Typeface.create(font, Typeface.BOLD);
			tfm = Typeface.createFromAsset(getAssets(), "fonts/" + logoFont);
			tf2 = Typeface.createFromAsset(getAssets(), "fonts/" + logoFont);
			tfD = Typeface.createFromAsset(getAssets(), "fonts/" + digitalFont);
			 
			 
			mAmString = resources.getString(R.string.digital_am);
			mPmString = resources.getString(R.string.digital_pm);
			mHourPaint = createTextPaint(resources
					.getColor(R.color.color_text));
			mHourPaint.setTypeface(tfD);
			mMinutePaint = createTextPaint(resources
					.getColor(R.color.color_text));
			mMinutePaint.setTypeface(tf);
			mAmPmPaint = createTextPaint(resources
					.getColor(R.color.digital_am_pm));
			mAmPmPaint.setTypeface(tfm);
			mColonPaint = createTextPaint(resources
					.getColor(R.color.digital_colons));
			mColonPaint.setTypeface(tfm);
			// Throws NumberFormatException if textColor is not a decimal int string, for example
			// when a configuration stored a colour in another format.
			mPhoneLevelBatteryPaint = createTextPaint(Integer
					.parseInt(textColor));
			mPhoneLevelBatteryPaint.setTypeface(tf);
			mWearLevelBatteryPaint = createTextPaint(Integer
					.parseInt(textColor));
			mWearLevelBatteryPaint.setTypeface(tf);
			mDatePaint = createTextPaint(resources.getColor(R.color.color_text));
			mDatePaint.setTypeface(tfm);

			mTextPaint = createTextPaint(resources
					.getColor(R.color.color_text));
			mTextPaint.setTypeface(tf);
			mCopyRightPaint = createTextPaint(Integer.parseInt(textColor));

			mHandPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			mHandPaint.setFilterBitmap(true);
			mTime = new Time();
		}

		/**
		 * Shortcut that builds an anti-aliased paint with the normal sans-serif typeface; most
		 * callers set their own typeface afterwards.
		 */
		private Paint createTextPaint(int defaultInteractiveColor) {
			return createTextPaint(defaultInteractiveColor, NORMAL_TYPEFACE);
		}

		private Paint createTextPaint(int defaultInteractiveColor,
				Typeface typeface) {
			Paint paint = new Paint();
			paint.setColor(defaultInteractiveColor);
			paint.setTypeface(typeface);
			paint.setAntiAlias(true);
			return paint;
		}

		/**
		 * Registers the time zone receiver and resets mTime to the current zone when the face
		 * becomes visible, and unregisters it when hidden. It then calls updateTimer, because the
		 * timer depends on visibility.
		 */
		@Override
		public void onVisibilityChanged(boolean visible) {
			super.onVisibilityChanged(visible);

			if (visible) {
				registerReceiver();
				// Update time zone, in case it changed while we weren't
				// visible.
				mTime.clear(TimeZone.getDefault().getID());
				mTime.setToNow();
			} else {
				unregisterReceiver();
			}
			// Whether the timer should be running depends on whether we're
			// visible and
			// whether we're in ambient mode), so we may need to start or stop
			// the timer.
			updateTimer();
		}

		/**
		 * The flag keeps repeated visibility changes from registering the same receiver twice or
		 * unregistering one that is not registered.
		 */
		private void registerReceiver() {
			if (mRegisteredTimeZoneReceiver) {
				return;
			}
			mRegisteredTimeZoneReceiver = true;
			IntentFilter filter = new IntentFilter(Intent.ACTION_TIMEZONE_CHANGED);
			DigitalWatchFaceService.this.registerReceiver(mTimeZoneReceiver,
					filter);
		}

		private void unregisterReceiver() {
			if (!mRegisteredTimeZoneReceiver) {
				return;
			}
			mRegisteredTimeZoneReceiver = false;
			DigitalWatchFaceService.this.unregisterReceiver(mTimeZoneReceiver);
		}

		/**
		 * Starts a thread that sends "sendConfig" to the connected nodes each time properties
		 * arrive, then records whether the display uses low-bit ambient mode.
		 */
		@Override
		public void onPropertiesChanged(Bundle properties) {
			super.onPropertiesChanged(properties);
			Log.v(TAG, "onPropertiesChanged");
			new SendToDataLayerThread("/message_path", "sendConfig").start();
			mLowBitAmbient = properties.getBoolean(
					PROPERTY_LOW_BIT_AMBIENT, false);
		}

		@Override
		public void onTimeTick() {
			super.onTimeTick();
			invalidate();
		}

		/**
		 * With low-bit ambient, anti-aliasing is turned off in ambient mode and back on when
		 * interactive. Redraws right away and restarts or stops the per-second timer.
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
		 * Records whether the screen is round and measures the colon width with the colon paint's
		 * current text size.
		 */
		@Override
		public void onApplyWindowInsets(WindowInsets insets) {
			if (Log.isLoggable(TAG, Log.DEBUG)) {
				Log.d(TAG, "onApplyWindowInsets: "
						+ (insets.isRound() ? "round" : "square"));
			}
			super.onApplyWindowInsets(insets);

			mIsRound = insets.isRound();
			mColonWidth = mColonPaint.measureText(COLON_STRING);

		}

		/**
		 * Builds each frame from scratch. It scales sizes to the width, loads and scales the
		 * background and hand bitmaps, draws the logo texts, the date and the digital time, and
		 * then rotates the hands about the centre. The hands are drawn last, so they appear on top
		 * of the text.
		 */
		@Override
		public void onDraw(Canvas canvas, Rect bounds) {
			long now = System.currentTimeMillis();
			mTime.set(now);
			// Time.
			mTime.setToNow();
			// True during the first half of each second, giving a two-step blink value.
			mShouldDrawColons = (System.currentTimeMillis() % 1000) < 500;
			// Draw the background.
			int width = bounds.width();
			int height = bounds.height();

			// Scale factor relative to a 320 px wide screen
			if (width == 320)
				fattMol = 1.0f;
			else
				fattMol = (float) width / 320;

			// Scaled by fattMol, e.g. a 400 px wide screen gives 400 / 320 = 1.25 times the
			// resource size. batteryLevelSize below is not scaled.
			text2LogoSize = getResources().getDimension(
					R.dimen.digital_text2_logo_size)
					* fattMol;
			text1LogoSize = getResources().getDimension(
					R.dimen.digital_text1_logo_size)
					* fattMol;
			textLogoSize = getResources().getDimension(
					R.dimen.digital_text_logo_size)
					* fattMol;
			amPmSize = getResources().getDimension(R.dimen.digital_am_pm_size)
					* fattMol;
			dateSize = getResources().getDimension(R.dimen.digital_date_size)
					* fattMol;
			clockSize = getResources().getDimension(R.dimen.digital_clock_size)
					* fattMol;
			batteryLevelSize = getResources().getDimension(
					R.dimen.digital_battery_level_size);

			Resources resources = DigitalWatchFaceService.this
					.getResources();
			// Finds the background drawable by its configured name. An unknown name gives id 0,
			// and getDrawable then throws, so imageName must name a drawable in this package.
			String resName = "drawable/" + imageName;
			int resID = resources.getIdentifier(resName, "drawable",
					getApplicationContext().getPackageName());
			Drawable backgroundDrawable = resources.getDrawable(resID);
			mBackgroundBitmap = ((BitmapDrawable) backgroundDrawable)
					.getBitmap();
			// Stretches the background to exactly fill the bounds when its size differs, so it is
			// drawn at 0,0 without further scaling.
			if (mBackgroundBitmap == null
					|| mBackgroundBitmap.getWidth() != width
					|| mBackgroundBitmap.getHeight() != height) {

				mBackgroundBitmap = Bitmap.createScaledBitmap(
						mBackgroundBitmap, width, height, true);

			}
			canvas.drawBitmap(mBackgroundBitmap, 0, 0, null);
			float mYOffset;

			// The 280 px width selects the other start offset resource; mYOffset and the offset
			// added to it are not used for drawing afterwards.
			if (width != 280) {
				mYOffset = getResources().getDimension(
						R.dimen.digital_offset_Y_start);
			} else {
				mYOffset = getResources().getDimension(
						R.dimen.digital_offset_Y_start_sq);
			}

			mTextPaint.setTypeface(tf2);
			mTextPaint.setTextSize(text1LogoSize);

			// Centres text2 horizontally using the paint's current size, and draws it at three
			// quarters of the height.
			int textXOffset = (int) (width - mTextPaint.measureText(text2)) / 2;

			canvas.drawText(text2, textXOffset, height * 3 / 4 + 5 * fattMol,
					mTextPaint);

			mTextPaint.setTypeface(tf2);
			mTextPaint.setTextSize(text2LogoSize);

			textXOffset = (int) (width - mTextPaint.measureText(text)) / 2;
			mTextPaint = createTextPaint(resources
					.getColor(R.color.color_text));
			mTextPaint.setTypeface(tf);
			mTextPaint.setTextSize(textLogoSize);

			// Centres text1 horizontally and draws it at 75 px scaled from the top.
			textXOffset = (int) (width - mTextPaint.measureText(text1)) / 2;
			canvas.drawText(text1, textXOffset, 75 * fattMol, mTextPaint);

			Date date = new Date();
			// Weekday abbreviation and two-digit day of the month from the current date, formatted
			// in the device locale.
			String dayOfTheWeek = (String) DateFormat.format("EEE", date);
			String day = (String) DateFormat.format("dd", date);

			mDatePaint = createTextPaint(resources
					.getColor(R.color.color_text));
			mDatePaint.setTypeface(tfm);
			mDatePaint.setTextSize(dateSize);

			mColonPaint.setTypeface(tfm);
			mColonPaint.setTextSize(dateSize);

			mAmPmPaint.setTypeface(tfD);
			mAmPmPaint.setTextSize(amPmSize);

			mYOffset += offsetYPhoneBatteryDate;
			textXOffset = (int) (width - mAmPmPaint.measureText(day)) / 2;

			// Day of the week and day of the month, on the right
			canvas.drawText(dayOfTheWeek.toUpperCase(),
					225 * fattMol, height / 2 + 6 * fattMol, mAmPmPaint);
			// Places the day number 6 scaled px to the right of the upper-case weekday, on the
			// same baseline.
			canvas.drawText(day,
					225 * fattMol
							+ mAmPmPaint
									.measureText(dayOfTheWeek.toUpperCase())
							+ 6 * fattMol, height / 2 + 6 * fattMol, mAmPmPaint);

			// hh stays 0–23 in 24-hour mode and becomes 1–12 otherwise, and the hour hand below
			// uses whichever value was chosen.
			int mm = mTime.minute;
			int hh = mTime.hour;
			
			if (!is24HourFormat) {
				hh = convertTo12Hour(mTime.hour);
				String hourString = formatTwoDigitNumber(hh);

				String minuteString = formatTwoDigitNumber(mTime.minute);
				String amPmString = getAmPmString(mTime.hour);

				mHourPaint.setTextSize(clockSize);
				mAmPmPaint.setTextSize(amPmSize);

				// The digital time is drawn as HH:MM at 33 scaled px from the left, 9 scaled px
				// below the vertical centre; the AM/PM string is computed but not drawn.
				canvas.drawText(hourString + ":" + minuteString, 33 * fattMol,
						height / 2 + 9 * fattMol, mHourPaint);

				mHourPaint.setTextSize(batteryLevelSize);
			} else {
				String hourString = formatTwoDigitNumber(hh);
				String minuteString = formatTwoDigitNumber(mTime.minute);

				mHourPaint.setTextSize(clockSize);

				canvas.drawText(hourString + ":" + minuteString, 33 * fattMol,
						height / 2 + 9 * fattMol, mHourPaint);
			}

			// Hand images are looked up by fixed names and must exist as bitmap drawables, because
			// the casts below assume BitmapDrawable.
			int resIDHandH = resources.getIdentifier("handhour", "drawable",
					getApplicationContext().getPackageName());

			int resIDHandM = resources.getIdentifier("handminute", "drawable",
					getApplicationContext().getPackageName());

			int resIDHandS = resources.getIdentifier("handsecond", "drawable",
					getApplicationContext().getPackageName());

			int resIDHandLittle = resources.getIdentifier("lancettina",
					"drawable", getApplicationContext().getPackageName());
			Drawable backgroundDrawableH = resources.getDrawable(resIDHandH);
			Drawable backgroundDrawableM = resources.getDrawable(resIDHandM);
			Drawable backgroundDrawableLittle = resources
					.getDrawable(resIDHandLittle);
			Drawable backgroundDrawableS = resources.getDrawable(resIDHandS);

			mHourHandBitmap = ((BitmapDrawable) backgroundDrawableH)
					.getBitmap();
			mMinuteHandBitmap = ((BitmapDrawable) backgroundDrawableM)
					.getBitmap();
			mSecondHandBitmap = ((BitmapDrawable) backgroundDrawableS)
					.getBitmap();

			mLittleBitmap = ((BitmapDrawable) backgroundDrawableLittle)
					.getBitmap();

			// Each hand is scaled to the full bounds, so the computed x offsets are 0 and every
			// hand image rotates about the screen centre.
			if (mHourHandBitmap == null
					|| mHourHandBitmap.getWidth() != width
					|| mHourHandBitmap.getHeight() != height) {
				mHourHandBitmap = Bitmap.createScaledBitmap(mHourHandBitmap,
						width, height, true);
			}

			if (mMinuteHandBitmap == null
					|| mMinuteHandBitmap.getWidth() != width
					|| mMinuteHandBitmap.getHeight() != height) {
				mMinuteHandBitmap = Bitmap.createScaledBitmap(mMinuteHandBitmap,
						width, height, true);
			}

			if (mSecondHandBitmap == null
					|| mSecondHandBitmap.getWidth() != width
					|| mSecondHandBitmap.getHeight() != height) {
				mSecondHandBitmap = Bitmap.createScaledBitmap(mSecondHandBitmap,
						width, height, true);
			}

			float xoffHour = (width
					- (mHourHandBitmap.getWidth()))
					/ 2;

			float xOffSet = (width
					- (mMinuteHandBitmap.getWidth()))
					/ 2;

			float secOffSet = (width
					- (mSecondHandBitmap.getWidth()))
					/ 2;

			// HOUR HAND
			canvas.save(Canvas.MATRIX_SAVE_FLAG);
			// Half a degree per minute: at 3:30, (3 * 60 + 30) / 2 = 105 degrees. The integer
			// division drops half degrees, and in 24-hour mode hours past 12 give angles over 360,
			// which land on the same position.
			float hoursRotation = (hh * 60 + mm) / 2;
			canvas.rotate(hoursRotation, width / 2, height / 2);
			canvas.drawBitmap(mHourHandBitmap, xoffHour, 0, mHandPaint);
			canvas.restore();

			// MINUTE HAND
			canvas.save(Canvas.MATRIX_SAVE_FLAG);
			// Six degrees per minute, so 15 minutes gives 90 degrees.
			float minutesRotation = 6.0f * mm;
			canvas.rotate(minutesRotation, width / 2, height / 2);
			canvas.drawBitmap(mMinuteHandBitmap, xOffSet, 0, mHandPaint);
			canvas.restore();

			// SECOND HAND, not drawn in ambient mode
			if (!isInAmbientMode()) {
				// Six degrees per second. Each hand's save and restore keeps its rotation from
				// affecting the next drawing.
				canvas.save(Canvas.MATRIX_SAVE_FLAG);
				int ss = mTime.second;
				float secondsRotation = 6.0f * ss;
				canvas.rotate(secondsRotation, width / 2, height / 2);
				canvas.drawBitmap(mSecondHandBitmap, secOffSet, 0, mHandPaint);
				canvas.restore();
			}

		}

		/**
		 * Pads to two digits, so 7 becomes "07".
		 */
		private String formatTwoDigitNumber(int hour) {
			return String.format("%02d", hour);
		}

		/**
		 * Maps 0 to 12 and 13 to 1, giving the 1–12 range.
		 */
		private int convertTo12Hour(int hour) {
			int result = hour % 12;
			return (result == 0) ? 12 : result;
		}

		/**
		 * Hours 0–11 give the AM string and 12–23 the PM string.
		 */
		private String getAmPmString(int hour) {
			return (hour < 12) ? mAmString : mPmString;
		}

		/**
		 * Clears any pending tick before deciding, so at most one tick is queued. If the timer
		 * should run, the first tick is sent immediately and later ticks are aligned by the
		 * handler.
		 */
		private void updateTimer() {
			mUpdateTimeHandler.removeMessages(MSG_UPDATE_TIME);
			if (shouldTimerBeRunning()) {
				mUpdateTimeHandler.sendEmptyMessage(MSG_UPDATE_TIME);
			}
		}

		/**
		 * Returns whether the {@link #mUpdateTimeHandler} timer should be
		 * running. The timer should only run when we're visible and in
		 * interactive mode.
		 */
		private boolean shouldTimerBeRunning() {
			return isVisible() && !isInAmbientMode();
		}

		/**
		 * Message code shared by updateTimer and the handler's switch.
		 */
		static final int MSG_UPDATE_TIME = 0;

		/**
		 * Resets mTime to the new zone carried by the broadcast and reloads the current time, so
		 * the next frame shows local time.
		 */
		final BroadcastReceiver mTimeZoneReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				mTime.clear(intent.getStringExtra(Intent.EXTRA_TIMEZONE));
				mTime.setToNow();
			}
		};
	}

}
