/*
 * Shows a bus passenger's pickup details from the launching intent, lets the user phone the
 * driver, and follows the bus live. onCreate fills the text views from the intent extras and wires
 * the call button. It then adds a subscribe callback to the PubNub client held in
 * MainActivity.pubnub and subscribes to the pickup and drop route channels. Each incoming
 * message's lat and lng are written into the bus position view on the UI thread. onDestroy removes
 * that same callback and unsubscribes from the same channel list, so both fields must stay set
 * from onCreate until then.
 */
package com.brirovo.littlemillenium;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import androidx.appcompat.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.pubnub.api.PubNub;
import com.pubnub.api.callbacks.SubscribeCallback;
import com.pubnub.api.models.consumer.PNStatus;
import com.pubnub.api.models.consumer.pubsub.PNMessageResult;
import com.pubnub.api.models.consumer.pubsub.PNPresenceEventResult;

import java.util.Arrays;
import java.util.List;

public class PassengerActivity extends AppCompatActivity {

    /**
     * Kept as a field because the call button's listener reads it later to build the tel: URI.
     */
    String driverPhone;
    List<String> routeChannels;
    TextView busPosition;
    SubscribeCallback subscribeCallback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_passenger);

        Intent intent = getIntent();
        driverPhone = intent.getStringExtra("pickup_driver_phone");
        ((TextView) findViewById(R.id.driver_name)).setText(intent.getStringExtra("pickup_driver_name"));
        ((TextView) findViewById(R.id.driver_phone)).setText(driverPhone);
        ((TextView) findViewById(R.id.route_name)).setText(intent.getStringExtra("drop_route_name"));
        ((TextView) findViewById(R.id.pickup_point)).setText(intent.getStringExtra("pickup_latitude") + ", " + intent.getStringExtra("pickup_longitude"));
        busPosition = findViewById(R.id.bus_position);

        findViewById(R.id.call_driver).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // ACTION_CALL places the call directly, which Android permits only when the
                // CALL_PHONE permission is granted. A missing phone extra makes the URI
                // "tel:null", because string concatenation turns null into "null".
                startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + driverPhone)));
            }
        });

        // Bus positions arrive on the pickup and drop route channels
        subscribeCallback = new SubscribeCallback() {
            @Override
            public void status(PubNub pubnub, PNStatus status) {
            }

            @Override
            public void message(PubNub pubnub, PNMessageResult message) {
                // Each message is expected to be a JSON object with lat and lng keys. For example,
                // {"lat":12.5,"lng":77.25} becomes the text "12.5, 77.25". If either key is
                // missing, get returns null and the next line throws.
                JsonObject position = message.getMessage().getAsJsonObject();
                final String text = position.get("lat").getAsString() + ", " + position.get("lng").getAsString();
                // The PubNub client calls message() off the main thread. Android views may only be
                // changed on the UI thread, so the update is posted there.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        busPosition.setText(text);
                    }
                });
            }

            @Override
            public void presence(PubNub pubnub, PNPresenceEventResult presence) {
            }
        };
        // Pickup comes first, then drop. The same list is kept so that onDestroy unsubscribes from
        // exactly these channels.
        routeChannels = Arrays.asList(intent.getStringExtra("pickup_route_id"), intent.getStringExtra("drop_route_id"));
        // The listener is added before subscribing, so no message can arrive while no callback is
        // registered.
        MainActivity.pubnub.addListener(subscribeCallback);
        MainActivity.pubnub.subscribe().channels(routeChannels).execute();
    }

    @Override
    protected void onDestroy() {
        // The listener is removed before unsubscribing, so no late message reaches the views of a
        // destroyed activity.
        MainActivity.pubnub.removeListener(subscribeCallback);
        MainActivity.pubnub.unsubscribe().channels(routeChannels).execute();
        super.onDestroy();
    }
}
