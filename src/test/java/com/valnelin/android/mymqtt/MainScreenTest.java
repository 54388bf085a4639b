/*
 * Checks what MainActivity draws and starts when no device answers. It covers the launcher state
 * with no devices, a device drawn from stored preferences, the info and schedule screens, and the
 * clearing of live readings on destroy. Where needed, each test stores device 1 through
 * TestSupport, launches the activity with Robolectric and reads views or preferences back. Any
 * MQTT client a launch opened is closed after the test.
 */
package com.valnelin.android.mymqtt;

import static com.valnelin.android.mymqtt.TestSupport.closeMqtt;
import static com.valnelin.android.mymqtt.TestSupport.launchMain;
import static com.valnelin.android.mymqtt.TestSupport.launcherIntent;
import static com.valnelin.android.mymqtt.TestSupport.storeDevice1;
import static com.valnelin.android.mymqtt.TestSupport.stored;
import static com.valnelin.android.mymqtt.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /**
     * Set by each test that launches the activity, so closeMain can close that activity's MQTT
     * client.
     */
    private MainActivity main;

    @After
    public void closeMain() throws Exception {
        if (main != null) closeMqtt(main);
    }

    @Test
    public void launcherStartsWithEveryDeviceHiddenAndOnlyAddAndInfoShown() {
        Intent launch = launcherIntent();
        // Shows that the manifest's launcher intent resolves to MainActivity.
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();

        int[] groups = {R.id.group1, R.id.group2, R.id.group3, R.id.group4, R.id.group5, R.id.group6};
        int[] names = {R.id.tvNameDevice1, R.id.tvNameDevice2, R.id.tvNameDevice3, R.id.tvNameDevice4,
                R.id.tvNameDevice5, R.id.tvNameDevice6};
        // All six slots are hidden when nothing is stored.
        for (int n = 0; n < 6; n++) {
            assertEquals(View.GONE, main.findViewById(groups[n]).getVisibility());
            assertFalse(main.findViewById(names[n]).isShown());
        }
        assertTrue(main.findViewById(R.id.btAddustr1).isShown());
        assertTrue(main.findViewById(R.id.ibInfo).isShown());
    }

    @Test
    public void storedDeviceIsDrawnAndAddingTakesTheNextSlot() {
        storeDevice1("127.0.0.1:9");
        main = launchMain();

        assertTrue(main.findViewById(R.id.tvNameDevice1).isShown());
        assertEquals("Теплица", text(main, R.id.tvNameDevice1));
        assertEquals("T=23C°", text(main, R.id.tvTemp1));
        assertEquals("H=45%", text(main, R.id.tvVlagn1));
        assertEquals("30", text(main, R.id.tvVerhnPorog1));
        // The lower threshold 26 is the stored upper threshold 30 minus the hysteresis 4.
        assertEquals("26", text(main, R.id.tvNignPorog1));
        assertEquals("2", text(main, R.id.tvChisloshagov1));
        assertEquals(View.GONE, main.findViewById(R.id.group2).getVisibility());

        main.findViewById(R.id.btAddustr1).performClick();
        // Slot 1 is taken, so adding offers slot 2.
        assertEquals("2", shadowOf(main).getNextStartedActivity().getStringExtra("newDevice"));
    }

    @Test
    public void deviceWithoutStoredHysteresisOrWithASpaceInItsAddressIsDrawnAndRefreshed() throws Exception {
        // The trailing space keeps the address from working as a URL. Removing the hysteresis
        // checks that both thresholds are still drawn without it.
        storeDevice1("192.168.1.5 ");
        TestSupport.prefs().edit().remove("etGistereziszad1").commit();
        main = launchMain();
        // Without a stored hysteresis, the lower threshold equals the upper one, 30.
        assertEquals("30", text(main, R.id.tvNignPorog1));
        assertEquals("2", text(main, R.id.tvChisloshagov1));

        // Closing MQTT first makes the refresh go over HTTP to the unusable address, and the
        // stored reading 23 stays shown.
        closeMqtt(main);
        main.findViewById(R.id.ibRefresh1).performClick();
        assertEquals("T=23C°", text(main, R.id.tvTemp1));
    }

    @Test
    public void infoOpensInfoActivityWhoseButtonReturns() {
        main = launchMain();
        main.findViewById(R.id.ibInfo).performClick();

        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(InfoActivity.class.getName(), started.getComponent().getClassName());
        InfoActivity info = Robolectric.buildActivity(InfoActivity.class, started).setup().get();
        info.findViewById(R.id.butVernutsya1).performClick();
        assertTrue(info.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(info).getResultCode());
    }

    @Test
    public void destroyClearsTheLiveReadings() throws Exception {
        storeDevice1("127.0.0.1:9");
        TestSupport.prefs().edit().putString("ldr1", "512").commit();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        // Waits for the connection so that destroy has one to close.
        TestSupport.await("MQTT connection", () -> TestSupport.mqttOf(main).isConnected());

        // Runs the full teardown. Live readings are cleared, while settings such as the name
        // remain.
        controller.pause().stop().destroy();
        TestSupport.await("MQTT to disconnect", () -> !TestSupport.mqttOf(main).isConnected());

        assertEquals("", stored("temp1"));
        assertEquals("", stored("vlag1"));
        assertEquals("", stored("ldr1"));
        assertEquals("Теплица", stored("etNameDevice1"));
    }

    @Test
    public void scheduleOpensTheDevicesSchedulePage() {
        storeDevice1("127.0.0.1:9");
        main = launchMain();
        main.findViewById(R.id.ibSchedule1).performClick();

        Intent started = shadowOf(main).getNextStartedActivity();
        // The schedule intent carries the slot number and the stored device id.
        assertEquals("1", started.getStringExtra("nomDevice"));
        assertEquals("esp1", started.getStringExtra("idesp"));
        ScheduleActivity schedule = Robolectric.buildActivity(ScheduleActivity.class, started).setup().get();
        WebView page = schedule.findViewById(R.id.wvSchedule);
        // The page URL is the stored address plus /kat1schedule.
        assertEquals("http://127.0.0.1:9/kat1schedule", shadowOf(page).getLastLoadedUrl());
        assertEquals("Теплица (esp1)", text(schedule, R.id.tvNameDevice));
        schedule.findViewById(R.id.butVernutsya).performClick();
        assertTrue(schedule.isFinishing());
    }
}
