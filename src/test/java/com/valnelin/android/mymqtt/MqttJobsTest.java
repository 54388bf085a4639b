/*
 * Checks MainActivity's MQTT traffic against a running broker, with a synchronous Paho client
 * acting as device 1 under the id esp1. That client subscribes to everything below /esp1 and
 * records each message as topic and payload. It also publishes readings under /esp1/esp/, as the
 * hardware would. Setup connects it, stores device 1, launches the app and waits for the app's
 * first request for readings before clearing the record, so each test sees only its own traffic.
 * Teardown closes the app's client before the device's.
 */
package com.valnelin.android.mymqtt;

import static com.valnelin.android.mymqtt.TestSupport.await;
import static com.valnelin.android.mymqtt.TestSupport.closeMqtt;
import static com.valnelin.android.mymqtt.TestSupport.launchMain;
import static com.valnelin.android.mymqtt.TestSupport.prefs;
import static com.valnelin.android.mymqtt.TestSupport.storeDevice1;
import static com.valnelin.android.mymqtt.TestSupport.stored;
import static com.valnelin.android.mymqtt.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.Switch;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The MQTT jobs of MainActivity, with a Paho client on the broker as device 1 ("esp1"). */
@RunWith(RobolectricTestRunner.class)
public class MqttJobsTest {

    /**
     * Filled on Paho's callback thread and read by polling, hence a concurrent list.
     */
    private final List<String> received = new CopyOnWriteArrayList<>();
    private MqttClient device;
    private MainActivity main;

    @Before
    public void connectDeviceAndApp() throws Exception {
        device = new MqttClient(MainActivity.MQTT_URL, "test-device", new MemoryPersistence());
        MqttConnectOptions options = new MqttConnectOptions();
        options.setUserName("MQTT_USER");
        options.setPassword("MQTT_PASSWORD".toCharArray());
        device.connect(options);
        // Subscribes before the app launches, so the app's first publish is not missed.
        device.subscribe("/esp1/#", (topic, message) -> received.add(topic + " " + message));

        storeDevice1("127.0.0.1:9");
        main = launchMain();
        // The app asks for readings once it has subscribed to the device's topics.
        awaitReceived("/esp1/Kanal 21");
        received.clear();
    }

    @After
    public void disconnect() throws Exception {
        closeMqtt(main);
        device.disconnect();
        device.close();
    }

    private void awaitReceived(String message) {
        await(message, () -> received.contains(message));
    }

    private void fromDevice(String topic, String payload) throws Exception {
        // Sent at QoS 0 and not retained, so the app sees it only while it is subscribed.
        device.publish("/esp1/esp/" + topic, payload.getBytes(), 0, false);
    }

    @Test
    public void deviceReadingsAndRelayStateAreShown() throws Exception {
        Switch switch1 = main.findViewById(R.id.switch1);
        fromDevice("DHT/Temperature", "24");
        fromDevice("DHT/Humidity", "50");
        fromDevice("Relay/1", "1");
        // A Relay/1 payload of "1" checks switch1, and the readings also make ivVseti1 visible.
        await("readings", () -> text(main, R.id.tvTemp1).equals("T=24C°") && text(main, R.id.tvVlagn1).equals("H=50%")
                && switch1.isChecked());
        assertEquals("24", stored("temp1"));
        assertEquals(View.VISIBLE, main.findViewById(R.id.ivVseti1).getVisibility());

        fromDevice("Relay/1", "0");
        await("relay off", () -> !switch1.isChecked());
    }

    @Test
    public void switchAndRefreshPublishWhileConnected() {
        main.findViewById(R.id.switch1).performClick();
        awaitReceived("/esp1/Relay/1 1");
        main.findViewById(R.id.switch1).performClick();
        awaitReceived("/esp1/Relay/1 0");
        main.findViewById(R.id.ibRefresh1).performClick();
        awaitReceived("/esp1/Kanal 21");
    }

    @Test
    public void savedSettingsArePublishedWithUpdateAndReload() {
        prefs().edit()
                .putString("etKanal1", "2")
                .putString("etVlagn1", "10")
                .putString("etVremotkr1", "8")
                .putString("etTokprivodazad1", "600")
                .putString("etPeriodizmerdatzad1", "3")
                .putString("etVersiyaProsh1", "7")
                .commit();
        main.findViewById(R.id.ibSetting1).performClick();
        Intent started = shadowOf(main).getNextStartedActivity();
        SettingActivity setting = Robolectric.buildActivity(SettingActivity.class, started).setup().get();
        setting.findViewById(R.id.btUpdate).performClick();
        // btUpdate and btReload each answer with their own toast. The messages go out only after
        // the save result reaches MainActivity.
        assertEquals(setting.getString(R.string.str22SettingActivity), ShadowToast.getTextOfLatestToast());
        setting.findViewById(R.id.btReload).performClick();
        assertEquals(setting.getString(R.string.str24SettingActivity), ShadowToast.getTextOfLatestToast());
        setting.findViewById(R.id.butSohrIvernutsya1).performClick();
        shadowOf(main).receiveResult(started, shadowOf(setting).getResultCode(), shadowOf(setting).getResultIntent());

        // TempZAD 30 and Gisterezis 4 come from storeDevice1, TimeZone 9 is the default when none
        // is stored, and the rest come from the values put above.
        for (String message : new String[]{"/esp1/Kanal 2", "/esp1/TempZAD 30", "/esp1/VlagZad 10",
                "/esp1/Gisterezis 4", "/esp1/VremOtkr 8", "/esp1/TokOtsechki 600", "/esp1/PeriodIzmer 3",
                "/esp1/TimeZone 9", "/esp1/Reload 1"}) {
            awaitReceived(message);
        }
        // The OTA message carries an http URL ending in 8, and its exact form is not checked.
        assertTrue(received.stream().anyMatch(m -> m.startsWith("/esp1/OtaUpdate http") && m.endsWith("8")));
        // Both flags are cleared once their messages have been published.
        assertEquals("", stored("etFlagUpdate1"));
        assertEquals("", stored("etReload1"));
    }

    @Test
    public void deviceEchoOfUpperThresholdIsStoredAndDrawn() throws Exception {
        fromDevice("TempZAD", "28");
        await("threshold", () -> text(main, R.id.tvVerhnPorog1).equals("28"));
        assertEquals("28", stored("etTempzad1"));
        // The lower threshold 24 is the echoed 28 minus the stored hysteresis 4.
        assertEquals("24", text(main, R.id.tvNignPorog1));
    }

    @Test
    public void stepCountIsShownWithoutStoredHysteresis() throws Exception {
        // Even without a stored hysteresis, the step count must still be drawn.
        prefs().edit().remove("etGistereziszad1").commit();
        fromDevice("chisloshagov1", "3");
        await("step count", () -> text(main, R.id.tvChisloshagov1).equals("3"));
    }
}
