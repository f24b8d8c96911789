/*
 * Settings screen for a watch face. It loads the saved configuration into two text fields and a
 * 12/24-hour toggle, saves them on request, and pushes the serialized settings and the battery
 * level to every connected wearable node on "/message_path". A local ACTION_SEND broadcast whose
 * "message" starts with "sendConfig" makes it resend the stored settings. The API client is built
 * in onCreate, connected in onStart and disconnected in onStop. Receivers are registered in
 * onCreate and released in onDestroy. Each send runs on its own thread because the Wearable calls
 * block on await.
 */
package bl3ck.porto;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.BatteryManager;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import bl3ck.porto.utils.Configuration;
import bl3ck.porto.utils.DisplayUtils;
import bl3ck.porto.utils.StringUtils;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.MessageApi;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.Wearable;

public class SettingsActivity extends Activity implements View.OnClickListener, GoogleApiClient.ConnectionCallbacks,
		GoogleApiClient.OnConnectionFailedListener {

	private static final String TAG = "SettingsActivity";

	// Sends the battery level to the watch whenever it changes
	private BroadcastReceiver mBatInfoReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context ctxt, Intent intent) {
			// A missing extra reads as level 0.
			int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
			// Uses the same semicolon-terminated key=value form as Configuration.toString, e.g.
			// level 57 gives "battery=57;".
			batteryTxt = "battery=" + level + ";";
			new SendToDataLayerThread("/message_path", batteryTxt).start();
		}
	};

	private String textColor;
	private String backgroundImageName;
	/**
	 * Text colour is fixed; it is stored as the decimal string of the colour int, not taken from
	 * user input.
	 */
	private final int TEXT_COLOR_VALUE = Color.WHITE;

	private EditText text;
	private EditText text1;
	private EditText text2;
	
	private boolean mAlphaSliderEnabled = true;
	
	private String batteryTxt;

	private boolean is24HourFormat = false;

	GoogleApiClient googleClient;
	private MessageReceiver messageReceiver;
	private static int IMAGE_REQUEST_CODE = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings);

		// Registered with LocalBroadcastManager, so only broadcasts sent inside this app process
		// reach MessageReceiver.
		IntentFilter messageFilter = new IntentFilter(Intent.ACTION_SEND);
		messageReceiver = new MessageReceiver();
		LocalBroadcastManager.getInstance(this).registerReceiver(
				messageReceiver, messageFilter);
		
		registerReceiver(mBatInfoReceiver, new IntentFilter(
				Intent.ACTION_BATTERY_CHANGED));
		
		init();

		// Only built here; the connection is opened in onStart.
		googleClient = new GoogleApiClient.Builder(this).addApi(Wearable.API)
				.addConnectionCallbacks(this)
				.addOnConnectionFailedListener(this).build();

	}

	private void init() {
		Button hourFormat = (Button) findViewById(R.id.btn1224);
		hourFormat.setOnClickListener(this);
		Button saveConfig = (Button) findViewById(R.id.saveConfig);
		saveConfig.setOnClickListener(this);


		Typeface tf = Typeface.createFromAsset(getAssets(),"fonts/gotham.ttf");

		Configuration config = new Configuration(getApplicationContext());

		text1 = (EditText)findViewById(R.id.textLogo1);
		text2 = (EditText)findViewById(R.id.textLogo2);

		text1.setTypeface(tf);
		text2.setTypeface(tf);
		
		// The "text" key is written as "fake" by save, so a non-blank value marks a previously
		// saved configuration; otherwise the string-resource defaults are shown.
		if (StringUtils.isNotBlank(config.getText())) {
			text1.setText(config.getText1());
			text2.setText(config.getText2());
		} else {
			text1.setText(getResources().getString(R.string.textLogo1));
			text2.setText(getResources().getString(R.string.textLogo2));
		}

		textColor = String.valueOf(TEXT_COLOR_VALUE);

		// is24HourFormat
		is24HourFormat = config.is24HourFormat();
		// Only the selected look is applied here; when false the button keeps the background from
		// the layout.
		if (is24HourFormat) {
			hourFormat.setBackground(getResources().getDrawable(
					R.drawable.h24_12_sel));
		}

		// A blank stored image leaves backgroundImageName unchanged (null on first run).
		if (StringUtils.isNotBlank(config.getImage())) {
			backgroundImageName = config.getImage();
		}
	}

	@Override
	public void onClick(View v) {
		if (R.id.saveConfig == v.getId()) {
			if (save()) {
				DisplayUtils.showMessage(this, R.string.configUpdated);
			} else {
				DisplayUtils.showMessage(this, R.string.configNotUpdated);
			}
		} else if (R.id.btn1224 == v.getId()) {
			// Toggling changes only the in-memory flag and the button look; it is persisted only
			// when save runs.
			is24HourFormat = !is24HourFormat;
			Button btn = (Button) v;
			if (is24HourFormat) {
				btn.setBackground(getResources().getDrawable(
						R.drawable.h24_12_sel));
			} else {
				btn.setBackground(getResources().getDrawable(R.drawable.h24_12));
			}
		}

	}

	/**
	 * A fresh Configuration loads the current file, then every field is overwritten from the
	 * screen. It is written to disk, and only on a successful write is its toString sent to the
	 * watch. The result selects the success or failure toast.
	 */
	private boolean save() {
		Configuration config = new Configuration(getApplicationContext());

		config.setText("fake");
		// getValue returns null for a null Editable; Configuration.save then writes it as an empty
		// string.
		config.setText1(StringUtils.getValue(text1.getEditableText()));
		config.setText2(StringUtils.getValue(text2.getEditableText()));

		textColor = String.valueOf(TEXT_COLOR_VALUE);
		config.setTextColor(textColor);
		config.setImage("blu");

		config.set24HourFormat(is24HourFormat);

		boolean ret = config.save();
		if (ret) {
			String message = config.toString();
			//Send to watch
			new SendToDataLayerThread("/message_path", message).start();
		}

		return ret;
	}

	@Override
	protected void onStart() {
		super.onStart();
		googleClient.connect();
	}

	@Override
	protected void onStop() {
		// Disconnects only if connected, so stopping before a connection completes skips the call.
		if (null != googleClient && googleClient.isConnected()) {
			googleClient.disconnect();
		}
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// Undoes both registrations made in onCreate.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(messageReceiver);
		unregisterReceiver(mBatInfoReceiver);
		super.onDestroy();
	}

	@Override
	public void onConnected(Bundle arg0) {
	}

	@Override
	public void onConnectionSuspended(int arg0) {
	}

	@Override
	public void onConnectionFailed(ConnectionResult arg0) {
	}

	// Sends a message to every connected node
	class SendToDataLayerThread extends Thread {
		/**
		 * Path and payload are fixed at construction, so each send carries a snapshot of the
		 * message.
		 */
		String path;
		String message;

		SendToDataLayerThread(String p, String msg) {
			path = p;
			message = msg;
		}

		/**
		 * Blocks first for the node list and then for each send in turn. With no connected nodes
		 * nothing is sent or logged. The payload is converted with the platform default charset.
		 */
		@Override
		public void run() {
			NodeApi.GetConnectedNodesResult nodes = Wearable.NodeApi
					.getConnectedNodes(googleClient).await();
			for (Node node : nodes.getNodes()) {
				MessageApi.SendMessageResult result = Wearable.MessageApi
						.sendMessage(googleClient, node.getId(), path,
								message.getBytes()).await();
				if (result.getStatus().isSuccess()) {
					Log.v(TAG, "Message: {" + message + "} sent to: "
							+ node.getDisplayName());
				} else {
					Log.v(TAG, "Message: {" + message + "} not sent to: "
							+ node.getDisplayName());
				}
			}
		}
	}

	/**
	 * Handles local ACTION_SEND broadcasts. Any exception is caught and logged, so a bad message
	 * never escapes onReceive.
	 */
	public class MessageReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String message = intent.getStringExtra("message");
			Log.v(TAG, "Got Message: {" + message + "} ");
			try {
				if (StringUtils.isNotBlank(message)) {
					// Reads the configuration from the file, so the watch gets the last saved
					// state, not unsaved edits on screen.
					if (message.startsWith("sendConfig")) {
						// Check the configuration and send it
						Configuration config = new Configuration(
								getApplicationContext());
						String configToSend = config.toString();
						new SendToDataLayerThread("/message_path", configToSend).start();
					}
				}
				Log.d(TAG, "Message received [" + message + "]");

			} catch (Exception e) {
				Log.e(TAG, "Error getting message [" + message + "]: ", e);
			}

		}
	}
}
