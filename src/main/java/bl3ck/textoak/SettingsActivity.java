/*
 * Settings screen that edits two text lines and a 12/24-hour flag, stores them through
 * Configuration and pushes the resulting config string to every connected wearable node. Edits
 * reach the nodes only after the save button writes the file successfully, and the string sent
 * comes from Configuration.toString. A local broadcast starting with "sendConfig" and each battery
 * change also trigger sends. All sends go through SendToDataLayerThread, which shares the
 * googleClient built in onCreate, connected in onStart and disconnected in onStop.
 */
package bl3ck.textoak;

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

import bl3ck.textoak.utils.Configuration;
import bl3ck.textoak.utils.DisplayUtils;
import bl3ck.textoak.utils.StringUtils;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.MessageApi;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.Wearable;

public class SettingsActivity extends Activity  implements View.OnClickListener,
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {

	private final static String TAG = "SettingsActivity";
	private static int IMAGE_REQUEST_CODE = 0;
    private EditText text = null;
    private EditText text1 = null;
    private EditText text2 = null;
    private String textColor;
    private String batteryTxt;

    private String backgroundImageName;

    /**
     * Color.WHITE is 0xFFFFFFFF, so String.valueOf gives "-1", the text color string that is saved
     * and sent.
     */
    private final int TEXT_COLOR_VALUE = Color.WHITE;

	private boolean mAlphaSliderEnabled=true;
	/**
	 * Holds the toggle state between clicks; it is loaded from the config in init and written back
	 * to the file only by save.
	 */
	private boolean  is24HourFormat = false;

    /**
     * Shared by every SendToDataLayerThread; it is built in onCreate, connected in onStart and
     * disconnected in onStop.
     */
    GoogleApiClient googleClient;
    private MessageReceiver messageReceiver;

    /**
     * ACTION_BATTERY_CHANGED is a sticky broadcast, so this fires once on registration with the
     * current state and again on each change.
     */
    private BroadcastReceiver mBatInfoReceiver = new BroadcastReceiver(){
        @Override
        public void onReceive(Context ctxt, Intent intent) {
            // A missing level extra becomes 0; a level of 85 sends "battery=85;" on the same path
            // as the config string.
            int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
            batteryTxt = "battery=" + level + ";";
            new SendToDataLayerThread("/message_path", batteryTxt).start();
        }
    };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		// init looks up views by id, so the layout must be inflated before it runs.
		setContentView(R.layout.settings);
		
		// Register the local broadcast receiver
        IntentFilter messageFilter = new IntentFilter(Intent.ACTION_SEND);
        // Registered here and unregistered in onDestroy, so it receives for the activity's whole
        // lifetime, not only while the screen is visible.
        messageReceiver = new MessageReceiver();
        LocalBroadcastManager.getInstance(this).registerReceiver(messageReceiver,
        		messageFilter);
        
        registerReceiver(mBatInfoReceiver,
                new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

        init();

        // Built here but connected only in onStart.
        googleClient = new GoogleApiClient.Builder(this)
                .addApi(Wearable.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();

	}

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    @Override
    public void onConnected(Bundle connectionHint) {

    }

    @Override
    public void onConnectionSuspended(int cause) {

    }

    /**
     * Answers a local ACTION_SEND broadcast whose "message" extra starts with "sendConfig" by
     * reading the config file afresh and sending its string to the wearable nodes; other messages
     * are only logged.
     */
    public class MessageReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String message = intent.getStringExtra("message");
            Log.v(TAG, "Got Message: {" + message + "} ");

            // Any exception while loading or starting the send is logged and swallowed, so the
            // receiver returns normally.
            try {
                if (StringUtils.isNotBlank(message) && message.startsWith("sendConfig")) {
                    final Configuration config = new Configuration(getApplicationContext());
                    String configToSend = config.toString();
                    new SendToDataLayerThread("/message_path", configToSend).start();
                }
                Log.d(TAG, "Message received [" + message + "]");
            } catch (Exception e) {
                Log.e(TAG, "Error getting message [" + message + "]: ", e);
            }
		}
	}

    /**
     * Initialise the GUI
     */
    private void init() {
        Button btn1224 = (Button) findViewById(R.id.btn1224);
        btn1224.setOnClickListener(this);

        Button btnLoadImg = (Button) findViewById(R.id.saveConfig);
        btnLoadImg.setOnClickListener(this);

        // The font comes from the app assets and is applied to both text fields.
        Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/gotham.ttf");

        final Configuration config = new Configuration(getApplicationContext());
        text1 = (EditText) findViewById(R.id.textLogo1);
        text2 = (EditText) findViewById(R.id.textLogo2);

        text1.setTypeface(tf);
        text2.setTypeface(tf);

		//default setings in case there isn't any config file
        if (StringUtils.isNotBlank(config.getText())) {
            // The text key acts as the marker that a config was saved, because save always stores
            // a non-blank text; only then are the stored lines shown, even if they are empty.
            text1.setText(config.getText1());
            text2.setText(config.getText2());
        } else {
            text1.setText(getResources().getString(R.string.textLogo1));
            text2.setText(getResources().getString(R.string.textLogo2));
        }

        // text color
        textColor = String.valueOf(TEXT_COLOR_VALUE);
        // A missing or unrecognised hour24 value reads as false and leaves the button on its
        // layout background.
        is24HourFormat = config.is24HourFormat();
        if (is24HourFormat) {
            btn1224.setBackground(getResources().getDrawable(R.drawable.h24_12_sel));
        }

        // image
        if (StringUtils.isNotBlank(config.getImage())) {
			// Kept only when the stored image is non-blank; save writes a fixed value regardless
			// of this field.
			backgroundImageName = config.getImage();
		}
	}

    /**
     * Handle click button events
     */
	public void onClick(View v) {
		// Shows one of two toasts depending on whether the file write succeeded.
		if (R.id.saveConfig == v.getId()) {
            if (save()) {
			    DisplayUtils.showMessage(this, R.string.configUpdated);
			} else {
			    DisplayUtils.showMessage(this, R.string.configNotUpdated);
			}
		} else if (R.id.btn1224 == v.getId()) {
            // Flips only the field and the button background; nothing is stored until save runs.
            if (is24HourFormat) {
                is24HourFormat = false;
            } else {
                is24HourFormat = true;
            }
            Button btn = (Button)v;
            if (is24HourFormat) {
                btn.setBackground(getResources().getDrawable(R.drawable.h24_12_sel));
            } else {
                btn.setBackground(getResources().getDrawable(R.drawable.h24_12));
            }
        }
	}

    /**
     * Builds a Configuration loaded from the file, overwrites every field from the screen and the
     * current state, and writes it. Only if writing succeeded is the same data sent as a string to
     * the wearable nodes. Returns the write result.
     */
    private boolean save() {
        boolean ret = false;
        final Configuration config = new Configuration(getApplicationContext());

        // A fixed non-blank text marks the file as saved, which init relies on to use text1 and
        // text2.
        config.setText("fake");
        // A null editable gives null here, which Configuration.save stores as an empty string.
        config.setText1(StringUtils.getValue(text1.getEditableText()));
        config.setText2(StringUtils.getValue(text2.getEditableText()));

        textColor = String.valueOf(TEXT_COLOR_VALUE);
        config.setTextColor(textColor);

        config.setImage("blu");

        config.set24HourFormat(is24HourFormat);

        ret = config.save();
        if (ret) {
            String message = config.toString();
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
        // Disconnects only a client that is connected; onStart connects it again on the next
        // start.
        if (null != googleClient && googleClient.isConnected()) {
            googleClient.disconnect();
        }
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Unregisters both receivers from onCreate, each with the same manager it was registered
        // with.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(messageReceiver);
        unregisterReceiver(mBatInfoReceiver);
        super.onDestroy();
    }

    /**
     * Sends one message to every connected node on its own thread, since each await blocks until
     * its Wearable call finishes.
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
            // Returns the nodes connected at this moment; with none, the loop does nothing and
            // nothing is logged.
            NodeApi.GetConnectedNodesResult nodes = Wearable.NodeApi.getConnectedNodes(googleClient).await();
            for(Node node : nodes.getNodes()) {
                // getBytes uses the platform default charset; each node's result is only logged,
                // with no retry.
                MessageApi.SendMessageResult result = Wearable.MessageApi.sendMessage(googleClient, node.getId(), path, message.getBytes()).await();
                if (result.getStatus().isSuccess()) {
                    Log.v(TAG, "Message: {" + message + "} sent to: " + node.getDisplayName());
                }
                else {
                    Log.v(TAG, "Message: {" + message + "} not sent to: " + node.getDisplayName());
                }
            }
        }
    }
}
