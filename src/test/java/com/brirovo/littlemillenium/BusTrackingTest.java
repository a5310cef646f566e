/*
 * Robolectric tests for the path from the page's bridge call to the passenger screen. The first
 * test checks that nativeAndroid shows a toast when the drop or pickup route id is null. With both
 * routes present, it starts PassengerActivity carrying all seven values as extras. The second test
 * builds PassengerActivity from that intent and checks the shown texts and the call intent. It
 * then checks the PubNub subscription, feeds one position message straight into the activity's
 * callback, and checks the unsubscribe on destroy.
 */
package com.brirovo.littlemillenium;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.google.gson.JsonParser;
import com.pubnub.api.models.consumer.pubsub.PNMessageResult;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BusTrackingTest extends AppFolderTest {

    /** The page asks the bridge for the bus screen; the intent that the app starts. */
    private static Intent openBusScreen(MainActivity activity) {
        // Arguments are positional: drop route id, pickup route id, driver phone, driver name,
        // route name, latitude, longitude. This order matches the extras compared in the first
        // test.
        bridge(activity).nativeAndroid("d1", "p1", "9800000000", "Ravi", "Route 5", "12.97", "77.59");
        return shadowOf(activity).getNextStartedActivity();
    }

    private static String text(PassengerActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void nativeAndroidNeedsBothRoutesThenOpensPassengerScreenWithTheExtras() {
        MainActivity activity = startMain(null);
        // Activities started during launch are cleared so that getNextStartedActivity returns the
        // passenger screen's intent.
        shadowOf(activity).clearNextStartedActivities();
        // A null drop route id is refused with a toast, and the next call shows the same for a
        // null pickup route id.
        bridge(activity).nativeAndroid(null, "p1", "9800000000", "Ravi", "Route 5", "12.97", "77.59");
        assertEquals("There is no Drop Route assign for your child", ShadowToast.getTextOfLatestToast());
        bridge(activity).nativeAndroid("d1", null, "9800000000", "Ravi", "Route 5", "12.97", "77.59");
        assertEquals("There is no Pickup Route assign for your child", ShadowToast.getTextOfLatestToast());

        Intent intent = openBusScreen(activity);
        assertEquals(PassengerActivity.class.getName(), intent.getComponent().getClassName());
        // All seven extras are joined with spaces so one assertion checks both their values and
        // their mapping to the positional arguments.
        assertEquals("d1 p1 9800000000 Ravi Route 5 12.97 77.59", intent.getStringExtra("drop_route_id") + " "
                + intent.getStringExtra("pickup_route_id") + " " + intent.getStringExtra("pickup_driver_phone") + " "
                + intent.getStringExtra("pickup_driver_name") + " " + intent.getStringExtra("drop_route_name") + " "
                + intent.getStringExtra("pickup_latitude") + " " + intent.getStringExtra("pickup_longitude"));
    }

    @Test
    public void passengerScreenShowsTheRouteCallsTheDriverAndFollowsTheBus() {
        MainActivity main = startMain(null);
        shadowOf(main).clearNextStartedActivities();
        // setup() runs onCreate, which is where the activity subscribes to both route channels.
        ActivityController<PassengerActivity> controller = Robolectric.buildActivity(PassengerActivity.class, openBusScreen(main)).setup();
        PassengerActivity activity = controller.get();
        assertEquals("Ravi", text(activity, R.id.driver_name));
        assertEquals("9800000000", text(activity, R.id.driver_phone));
        assertEquals("Route 5", text(activity, R.id.route_name));
        assertEquals("12.97, 77.59", text(activity, R.id.pickup_point));

        activity.findViewById(R.id.call_driver).performClick();
        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:9800000000", call.getDataString());

        // containsAll ignores order and allows the shared client to hold other channels too.
        assertTrue(MainActivity.pubnub.getSubscribedChannels().containsAll(Arrays.asList("p1", "d1")));
        // The callback is called directly with a built message on channel "p1", so no network is
        // needed.
        activity.subscribeCallback.message(MainActivity.pubnub, PNMessageResult.builder().channel("p1")
                .message(new JsonParser().parse("{\"lat\":12.5,\"lng\":77.25}")).build());
        // Idling the main looper makes sure the runnable from runOnUiThread has run before the
        // view is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("12.5, 77.25", text(activity, R.id.bus_position));

        // destroy() runs onDestroy, which unsubscribes, so "p1" must no longer be subscribed.
        controller.destroy();
        assertFalse(MainActivity.pubnub.getSubscribedChannels().contains("p1"));
    }
}
