/*
 * Exercises the app's HTTP exchanges with a device: adding one, switching and refreshing it
 * without MQTT, showing and saving its settings, opening its pages and deleting it. A
 * MockWebServer answers as the device. Its dispatcher records each request as method, target and
 * body, then picks an answer by body prefix or path. The requests run on other threads, so tests
 * click views and then poll through await for a recorded request, a stored preference or a view's
 * text. Results between activities are handed over with receiveResult, and the app's MQTT client
 * is closed before the server shuts down.
 */
package com.valnelin.android.mymqtt;

import static android.os.Looper.getMainLooper;
import static com.valnelin.android.mymqtt.TestSupport.await;
import static com.valnelin.android.mymqtt.TestSupport.closeMqtt;
import static com.valnelin.android.mymqtt.TestSupport.launchMain;
import static com.valnelin.android.mymqtt.TestSupport.mqttOf;
import static com.valnelin.android.mymqtt.TestSupport.prefs;
import static com.valnelin.android.mymqtt.TestSupport.storeDevice1;
import static com.valnelin.android.mymqtt.TestSupport.stored;
import static com.valnelin.android.mymqtt.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The HTTP jobs, with a MockWebServer as the device on the JVM's proxy port: it gets the requests
 * for the setup address 192.168.4.1 through the proxy setting, and those for its own address.
 */
@RunWith(RobolectricTestRunner.class)
public class HttpJobsTest {

    private final MockWebServer device = new MockWebServer();
    /**
     * Written by the server's threads and read by the polling test thread, hence a concurrent
     * list.
     */
    private final List<String> requests = new CopyOnWriteArrayList<>();
    /**
     * Answer to /refreshtemp, whose fields 2 and 3 are shown as temperature and humidity. It is
     * volatile because one test changes it while the server thread reads it.
     */
    private volatile String refreshAnswer = "x|1|21|40";
    /**
     * Answer to /param. With it the app stores vseti1 as "1", while the plain "ok" leaves vseti1
     * empty.
     */
    private volatile String paramAnswer = "x|ok";
    /**
     * The server's host:port, which the app stores as the device address. It is set only after the
     * server has started.
     */
    private String ip;
    private MainActivity main;

