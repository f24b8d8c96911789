/*
 * A phone-side settings screen edits three text fields and a 12/24-hour toggle, saves them through
 * Configuration to a local file, and sends the resulting "key=value;" string to every connected
 * Wearable node. onCreate registers a local ACTION_SEND receiver and a system battery receiver,
 * and both can also send over "/message_path" through SendToDataLayerThread; onDestroy unregisters
 * both. The GoogleApiClient is built in onCreate, connected in onStart and disconnected in onStop.
 * Each sending thread blocks on that shared client, so a send only reaches nodes while the
 * activity is started and the client is connected.
 */
package bl3ck.cosmo;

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

import bl3ck.cosmo.utils.Configuration;
import bl3ck.cosmo.utils.DisplayUtils;
import bl3ck.cosmo.utils.StringUtils;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.MessageApi;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.Wearable;

public class SettingsActivity extends Activity implements View.OnClickListener,
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    private final static String TAG = "SettingsActivity";

    /**
     * Both init and save store String.valueOf of this int; Color.WHITE is 0xFFFFFFFF, so the
     * stored color text is "-1".
     */
    private final int TEXT_COLOR_VALUE = Color.WHITE;

    private static int IMAGE_REQUEST_CODE = 0;

    private EditText text;
    private EditText text1;
    private EditText text2;
    private String textColor;
    private String backgroundImageName;

    private boolean mAlphaSliderEnabled = true;

    /**
     * Starts from the stored value in init, is flipped by the hour-format button, and is written
     * to the file only by save().
     */
    private boolean is24HourFormat = false;

    /**
     * Uses the same "key=value;" shape as the configuration string, e.g. "battery=85;".
     */
    private String batteryTxt;

    /**
     * Package-private so that SendToDataLayerThread, an inner class, can use the same client.
     */
    GoogleApiClient googleClient;

    private MessageReceiver messageReceiver;

    private BroadcastReceiver mBatInfoReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context arg0, Intent intent) {
            // Falls back to 0 when the extra is absent; the raw level is sent without scaling by
            // EXTRA_SCALE.
            int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
            batteryTxt = "battery=" + level + ";";

            // A new thread is needed because SendToDataLayerThread.run blocks on await() calls
            // that must not run on the main thread.
            new SendToDataLayerThread("/message_path", batteryTxt).start();

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings);

        // register to local message broadcasts
        IntentFilter messageFilter = new IntentFilter(Intent.ACTION_SEND);
        // Registered with LocalBroadcastManager, so only ACTION_SEND intents broadcast inside this
        // app's process reach MessageReceiver.
        messageReceiver = new MessageReceiver();
        LocalBroadcastManager.getInstance(this).registerReceiver(
                messageReceiver, messageFilter);

        registerReceiver(mBatInfoReceiver, new IntentFilter(
                Intent.ACTION_BATTERY_CHANGED));

        // Must come after setContentView, because init looks up its views in that layout.
        init();

        // The client is only built here; connect() is called in onStart.
        googleClient = new GoogleApiClient.Builder(this).addApi(Wearable.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this).build();

    }

    /**
     * Fills the three fields from the stored configuration, or from string resources when nothing
     * is stored, and loads the hour-format flag.
     */
    private void init() {

        Button hourFormat = (Button) findViewById(R.id.btn1224);
        hourFormat.setOnClickListener(this);

        Button button = (Button) findViewById(R.id.saveConfig);
        button.setOnClickListener(this);

        Typeface tf = Typeface.createFromAsset(getAssets(),
                "fonts/gotham.ttf");

        Configuration configuration = new Configuration(
                getApplicationContext());

        text = (EditText) findViewById(R.id.text);
        text1 = (EditText) findViewById(R.id.textLogo1);
        text2 = (EditText) findViewById(R.id.textLogo2);

        text.setTypeface(tf);
        text1.setTypeface(tf);
        text2.setTypeface(tf);

        // Only the stored main text decides: if it is blank, all three fields take the resource
        // defaults even when text1 and text2 are stored.
        if (StringUtils.isNotBlank(configuration.getText())) {
            text.setText(configuration.getText());
            text1.setText(configuration.getText1());
            text2.setText(configuration.getText2());

        } else {
            text.setText(getResources().getString(R.string.text));
            text1.setText(getResources().getString(R.string.textLogo1));
            text2.setText(getResources().getString(R.string.textLogo2));
        }

        textColor = String.valueOf(TEXT_COLOR_VALUE);

        // This is true only when the stored value is "true" in any case; with no file it stays
        // false and the button keeps its layout background.
        is24HourFormat = configuration.is24HourFormat();
        if (is24HourFormat) {
            hourFormat.setBackground(getResources().getDrawable(R.drawable.h24_12_sel));
        }


        if (StringUtils.isNotBlank(configuration.getImage())) {
            backgroundImageName = configuration.getImage();

        }

    }

    @Override
    public void onClick(View v) {
        // Two buttons share this listener and are told apart by view id.
        if (R.id.saveConfig == v.getId()) {

            if (save()) {
                DisplayUtils.showMessage(this, R.string.configUpdated);
            } else {
                DisplayUtils.showMessage(this, R.string.configNotUpdated);
            }

        } else if (R.id.btn1224 == v.getId()) {

            // The toggle changes only memory and the button background; the file is not touched
            // until Save is pressed.
            is24HourFormat = !is24HourFormat;

            Button btn = (Button) v;
            if (is24HourFormat) {
                btn.setBackground(getResources().getDrawable(R.drawable.h24_12_sel));
            } else {
                btn.setBackground(getResources().getDrawable(R.drawable.h24_12));

            }


        }

    }

    /**
     * Builds a Configuration, which loads the file first, then overwrites all six stored keys, so
     * the written file reflects this screen completely.
     */
    private boolean save() {
        Configuration configuration = new Configuration(
                getApplicationContext());
        // A null Editable gives null here, which Configuration.save writes as "".
        configuration.setText(StringUtils.getValue(text.getEditableText()));
        configuration.setText1(StringUtils.getValue(text1.getEditableText()));
        configuration.setText2(StringUtils.getValue(text2.getEditableText()));

        textColor = String.valueOf(TEXT_COLOR_VALUE);

        configuration.setTextColor(textColor);

        // The stored image name is always the constant "blu".
        configuration.setImage("blu");

        configuration.set24HourFormat(is24HourFormat);

        // Only a successful write is sent to the wearables, so a failed save sends nothing.
        boolean saved = configuration.save();
        if (saved) {
            String message = configuration.toString();
            new SendToDataLayerThread("/message_path", message).start();

        }
        return saved;
    }


    @Override
    protected void onStart() {
        super.onStart();
        googleClient.connect();
    }

    @Override
    protected void onStop() {
        // The null check covers the case where onStop runs without a client having been built.
        if (null != googleClient && googleClient.isConnected()) {
            googleClient.disconnect();
        }
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Both receivers registered in onCreate are released here, so their registrations last for
        // the activity's lifetime.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(messageReceiver);
        unregisterReceiver(mBatInfoReceiver);
        super.onDestroy();
    }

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
     * Answers a "sendConfig" request by re-reading the stored file and sending its string to the
     * wearables.
     */
    public class MessageReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String message = intent.getStringExtra("message");
            Log.v(TAG, "Got Message: {" + message + "} ");

            try {
                // This is a prefix test, so any message beginning with "sendConfig", such as
                // "sendConfigNow", triggers a send.
                if (StringUtils.isNotBlank(message)
                        && message.startsWith("sendConfig")) {
                    Configuration configuration = new Configuration(
                            getApplicationContext());
                    String configToSend = configuration.toString();

                    new SendToDataLayerThread("/message_path", configToSend)
                            .start();

                }
                Log.d(TAG, "Message received [" + message + "]");
            } catch (Exception e) {
                // Any exception is logged and not rethrown, so onReceive always returns normally.
                Log.e(TAG, "Error getting message [" + message + "]: ", e);

            }
        }
    }

    /**
     * Sends one fixed path and message to each node that is connected when run starts.
     */
    class SendToDataLayerThread extends Thread {
        String path;
        String message;

        // Constructor to send a message to the data layer
        SendToDataLayerThread(String p, String msg) {
            path = p;
            message = msg;
        }

        @Override
        public void run() {
            // Blocks until the node list arrives; with no connected nodes the loop body never
            // runs.
            NodeApi.GetConnectedNodesResult nodes = Wearable.NodeApi
                    .getConnectedNodes(googleClient).await();
            for (Node node : nodes.getNodes()) {
                // Nodes are sent one at a time, waiting for each result; a failure is only logged
                // and the loop moves on to the next node.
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
}
