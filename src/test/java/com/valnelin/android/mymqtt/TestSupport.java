package com.valnelin.android.mymqtt;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.TextView;

import com.valnelin.android.mqtt.MqttAndroidClient;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** What the tests share: the app's "DataESP" entries, waiting on the main thread, and clean-up. */
final class TestSupport {

    private TestSupport() {
    }

    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("DataESP", Context.MODE_PRIVATE);
    }

    static String stored(String key) {
        return prefs().getString(key, "");
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The intent that the launcher resolves from the manifest. */
    static Intent launcherIntent() {
        Context app = RuntimeEnvironment.getApplication();
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }

    /** Stores device 1 as AddActivity leaves it, with readings, at the given address. */
    static void storeDevice1(String ip) {
        prefs().edit()
                .putString("etip1", ip)
                .putString("idesp1", "esp1")
                .putString("etNameDevice1", "Теплица")
                .putString("temp1", "23")
                .putString("vlag1", "45")
                .putString("etTempzad1", "30")
                .putString("etGistereziszad1", "4")
                .putString("chisloshagov1", "2")
                .commit();
    }

    /** Runs the main thread until the condition holds, for thirty seconds at most. */
    static void await(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30_000;
        while (true) {
            shadowOf(getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    static MqttAndroidClient mqttOf(MainActivity activity) {
        try {
            Field field = MainActivity.class.getDeclaredField("mqtt");
            field.setAccessible(true);
            return (MqttAndroidClient) field.get(activity);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Launches MainActivity as the launcher does; with a device stored, it waits until the app
     * has connected to the broker.
     */
    static MainActivity launchMain() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcherIntent()).setup().get();
        if (!stored("etip1").isEmpty()) await("MQTT connection", () -> mqttOf(activity).isConnected());
        return activity;
    }

    /**
     * Disconnects the activity's MQTT client, which the app keeps for the life of the process:
     * every test's client has the same id, and two of them would push each other off the broker.
     */
    static void closeMqtt(MainActivity activity) throws Exception {
        MqttAndroidClient mqtt = mqttOf(activity);
        if (mqtt.isConnected()) mqtt.disconnect().waitForCompletion();
        shadowOf(getMainLooper()).idle();
    }
}