    @Before
    public void startDevice() throws Exception {
        device.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                String line = request.getRequestLine();
                String body = request.getBody().readUtf8();
                requests.add(line.substring(0, line.lastIndexOf(' ')) + " " + body);
                // Closes the connection without any answer, the case of a device that never
                // replies.
                if (body.startsWith("wifiLogin=gone")) return new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST);
                if (body.startsWith("wifiLogin=bad")) return new MockResponse().setBody("error");
                // The add answer. The test expects field 1 to be stored as etip1, esp7 as idesp1,
                // and 21 and 40 as temp1 and vlag1.
                if (line.contains("/rele1 ")) return new MockResponse().setBody("rele1|" + ip + "|esp7|ok|temp|21|40");
                if (line.contains("/refreshtemp ")) return new MockResponse().setBody(refreshAnswer);
                if (line.contains("/param ")) return new MockResponse().setBody(paramAnswer);
                return new MockResponse().setResponseCode(404);
            }
        });
        // The system property http.proxyPort must be set. Listening on it makes the server the
        // proxy for the setup address as well as the device at its own address.
        device.start(Integer.getInteger("http.proxyPort"));
        ip = "127.0.0.1:" + device.getPort();
    }

    @After
    public void stopDevice() throws Exception {
        // Only tests that launched MainActivity have an MQTT client to close.
        if (main != null) closeMqtt(main);
        device.shutdown();
    }

    private void awaitRequest(String request) {
        // Matches the whole recorded line, target and body, exactly.
        await(request, () -> requests.contains(request));
    }

    /** Launches MainActivity with device 1 at the stand-in, after its first request for readings. */
    private void launchWithDevice1() {
        storeDevice1(ip);
        main = launchMain();
        // The launch itself posts temp=1. Waiting for it and then clearing the list keeps it from
        // satisfying a test's own await.
        awaitRequest("POST /refreshtemp temp=1");
        requests.clear();
    }

    private SettingActivity openSetting(String nDevice) {
        return Robolectric.buildActivity(SettingActivity.class,
                new Intent().putExtra("newDevice", nDevice)).setup().get();
    }

    @Test
    public void addingADeviceSetsItUpAndShowsIt() {
        main = launchMain();
        // The add button opens AddActivity for the first free slot, here "1".
        main.findViewById(R.id.btAddustr1).performClick();
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals("1", started.getStringExtra("newDevice"));
        AddActivity add = Robolectric.buildActivity(AddActivity.class, started).setup().get();
        ((RadioButton) add.findViewById(R.id.radioButton2)).setChecked(true);
        ((EditText) add.findViewById(R.id.etNameDevice1)).setText("");
        ((EditText) add.findViewById(R.id.etLoginWifizad1)).setText("home");
        ((EditText) add.findViewById(R.id.etParWifizad1)).setText("secret");
        add.findViewById(R.id.butAddUstr1).performClick();

        awaitRequest("POST http://192.168.4.1/rele1 wifiLogin=home&wifiPassword=secret&etKanal=1&etTempZad=30"
                + "&etVlagn=0&etGistereziszad=4&etVremotkr=8&etTokprivodazad=600&etPeriodizmerdatzad=1");
        await("AddActivity to finish", add::isFinishing);
        assertEquals(ip, stored("etip1"));
        assertEquals("esp7", stored("idesp1"));
        assertEquals("21", stored("temp1"));
        assertEquals("40", stored("vlag1"));
        // With the name field emptied, the stored name is the generated one.
        assertEquals("Датчик 1: 30°, 8 с 1", stored("etNameDevice1"));
        assertEquals("home", stored("etLoginWifizad1"));

        // Robolectric does not deliver results by itself, so AddActivity's result is handed to
        // MainActivity here.
        shadowOf(main).receiveResult(started, shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
        await("MQTT connection", () -> mqttOf(main).isConnected());
        assertTrue(main.findViewById(R.id.tvNameDevice1).isShown());
        assertEquals("Датчик 1: 30°, 8 с 1", text(main, R.id.tvNameDevice1));
        assertEquals("T=21C°", text(main, R.id.tvTemp1));
        // The lower threshold 26 is the upper 30 minus the hysteresis 4 sent in the setup request.
        assertEquals("26", text(main, R.id.tvNignPorog1));
    }

    private AddActivity addWithWifiLogin(String nDevice, String login) {
        AddActivity add = Robolectric.buildActivity(AddActivity.class,
                new Intent().putExtra("newDevice", nDevice)).setup().get();
        ((EditText) add.findViewById(R.id.etLoginWifizad1)).setText(login);
        add.findViewById(R.id.butAddUstr1).performClick();
        return add;
    }

    @Test
    public void addingReturnsNoDeviceWhenTheAnswerIsNotTheDevicesOrNoneComes() {
        AddActivity badAnswer = addWithWifiLogin("1", "bad");
        AddActivity noAnswer = addWithWifiLogin("2", "gone");
        // Both requests run at the same time, one answered with "error" and one with a dropped
        // connection, so the test waits for both activities to finish.
        await("both to finish", () -> badAnswer.isFinishing() && noAnswer.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(badAnswer).getResultCode());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(noAnswer).getResultCode());
        // Neither outcome stores an address for slot 1.
        assertEquals("", stored("etip1"));
        assertEquals(noAnswer.getString(R.string.no_answer), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withoutMqttSwitchAndRefreshUseHttp() throws Exception {
        launchWithDevice1();
        // With MQTT down, the app sends the switch and refresh over HTTP.
        mqttOf(main).disconnect().waitForCompletion();
        // Changed after launch, so only the refresh below can bring in 19 and 55.
        refreshAnswer = "x|1|19|55";

        main.findViewById(R.id.switch1).performClick();
        awaitRequest("POST /refreshtemp temp=on");
        main.findViewById(R.id.switch1).performClick();
        awaitRequest("POST /refreshtemp temp=off");
        main.findViewById(R.id.ibRefresh1).performClick();
        awaitRequest("POST /refreshtemp temp=1");
        await("the answer's readings", () -> text(main, R.id.tvTemp1).equals("T=19C°")
                && text(main, R.id.tvVlagn1).equals("H=55%"));
    }

    @Test
    public void settingsShowTheStoredValuesAndHideTheIpGroupWithoutAnIp() {
        storeDevice1(ip);
        prefs().edit().putString("etTimeZone1", "3").putString("etVersiyaProsh1", "7")
                .putString("etVrHour1", "14").putString("etVrMinute1", "05").commit();
        SettingActivity setting = openSetting("1");
        assertEquals("Теплица", text(setting, R.id.etNameDevice1));
        assertEquals("30", text(setting, R.id.etTempzad1));
        assertEquals("4", text(setting, R.id.etGistereziszad1));
        assertEquals(ip, text(setting, R.id.etip1));
        // Position 3 comes from the stored etTimeZone1 "3".
        assertEquals(3, ((Spinner) setting.findViewById(R.id.spTZ)).getSelectedItemPosition());
        assertEquals("7", text(setting, R.id.tvVersiyaProsh));
        assertEquals("14", text(setting, R.id.spVrHour));
        assertEquals("05", text(setting, R.id.spVrMinute));
        assertEquals(View.VISIBLE, setting.findViewById(R.id.group1).getVisibility());

        SettingActivity newDevice = openSetting("2");
        assertEquals(View.GONE, newDevice.findViewById(R.id.group1).getVisibility());
        // Slot 2 has nothing stored, so with no address the IP group is hidden and the time-zone
        // spinner starts at position 9.
        assertEquals(9, ((Spinner) newDevice.findViewById(R.id.spTZ)).getSelectedItemPosition());
    }

    @Test
    public void savingSettingsStoresAndPostsThemToTheDevice() {
        storeDevice1(ip);
        SettingActivity setting = openSetting("1");
        ((EditText) setting.findViewById(R.id.etTempzad1)).setText("27");
        ((Spinner) setting.findViewById(R.id.spTZ)).setSelection(3);
        setting.findViewById(R.id.butSohrIvernutsya1).performClick();

        // The edited 27 is sent as param2, the stored 4 as param4 and spinner position 3 as
        // param8. Params with nothing stored go out empty.
        awaitRequest("POST /param param1=&param2=27&param3=&param4=4&param5=&param6=&param7=&param8=3");
        assertEquals("27", stored("etTempzad1"));
        assertEquals("3", stored("etTimeZone1"));
        assertEquals(Activity.RESULT_OK, shadowOf(setting).getResultCode());
        // The result tells MainActivity which button closed the screen and which slot was edited.
        assertEquals("butSohr", shadowOf(setting).getResultIntent().getStringExtra("otvetOtSettingActivity1"));
        assertEquals("1", shadowOf(setting).getResultIntent().getStringExtra("otvetOtSettingActivity2"));
        // vseti1 is set only once the device's answer x|ok has been read.
        await("vseti from the answer", () -> stored("vseti1").equals("1"));
    }

    @Test
    public void savingSettingsTakesAnAnswerWithoutSeparatorAndAnAddressThatIsNoUrl() {
        paramAnswer = "ok";
        storeDevice1(ip);
        openSetting("1").findViewById(R.id.butSohrIvernutsya1).performClick();
        // Waits for the key to exist, since its value here is the empty string.
        await("vseti from the answer", () -> prefs().contains("vseti1"));
        assertEquals("", stored("vseti1"));

        SettingActivity typo = openSetting("1");
        ((EditText) typo.findViewById(R.id.etip1)).setText("192.168.1.5 ");
        typo.findViewById(R.id.butSohrIvernutsya1).performClick();
        await("the user to be told", () -> typo.getString(R.string.no_answer).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void devicePageAndSchedulePageOpenInTheBrowser() {
        storeDevice1(ip);
        SettingActivity setting = openSetting("1");
        setting.findViewById(R.id.btIp).performClick();
        Intent page = shadowOf(setting).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        // btIp opens the device's address and btSchedule1 its schedule page, both as ACTION_VIEW
        // intents.
        assertEquals("http://" + ip, page.getDataString());
        setting.findViewById(R.id.btSchedule1).performClick();
        assertEquals("http://" + ip + "/kat1schedule", shadowOf(setting).getNextStartedActivity().getDataString());
    }

    @Test
    public void deletingAsksFirstAndYesRemovesTheDevice() {
        launchWithDevice1();
        main.findViewById(R.id.ibSetting1).performClick();
        Intent started = shadowOf(main).getNextStartedActivity();
        SettingActivity setting = Robolectric.buildActivity(SettingActivity.class, started).setup().get();

        setting.findViewById(R.id.btDeleteustr).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // The negative button keeps the screen open and the device stored.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Idles the main looper so any work the click posted has run before the asserts.
        shadowOf(getMainLooper()).idle();
        assertFalse(setting.isFinishing());
        assertEquals("Теплица", stored("etNameDevice1"));

        setting.findViewById(R.id.btDeleteustr).performClick();
        dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertTrue(setting.isFinishing());
        assertEquals("", stored("etNameDevice1"));
        // MainActivity clears the slot's address and hides its group only after it receives
        // SettingActivity's result.
        shadowOf(main).receiveResult(started, shadowOf(setting).getResultCode(), shadowOf(setting).getResultIntent());
        assertEquals("", stored("etip1"));
        assertEquals(View.GONE, main.findViewById(R.id.group1).getVisibility());
    }
}
