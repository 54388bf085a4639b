package com.valnelin.android.mymqtt;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.Group;

import com.valnelin.android.mqtt.MqttAndroidClient;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;

/**
 * Holds one separately named set of views per slot rather than arrays, so a change to how one slot
 * is handled has to be repeated in all six blocks of onCreate, messageArrived, risuemVidget and
 * post.
 */
public class MainActivity extends AppCompatActivity {

    public final static String MQTT_HOST = "mqtt.example";
    public final static int MQTT_PORT = 8883;
    public final static String MQTT_URL = "ssl://" + MQTT_HOST + ":" + MQTT_PORT;
    /**
     * Generated once when the class is loaded, so every MainActivity instance in the same process
     * connects with the same client id.
     */
    public final static String MQTT_ID = MqttClient.generateClientId();


    /**
     * Created at the end of onCreate; click handlers, onResume and the result callbacks call
     * isConnected on it, which works because the lifecycle runs onCreate to completion before any
     * of those can run.
     */
    private MqttAndroidClient mqtt;
    private TextView tvT;
    /**
     * Views of slot 1; the lines below repeat the same set for slots 2 to 6, each looked up by
     * layout ids ending in the slot number.
     */
    private TextView tvNameDevice1,tvTemp1,tvVlagn1,tvLDR1,tvChisloshagov1,tvVerhnPorog1,tvNignPorog1;
    private ImageButton ibRefresh1;
    private ImageView ivVseti1, ivHumidity1, ivSunny1, ivZnakTermostat1;
    private TextView tvNameDevice2,tvTemp2,tvVlagn2,tvLDR2,tvChisloshagov2,tvVerhnPorog2,tvNignPorog2;
    private ImageButton ibRefresh2;
    private ImageView ivVseti2, ivHumidity2, ivSunny2, ivZnakTermostat2;
    private TextView tvNameDevice3,tvTemp3,tvVlagn3,tvLDR3,tvChisloshagov3,tvVerhnPorog3,tvNignPorog3;
    private ImageButton ibRefresh3;
    private ImageView ivVseti3, ivHumidity3, ivSunny3, ivZnakTermostat3;
    private TextView tvNameDevice4,tvTemp4,tvVlagn4,tvLDR4,tvChisloshagov4,tvVerhnPorog4,tvNignPorog4;
    private ImageButton ibRefresh4;
    private ImageView ivVseti4, ivHumidity4, ivSunny4, ivZnakTermostat4;
    private TextView tvNameDevice5,tvTemp5,tvVlagn5,tvLDR5,tvChisloshagov5,tvVerhnPorog5,tvNignPorog5;
    private ImageButton ibRefresh5;
    private ImageView ivVseti5, ivHumidity5, ivSunny5, ivZnakTermostat5;
    private TextView tvNameDevice6,tvTemp6,tvVlagn6,tvLDR6,tvChisloshagov6,tvVerhnPorog6,tvNignPorog6;
    private ImageButton ibRefresh6;
    private ImageView ivVseti6, ivHumidity6, ivSunny6, ivZnakTermostat6;
    /**
     * Layout groups, one per slot card, shown while the slot's etip key is non-empty and set GONE
     * when it is empty or the device is deleted.
     */
    private Group group1,group2,group3,group4,group5,group6;
    /**
     * A seek bar's maximum follows the slot's etGistereziszad value and its progress follows
     * chisloshagov; both are only ever set from stored data, and this class reads nothing back
     * from the bars.
     */
    private SeekBar seekBar1,seekBar2,seekBar3,seekBar4,seekBar5,seekBar6;

    /**
     * The DataESP preferences file, opened in onCreate; getDataESP, getIntESP and saveDataESP all
     * go through it, so it must be assigned before any listener or callback can read slot data.
     */
    SharedPreferences pref;
    private static final String TAG = "MainActivity";
    /**
     * Per-slot online flags: 0 at start, set to 1 when a message for that slot's device arrives,
     * and read by risuemVidget to show or hide the online icon. This class only ever assigns 1 to
     * them after the initial 0, so once shown the icon stays visible for the life of this activity
     * instance.
     */
    int vseti1 = 0;
    int vseti2 = 0;
    int vseti3 = 0;
    int vseti4 = 0;
    int vseti5 = 0;
    int vseti6 = 0;

    /**
     * One OkHttp client shared by every post call, so its connection pool and dispatcher threads
     * are reused across requests.
     */
    private final OkHttpClient client = new OkHttpClient();

    /**
     * Binds every view, wires the per-slot settings, schedule, relay and refresh controls, then
     * creates the MQTT client and installs its callback. No connection is opened here; onResume,
     * which follows, calls connectMQTT when the client is not connected.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before any findViewById below, or every lookup would return null.
        setContentView(R.layout.activity_main);
        tvT = findViewById(R.id.tvT);
        tvNameDevice1 = findViewById(R.id.tvNameDevice1);
        tvTemp1 = findViewById(R.id.tvTemp1);
        tvVlagn1 = findViewById(R.id.tvVlagn1);
        ivVseti1 = findViewById(R.id.ivVseti1);
        tvLDR1 = findViewById(R.id.tvLDR1);
        tvChisloshagov1 = findViewById(R.id.tvChisloshagov1);
        tvVerhnPorog1 = findViewById(R.id.tvVerhnPorog1);
        tvNignPorog1 = findViewById(R.id.tvNignPorog1);
        ibRefresh1 = findViewById(R.id.ibRefresh1);
        ivHumidity1 = findViewById(R.id.ivHumidity1);
        ivSunny1 = findViewById(R.id.ivSunny1);
        ivZnakTermostat1 = findViewById(R.id.ivZnakTermostat1);
        seekBar1 = findViewById(R.id.seekBar1);
        tvNameDevice2 = findViewById(R.id.tvNameDevice2);
        tvTemp2 = findViewById(R.id.tvTemp2);
        tvVlagn2 = findViewById(R.id.tvVlagn2);
        ivVseti2 = findViewById(R.id.ivVseti2);
        tvLDR2 = findViewById(R.id.tvLDR2);
        tvChisloshagov2 = findViewById(R.id.tvChisloshagov2);
        tvVerhnPorog2 = findViewById(R.id.tvVerhnPorog2);
        tvNignPorog2 = findViewById(R.id.tvNignPorog2);
        ibRefresh2 = findViewById(R.id.ibRefresh2);
        ivHumidity2 = findViewById(R.id.ivHumidity2);
        ivSunny2 = findViewById(R.id.ivSunny2);
        ivZnakTermostat2 = findViewById(R.id.ivZnakTermostat2);
        seekBar2 = findViewById(R.id.seekBar2);
        tvNameDevice3 = findViewById(R.id.tvNameDevice3);
        tvTemp3 = findViewById(R.id.tvTemp3);
        tvVlagn3 = findViewById(R.id.tvVlagn3);
        ivVseti3 = findViewById(R.id.ivVseti3);
        tvLDR3 = findViewById(R.id.tvLDR3);
        tvChisloshagov3 = findViewById(R.id.tvChisloshagov3);
        tvVerhnPorog3 = findViewById(R.id.tvVerhnPorog3);
        tvNignPorog3 = findViewById(R.id.tvNignPorog3);
        ibRefresh3 = findViewById(R.id.ibRefresh3);
        ivHumidity3 = findViewById(R.id.ivHumidity3);
        ivSunny3 = findViewById(R.id.ivSunny3);
        ivZnakTermostat3 = findViewById(R.id.ivZnakTermostat3);
        seekBar3 = findViewById(R.id.seekBar3);
        tvNameDevice4 = findViewById(R.id.tvNameDevice4);
        tvTemp4 = findViewById(R.id.tvTemp4);
        tvVlagn4 = findViewById(R.id.tvVlagn4);
        ivVseti4 = findViewById(R.id.ivVseti4);
        tvLDR4 = findViewById(R.id.tvLDR4);
        tvChisloshagov4 = findViewById(R.id.tvChisloshagov4);
        tvVerhnPorog4 = findViewById(R.id.tvVerhnPorog4);
        tvNignPorog4 = findViewById(R.id.tvNignPorog4);
        ibRefresh4 = findViewById(R.id.ibRefresh4);
        ivHumidity4 = findViewById(R.id.ivHumidity4);
        ivSunny4 = findViewById(R.id.ivSunny4);
        ivZnakTermostat4 = findViewById(R.id.ivZnakTermostat4);
        seekBar4 = findViewById(R.id.seekBar4);
        tvNameDevice5 = findViewById(R.id.tvNameDevice5);
        tvTemp5 = findViewById(R.id.tvTemp5);
        tvVlagn5 = findViewById(R.id.tvVlagn5);
        ivVseti5 = findViewById(R.id.ivVseti5);
        tvLDR5 = findViewById(R.id.tvLDR5);
        tvChisloshagov5 = findViewById(R.id.tvChisloshagov5);
        tvVerhnPorog5 = findViewById(R.id.tvVerhnPorog5);
        tvNignPorog5 = findViewById(R.id.tvNignPorog5);
        ibRefresh5 = findViewById(R.id.ibRefresh5);
        ivHumidity5 = findViewById(R.id.ivHumidity5);
        ivSunny5 = findViewById(R.id.ivSunny5);
        ivZnakTermostat5 = findViewById(R.id.ivZnakTermostat5);
        seekBar5 = findViewById(R.id.seekBar5);
        tvNameDevice6 = findViewById(R.id.tvNameDevice6);
        tvTemp6 = findViewById(R.id.tvTemp6);
        tvVlagn6 = findViewById(R.id.tvVlagn6);
        ivVseti6 = findViewById(R.id.ivVseti6);
        tvLDR6 = findViewById(R.id.tvLDR6);
        tvChisloshagov6 = findViewById(R.id.tvChisloshagov6);
        tvVerhnPorog6 = findViewById(R.id.tvVerhnPorog6);
        tvNignPorog6 = findViewById(R.id.tvNignPorog6);
        ibRefresh6 = findViewById(R.id.ibRefresh6);
        ivHumidity6 = findViewById(R.id.ivHumidity6);
        ivSunny6 = findViewById(R.id.ivSunny6);
        ivZnakTermostat6 = findViewById(R.id.ivZnakTermostat6);
        seekBar6 = findViewById(R.id.seekBar6);


        // Opened before any listener is registered, since every listener and callback reads slot
        // data through pref.
        pref = getSharedPreferences("DataESP", MODE_PRIVATE);
        group1 = findViewById(R.id.group1);
        group2 = findViewById(R.id.group2);
        group3 = findViewById(R.id.group3);
        group4 = findViewById(R.id.group4);
        group5 = findViewById(R.id.group5);
        group6 = findViewById(R.id.group6);
        // A single add button serves all six slots; the slot it fills is chosen at click time from
        // the stored etip keys.
        Button btAddustr1 = findViewById(R.id.btAddustr1);
        // Settings buttons pass their slot number; the second argument is accepted by
        // goactivitySetting but not used there.
        findViewById(R.id.ibSetting1)
                .setOnClickListener(v -> goactivitySetting("1","0"));
        findViewById(R.id.ibSetting2)
                .setOnClickListener(v -> goactivitySetting("2","0"));
        findViewById(R.id.ibSetting3)
                .setOnClickListener(v -> goactivitySetting("3","0"));
        findViewById(R.id.ibSetting4)
                .setOnClickListener(v -> goactivitySetting("4","0"));
        findViewById(R.id.ibSetting5)
                .setOnClickListener(v -> goactivitySetting("5","0"));
        findViewById(R.id.ibSetting6)
                .setOnClickListener(v -> goactivitySetting("6","0"));
        // Schedule buttons go through the same result launcher as the settings buttons, so both
        // screens' results are handled by one callback.
        findViewById(R.id.ibSchedule1)
                .setOnClickListener(v -> goactivitySchedule("1","0"));
        findViewById(R.id.ibSchedule2)
                .setOnClickListener(v -> goactivitySchedule("2","0"));
        findViewById(R.id.ibSchedule3)
                .setOnClickListener(v -> goactivitySchedule("3","0"));
        findViewById(R.id.ibSchedule4)
                .setOnClickListener(v -> goactivitySchedule("4","0"));
        findViewById(R.id.ibSchedule5)
                .setOnClickListener(v -> goactivitySchedule("5","0"));
        findViewById(R.id.ibSchedule6)
                .setOnClickListener(v -> goactivitySchedule("6","0"));

        // Picks the lowest free slot, the first of etip1 to etip6 that is empty. Example: with
        // etip1 and etip2 set and etip3 empty, AddActivity opens for slot 3. With all six set,
        // none of the branches match and the click does nothing.
        btAddustr1.setOnClickListener((View v) -> {
            if (getDataESP("etip1").equals("")) {
                goactivityAdd("1", "1");
            } else if (getDataESP("etip2").equals("")) {
                goactivityAdd("2", "1");
            } else if (getDataESP("etip3").equals("")) {
                goactivityAdd("3", "1");
            } else if (getDataESP("etip4").equals("")) {
                goactivityAdd("4","1");
            } else if (getDataESP("etip5").equals("")) {
                goactivityAdd("5","1");
            } else if (getDataESP("etip6").equals("")) {
                goactivityAdd("6","1");
            }
        });
        findViewById(R.id.ibInfo)
                .setOnClickListener(v -> goactivityInfo());

        // Relay switches: by the time the click handler runs the switch has already toggled, so
        // isChecked gives the state the user wants. With the broker connected the command goes out
        // as an MQTT publish; otherwise it goes as an HTTP post straight to the device address.
        Switch switch1 = findViewById(R.id.switch1);
        switch1.setOnClickListener((View v) -> {
            if (switch1.isChecked()) {
                if (mqtt.isConnected()) {
                    // Publishes "1" on /<idesp1>/Relay/1; the device's own relay reports arrive on
                    // /<idesp1>/esp/Relay/1, which messageArrived uses to set this switch.
                    publish("/Relay/1","1","1");
                } else {
                    post("refreshtemp", "temp", "on","1");
                }
            } else {
                if (mqtt.isConnected()) {
                    publish("/Relay/1","0","1");
                } else {
                    post("refreshtemp", "temp", "off","1");
                }
            }
        });

        // Switches 2 to 6 follow the same pattern; the last argument is the slot number, which
        // selects both the topic prefix and the HTTP address.
        Switch switch2 = findViewById(R.id.switch2);
        switch2.setOnClickListener((View v) -> {
            if (switch2.isChecked()) {
                if (mqtt.isConnected()) {
                    publish("/Relay/1","1","2");
                } else {
                    post("refreshtemp", "temp", "on", "2");
                }
            } else {
                if (mqtt.isConnected()) {
                    publish("/Relay/1","0","2");
                } else {
                    post("refreshtemp", "temp", "off", "2");
                }
            }
        });
        Switch switch3 = findViewById(R.id.switch3);
        switch3.setOnClickListener((View v) -> {
            if (switch3.isChecked()) {
                if (mqtt.isConnected()) {
                    publish("/Relay/1","1","3");
                } else {
                    post("refreshtemp", "temp", "on", "3");
                }
            } else {
                if (mqtt.isConnected()) {
                    publish("/Relay/1","0","3");
                } else {
                    post("refreshtemp", "temp", "off", "3");
                }
            }
        });
        Switch switch4 = findViewById(R.id.switch4);
        switch4.setOnClickListener((View v) -> {
            if (switch4.isChecked()) {
                if (mqtt.isConnected()) {
                    publish("/Relay/1","1","4");
                } else {
                    post("refreshtemp", "temp", "on", "4");
                }
            } else {
                if (mqtt.isConnected()) {
                    publish("/Relay/1","0","4");
                } else {
                    post("refreshtemp", "temp", "off", "4");
                }
            }
        });
        Switch switch5 = findViewById(R.id.switch5);
        switch5.setOnClickListener((View v) -> {
            if (switch5.isChecked()) {
                if (mqtt.isConnected()) {
                    publish("/Relay/1","1","5");
                } else {
                    post("refreshtemp", "temp", "on", "5");
                }
            } else {
                if (mqtt.isConnected()) {
                    publish("/Relay/1","0","5");
                } else {
                    post("refreshtemp", "temp", "off", "5");
                }
            }
        });
        Switch switch6 = findViewById(R.id.switch6);
        switch6.setOnClickListener((View v) -> {
            if (switch6.isChecked()) {
                if (mqtt.isConnected()) {
                    publish("/Relay/1","1","6");
                } else {
                    post("refreshtemp", "temp", "on", "6");
                }
            } else {
                if (mqtt.isConnected()) {
                    publish("/Relay/1","0","6");
                } else {
                    post("refreshtemp", "temp", "off", "6");
                }
            }
        });


        // Refresh buttons ask the device for fresh readings: payload "21" on the /Kanal topic when
        // connected, or form field temp=1 over HTTP otherwise. Replies come back through
        // messageArrived or through post's reply handling respectively.
        findViewById(R.id.ibRefresh1)
                .setOnClickListener((View v) -> {
                    if (mqtt.isConnected()) {
                        publish("/Kanal","21","1");
                    } else {
                        post("refreshtemp", "temp", "1","1");
                    }
                });
        findViewById(R.id.ibRefresh2)
                .setOnClickListener((View v) -> {
                    if (mqtt.isConnected()) {
                        publish("/Kanal","21","2");
                    } else {
                        post("refreshtemp", "temp", "1","2");
                    }
                });
        findViewById(R.id.ibRefresh3)
                .setOnClickListener((View v) -> {
                    if (mqtt.isConnected()) {
                        publish("/Kanal","21","3");
                    } else {
                        post("refreshtemp", "temp", "1","3");
                    }
                });
        findViewById(R.id.ibRefresh4)
                .setOnClickListener((View v) -> {
                    if (mqtt.isConnected()) {
                        publish("/Kanal","21","4");
                    } else {
                        post("refreshtemp", "temp", "1","4");
                    }
                });
        findViewById(R.id.ibRefresh5)
                .setOnClickListener((View v) -> {
                    if (mqtt.isConnected()) {
                        publish("/Kanal","21","5");
                    } else {
                        post("refreshtemp", "temp", "1","5");
                    }
                });
        findViewById(R.id.ibRefresh6)
                .setOnClickListener((View v) -> {
                    if (mqtt.isConnected()) {
                        publish("/Kanal","21","6");
                    } else {
                        post("refreshtemp", "temp", "1","6");
                    }
                });


        // Configure MQTT
        mqtt = new MqttAndroidClient(this, MQTT_URL, MQTT_ID);

        // One callback for the whole client: connection events are only logged, and every received
        // message goes through messageArrived.
        mqtt.setCallback(new MqttCallbackExtended() {
            // Runs after the first connect and after each automatic reconnect, with reconnect true
            // for the latter; it only logs and starts no subscriptions.
            @Override
            public void connectComplete(boolean reconnect, String serverURI) {
                Log.w(TAG, "MQTT reconnect..." + reconnect);
            }

            // Only logs; cause is checked for null before its message is read.
            @Override
            public void connectionLost(Throwable cause) {
                if (cause != null)
                    Log.e(TAG, "MQTT lost..." + cause.getMessage());
            }



            // Routes one incoming message by comparing its topic with each slot's expected topics,
            // each built as "/" + idespN + "/esp/...". The checks are independent ifs, not
            // else-ifs, so a topic matching more than one slot is stored for each of them. Values
            // are saved to slot-suffixed keys, and the cards are redrawn once at the end if any
            // branch asked for it.
            @Override
            public void messageArrived(String topic, MqttMessage message) {
                // Set by each branch whose data appears on a card, so one risuemVidget call at the
                // end covers all matches instead of a redraw per branch.
                boolean flagman = false;
                String mess = message.toString();
                // The payload is taken as text through MqttMessage.toString and logged together
                // with its topic before any matching.
                String log = String.format("MQTT RX [%s]: %s", topic, mess);
                Log.w(TAG, log);
                // The DS1820 and DHT temperature topics both save into temp1, so whichever arrived
                // last is what the card shows.
                if(topic.equals("/" + getDataESP("idesp1") + "/esp/DS1820/Temperature")) {
                    saveDataESP("temp1", mess);
                    vseti1=1;
                    flagman=true;
                }
                if(topic.equals("/" + getDataESP("idesp1") + "/esp/DHT/Temperature")) {
                    saveDataESP("temp1", mess);
                    vseti1=1;
                    flagman=true;
                }
                // Humidity is saved as received; risuemVidget decides later whether it is short
                // enough to show.
                if(topic.equals("/" + getDataESP("idesp1") + "/esp/DHT/Humidity")) {
                    saveDataESP("vlag1", mess);
                    vseti1=1;
                    flagman = true;
                }
                // Relay state: "off" or "0" clears switch1 and "1" sets it; any other payload
                // leaves the switch as it is but still marks the device online. setChecked does
                // not fire the switch's click listener, so reflecting the device state here
                // publishes nothing back.
                if(topic.equals("/" + getDataESP("idesp1") + "/esp/Relay/1")){
                    if (mess.equals("off") || mess.equals("0")) {
                        switch1.setChecked(false);
                    }
                    if (mess.equals("1")) {
                        switch1.setChecked(true);
                    }
                    vseti1=1;
                    flagman=true;
                }
                // The raw LDR reading is saved for risuemVidget, which labels it according to the
                // slot's stored Kanal value.
                if(topic.equals("/" + getDataESP("idesp1") + "/esp/LDR")) {
                    saveDataESP("ldr1", mess);
                    vseti1=1;
                    flagman=true;
                }
                // Step count: saved, replaced by "0" if the payload was empty, then pushed
                // straight into seekBar1 and its label. This branch sets neither vseti1 nor
                // flagman, so on its own it triggers no full redraw.
                if(topic.equals("/" + getDataESP("idesp1") + "/esp/chisloshagov1")) {
                    saveDataESP("chisloshagov1", mess);
                    if (getDataESP("chisloshagov1").equals("")){
                        saveDataESP("chisloshagov1","0");
                    }
                    // A stored hysteresis of "0" gives a maximum of 1; otherwise the parsed value
                    // is used, and a missing or non-numeric one reads as 0. Example: Gisterezis
                    // "4" and step count "2" give a maximum of 4, progress 2 and the label 2.
                    if (getDataESP("etGistereziszad1").equals("0")){
                        seekBar1.setMax(1);
                    } else {
                        Integer sbMax = getIntESP("etGistereziszad1");
                        seekBar1.setMax(sbMax);
                    }
                    Integer sbProg = getIntESP("chisloshagov1");
                    seekBar1.setProgress(sbProg);
                    tvChisloshagov1.setText(sbProg.toString());
                }
                // Kanal is saved as etKanal1; risuemVidget shows the sun icon only when it is "3",
                // and MyPublic sends it back on /Kanal.
                if(topic.equals("/" + getDataESP("idesp1") + "/esp/Kanal")) {
                    saveDataESP("etKanal1", mess);
                    vseti1=1;
                    flagman=true;
                }

                // Settings echoed by the device (setpoint, humidity target, hysteresis, opening
                // time, current limit, measuring period) are saved under the same et... keys
                // MyPublic publishes from, so a later MyPublic sends back what the device last
                // reported unless the values were changed in between.
                if(topic.equals("/" + getDataESP("idesp1") + "/esp/TempZAD")) {
                    saveDataESP("etTempzad1", mess);
                    vseti1=1;
                    flagman=true;
                }
                if(topic.equals("/" + getDataESP("idesp1") + "/esp/VlagZad")) {
                    saveDataESP("etVlagn1", mess);
                    vseti1=1;
                    flagman=true;
                }
                // The hysteresis saved here sets seekBar1's maximum and the lower threshold shown
                // by risuemVidget.
                if(topic.equals("/" + getDataESP("idesp1") + "/esp/Gisterezis")) {
                    saveDataESP("etGistereziszad1", mess);
                    vseti1=1;
                    flagman=true;
                }
                if(topic.equals("/" + getDataESP("idesp1") + "/esp/VremOtkr")) {
                    saveDataESP("etVremotkr1", mess);
                    vseti1=1;
                    flagman=true;
                }
                if(topic.equals("/" + getDataESP("idesp1") + "/esp/TokOtsechki")) {
                    saveDataESP("etTokprivodazad1", mess);
                    vseti1=1;
                    flagman=true;
                }
                if(topic.equals("/" + getDataESP("idesp1") + "/esp/PeriodIzmer")) {
                    saveDataESP("etPeriodizmerdatzad1", mess);
                    vseti1=1;
                    flagman=true;
                }
                // Firmware version, time zone, hour and minute are saved without setting vseti1 or
                // flagman, so they cause no redraw. MyPublic reads etVersiyaProsh1 to build a
                // firmware update request and resends etTimeZone1.
                if(topic.equals("/" + getDataESP("idesp1") + "/esp/VersiyaProsh")) {
                    saveDataESP("etVersiyaProsh1", mess);
                }
                if(topic.equals("/" + getDataESP("idesp1") + "/esp/TimeZone")) {
                    saveDataESP("etTimeZone1", mess);
                }

                if(topic.equals("/" + getDataESP("idesp1") + "/esp/VrHour")) {
                    saveDataESP("etVrHour1", mess);
                }
                if(topic.equals("/" + getDataESP("idesp1") + "/esp/VrMinute")) {
                    saveDataESP("etVrMinute1", mess);
                }

                // Slots 2 to 6 repeat the slot 1 block with their own idesp prefix, keys, switch,
                // seek bar and views.
                if(topic.equals("/" + getDataESP("idesp2") + "/esp/DS1820/Temperature")) {
                    saveDataESP("temp2", mess);
                    vseti2 = 1;
                    flagman=true;
                }
                if(topic.equals("/" + getDataESP("idesp2") + "/esp/DHT/Temperature")) {
                    saveDataESP("temp2", mess);
                    vseti2 = 1;
                    flagman=true;
                }
                if(topic.equals("/" + getDataESP("idesp2") + "/esp/DHT/Humidity")) {
                    saveDataESP("vlag2", mess);
                    vseti2 = 1;
                    flagman=true;
                }
                if(topic.equals("/" + getDataESP("idesp2") + "/esp/Relay/1")){
                    if (mess.equals("off") || mess.equals("0")) {
                        switch2.setChecked(false);
                    }
                    if (mess.equals("1")) {
                        switch2.setChecked(true);
                    }
                    // Shows the online icon straight away; the redraw at the end also shows it
                    // from vseti2.
                    ivVseti2.setVisibility(View.VISIBLE);
                    vseti2 = 1;
                    flagman=true;
                }
                if(topic.equals("/" + getDataESP("idesp2") + "/esp/LDR")) {
                    saveDataESP("ldr2", mess);
                    vseti2 = 1;
                    flagman=true;
                }
                // The step-count topic ends in chisloshagov1 for every slot; slots are told apart
                // only by their idesp prefix, and this value is saved as chisloshagov2.
                if(topic.equals("/" + getDataESP("idesp2") + "/esp/chisloshagov1")) {
                    saveDataESP("chisloshagov2", mess);
                    if (getDataESP("chisloshagov2").equals("")){
                        saveDataESP("chisloshagov2","0");
                    }
                    if (getDataESP("etGistereziszad2").equals("0")){
                        seekBar2.setMax(1);
                    } else {
                        Integer sbMax = getIntESP("etGistereziszad2");
                        seekBar2.setMax(sbMax);
                    }
                    Integer sbProg = getIntESP("chisloshagov2");
                    seekBar2.setProgress(sbProg);
                    tvChisloshagov2.setText(sbProg.toString());
                }
                if(topic.equals("/" + getDataESP("idesp2") + "/esp/Kanal")) {
                    saveDataESP("etKanal2", mess);
                    vseti2 = 1;
                    flagman=true;
                }

                if(topic.equals("/" + getDataESP("idesp2") + "/esp/TempZAD")) {
                    saveDataESP("etTempzad2", mess);
                    vseti2 = 1;
                    flagman=true;
                }
                if(topic.equals("/" + getDataESP("idesp2") + "/esp/VlagZad")) {
                    saveDataESP("etVlagn2", mess);
                    vseti2 = 1;
                    flagman=true;
                }
                if(topic.equals("/" + getDataESP("idesp2") + "/esp/Gisterezis")) {
                    saveDataESP("etGistereziszad2", mess);
                    vseti2 = 1;
                    flagman=true;
                }
                if(topic.equals("/" + getDataESP("idesp2") + "/esp/VremOtkr")) {
                    saveDataESP("etVremotkr2", mess);
                    vseti2 = 1;
                    flagman=true;
                }
                if(topic.equals("/" + getDataESP("idesp2") + "/esp/TokOtsechki")) {
                    saveDataESP("etTokprivodazad2", mess);
                    vseti2 = 1;
                    flagman=true;
                }
                if(topic.equals("/" + getDataESP("idesp2") + "/esp/PeriodIzmer")) {
                    saveDataESP("etPeriodizmerdatzad2", mess);
                    vseti2 = 1;
                    flagman=true;
                }
                if(topic.equals("/" + getDataESP("idesp2") + "/esp/VersiyaProsh")) {
                    saveDataESP("etVersiyaProsh2", mess);
                }
                if(topic.equals("/" + getDataESP("idesp2") + "/esp/TimeZone")) {
                    saveDataESP("etTimeZone2", mess);
                }

                if(topic.equals("/" + getDataESP("idesp2") + "/esp/VrHour")) {
                    saveDataESP("etVrHour2", mess);
                }
                if(topic.equals("/" + getDataESP("idesp2") + "/esp/VrMinute")) {
                    saveDataESP("etVrMinute2", mess);
                }
                if(topic.equals("/" + getDataESP("idesp3") + "/esp/DS1820/Temperature")) {
                    saveDataESP("temp3", mess);
                    vseti3 = 1;
                    flagman=true;
                }
                if(topic.equals("/" + getDataESP("idesp3") + "/esp/DHT/Temperature")) {
                    saveDataESP("temp3", mess);
                    vseti3 = 1;
                    flagman=true;
                }
                if(topic.equals("/" + getDataESP("idesp3") + "/esp/DHT/Humidity")) {
                    saveDataESP("vlag3", mess);
                    vseti3 = 1;
                    flagman=true;
                }
                if(topic.equals("/" + getDataESP("idesp3") + "/esp/Relay/1")){
                    if (mess.equals("off") || mess.equals("0")) {
                        switch3.setChecked(false);
                    }
                    if (mess.equals("1")) {
                        switch3.setChecked(true);
                    }
                    ivVseti3.setVisibility(View.VISIBLE);
                    vseti3 = 1;
                    flagman=true;
                }
                if(topic.equals("/" + getDataESP("idesp3") + "/esp/LDR")) {
                    saveDataESP("ldr3", mess);
                    vseti3 = 1;
                    flagman=true;
                }
                if(topic.equals("/" + getDataESP("idesp3") + "/esp/chisloshagov1")) {
                    saveDataESP("chisloshagov3", mess);
                    if (getDataESP("chisloshagov3").equals("")){
                        saveDataESP("chisloshagov3","0");
                    }
                    if (getDataESP("etGistereziszad3").equals("0")){
                        seekBar3.setMax(1);
                    } else {
                        Integer sbMax = getIntESP("etGistereziszad3");
                        seekBar3.setMax(sbMax);
                    }
                    Integer sbProg = getIntESP("chisloshagov3");
                    seekBar3.setProgress(sbProg);
                    tvChisloshagov3.setText(sbProg.toString());
                }
                if(topic.equals("/" + getDataESP("idesp3") + "/esp/Kanal")) {
                    saveDataESP("etKanal3", mess);
                    vseti3 = 1;
                    flagman=true;
                }

                if(topic.equals("/" + getDataESP("idesp3") + "/esp/TempZAD")) {
                    saveDataESP("etTempzad3", mess);
                    vseti3 = 1;
                    flagman=true;
                }
                if(topic.equals("/" + getDataESP("idesp3") + "/esp/VlagZad")) {
                    saveDataESP("etVlagn3", mess);
                    vseti3 = 1;
                    flagman=true;
                }
                if(topic.equals("/" + getDataESP("idesp3") + "/esp/Gisterezis")) {
                    saveDataESP("etGistereziszad3", mess);
                    vseti3 = 1;
                    flagman=true;
                }
                if(topic.equals("/" + getDataESP("idesp3") + "/esp/VremOtkr")) {
                    saveDataESP("etVremotkr3", mess);
                    vseti3 = 1;
                    flagman=true;
                }
                if(topic.equals("/" + getDataESP("idesp3") + "/esp/TokOtsechki")) {
                    saveDataESP("etTokprivodazad3", mess);
                    vseti3 = 1;
                    flagman=true;
                }
                if(topic.equals("/" + getDataESP("idesp3") + "/esp/PeriodIzmer")) {
                    saveDataESP("etPeriodizmerdatzad3", mess);
                    vseti3 = 1;
                    flagman=true;
                }
                if(topic.equals("/" + getDataESP("idesp3") + "/esp/VersiyaProsh")) {
                    saveDataESP("etVersiyaProsh3", mess);
                }
                if(topic.equals("/" + getDataESP("idesp3") + "/esp/TimeZone")) {
                    saveDataESP("etTimeZone3", mess);
                }

                if(topic.equals("/" + getDataESP("idesp3") + "/esp/VrHour")) {
                    saveDataESP("etVrHour3", mess);
                }
                if(topic.equals("/" + getDataESP("idesp3") + "/esp/VrMinute")) {
                    saveDataESP("etVrMinute3", mess);
                }
                if(topic.equals("/" + getDataESP("idesp4") + "/esp/DS1820/Temperature")) {
                    saveDataESP("temp4", mess);
                    vseti4 = 1;
                    flagman=true;
                }
                if(topic.equals("/" + getDataESP("idesp4") + "/esp/DHT/Temperature")) {
                    saveDataESP("temp4", mess);
                    vseti4 = 1;
                    flagman=true;
                }
                if(topic.equals("/" + getDataESP("idesp4") + "/esp/DHT/Humidity")) {
                    saveDataESP("vlag4", mess);
                    vseti4 = 1;
                    flagman=true;
                }
                if(topic.equals("/" + getDataESP("idesp4") + "/esp/Relay/1")){
                    if (mess.equals("off") || mess.equals("0")) {
                        switch4.setChecked(false);
                    }
                    if (mess.equals("1")) {
                        switch4.setChecked(true);
                    }
                    ivVseti4.setVisibility(View.VISIBLE);
                    vseti4 = 1;
                    flagman=true;
                }
                if(topic.equals("/" + getDataESP("idesp4") + "/esp/LDR")) {
                    saveDataESP("ldr4", mess);
                    vseti4 = 1;
                    flagman=true;
                }
                if(topic.equals("/" + getDataESP("idesp4") + "/esp/chisloshagov1")) {
                    saveDataESP("chisloshagov4", mess);
                    if (getDataESP("chisloshagov4").equals("")){
                        saveDataESP("chisloshagov4","0");
                    }
                    if (getDataESP("etGistereziszad4").equals("0")){
                        seekBar4.setMax(1);
                    } else {
                        Integer sbMax = getIntESP("etGistereziszad4");
                        seekBar4.setMax(sbMax);
                    }
                    Integer sbProg = getIntESP("chisloshagov4");
                    seekBar4.setProgress(sbProg);
                    tvChisloshagov4.setText(sbProg.toString());
                }
                if(topic.equals("/" + getDataESP("idesp4") + "/esp/Kanal")) {
                    saveDataESP("etKanal4", mess);
                    vseti4 = 1;
                    flagman=true;
                }

                if(topic.equals("/" + getDataESP("idesp4") + "/esp/TempZAD")) {
                    saveDataESP("etTempzad4", mess);
                    vseti4 = 1;
                    flagman=true;
                }
                if(topic.equals("/" + getDataESP("idesp4") + "/esp/VlagZad")) {
                    saveDataESP("etVlagn4", mess);
                    vseti4 = 1;
                    flagman=true;
                }
                if(topic.equals("/" + getDataESP("idesp4") + "/esp/Gisterezis")) {
                    saveDataESP("etGistereziszad4", mess);
                    vseti4 = 1;
                    flagman=true;
                }
                if(topic.equals("/" + getDataESP("idesp4") + "/esp/VremOtkr")) {
                    saveDataESP("etVremotkr4", mess);
                    vseti4 = 1;
                    flagman=true;
                }
                if(topic.equals("/" + getDataESP("idesp4") + "/esp/TokOtsechki")) {
                    saveDataESP("etTokprivodazad4", mess);
                    vseti4 = 1;
                    flagman=true;
                }
                if(topic.equals("/" + getDataESP("idesp4") + "/esp/PeriodIzmer")) {
                    saveDataESP("etPeriodizmerdatzad4", mess);
                    vseti4 = 1;
                    flagman=true;
                }
                if(topic.equals("/" + getDataESP("idesp4") + "/esp/VersiyaProsh")) {
                    saveDataESP("etVersiyaProsh4", mess);
                }
                if(topic.equals("/" + getDataESP("idesp4") + "/esp/TimeZone")) {
                    saveDataESP("etTimeZone4", mess);
                }

                if(topic.equals("/" + getDataESP("idesp4") + "/esp/VrHour")) {
                    saveDataESP("etVrHour4", mess);
                }
                if(topic.equals("/" + getDataESP("idesp4") + "/esp/VrMinute")) {
                    saveDataESP("etVrMinute4", mess);
                }
                if(topic.equals("/" + getDataESP("idesp5") + "/esp/DS1820/Temperature")) {
                    saveDataESP("temp5", mess);
                    vseti5 = 1;
                    flagman=true;
                }
                if(topic.equals("/" + getDataESP("idesp5") + "/esp/DHT/Temperature")) {
                    saveDataESP("temp5", mess);
                    vseti5 = 1;
                    flagman=true;
                }
                if(topic.equals("/" + getDataESP("idesp5") + "/esp/DHT/Humidity")) {
                    saveDataESP("vlag5", mess);
                    vseti5 = 1;
                    flagman=true;
                }
                if(topic.equals("/" + getDataESP("idesp5") + "/esp/Relay/1")){
                    if (mess.equals("off") || mess.equals("0")) {
                        switch5.setChecked(false);
                    }
                    if (mess.equals("1")) {
                        switch5.setChecked(true);
                    }
                    ivVseti5.setVisibility(View.VISIBLE);
                    vseti5 = 1;
                    flagman=true;
                }
                if(topic.equals("/" + getDataESP("idesp5") + "/esp/LDR")) {
                    saveDataESP("ldr5", mess);
                    vseti5 = 1;
                    flagman=true;
                }
                if(topic.equals("/" + getDataESP("idesp5") + "/esp/chisloshagov1")) {
                    saveDataESP("chisloshagov5", mess);
                    if (getDataESP("chisloshagov5").equals("")){
                        saveDataESP("chisloshagov5","0");
                    }
                    if (getDataESP("etGistereziszad5").equals("0")){
                        seekBar5.setMax(1);
                    } else {
                        Integer sbMax = getIntESP("etGistereziszad5");
                        seekBar5.setMax(sbMax);
                    }
                    Integer sbProg = getIntESP("chisloshagov5");
                    seekBar5.setProgress(sbProg);
                    tvChisloshagov5.setText(sbProg.toString());
                }
                if(topic.equals("/" + getDataESP("idesp5") + "/esp/Kanal")) {
                    saveDataESP("etKanal5", mess);
                    vseti5 = 1;
                    flagman=true;
                }

                if(topic.equals("/" + getDataESP("idesp5") + "/esp/TempZAD")) {
                    saveDataESP("etTempzad5", mess);
                    vseti5 = 1;
                    flagman=true;
                }
                if(topic.equals("/" + getDataESP("idesp5") + "/esp/VlagZad")) {
                    saveDataESP("etVlagn5", mess);
                    vseti5 = 1;
                    flagman=true;
                }
                if(topic.equals("/" + getDataESP("idesp5") + "/esp/Gisterezis")) {
                    saveDataESP("etGistereziszad5", mess);
                    vseti5 = 1;
                    flagman=true;
                }
                if(topic.equals("/" + getDataESP("idesp5") + "/esp/VremOtkr")) {
                    saveDataESP("etVremotkr5", mess);
                    vseti5 = 1;
                    flagman=true;
                }
                if(topic.equals("/" + getDataESP("idesp5") + "/esp/TokOtsechki")) {
                    saveDataESP("etTokprivodazad5", mess);
                    vseti5 = 1;
                    flagman=true;
                }
                if(topic.equals("/" + getDataESP("idesp5") + "/esp/PeriodIzmer")) {
                    saveDataESP("etPeriodizmerdatzad5", mess);
                    vseti5 = 1;
                    flagman=true;
                }
                if(topic.equals("/" + getDataESP("idesp5") + "/esp/VersiyaProsh")) {
                    saveDataESP("etVersiyaProsh5", mess);
                }
                if(topic.equals("/" + getDataESP("idesp5") + "/esp/TimeZone")) {
                    saveDataESP("etTimeZone5", mess);
                }

                if(topic.equals("/" + getDataESP("idesp5") + "/esp/VrHour")) {
                    saveDataESP("etVrHour5", mess);
                }
                if(topic.equals("/" + getDataESP("idesp5") + "/esp/VrMinute")) {
                    saveDataESP("etVrMinute5", mess);
                }
                if(topic.equals("/" + getDataESP("idesp6") + "/esp/DS1820/Temperature")) {
                    saveDataESP("temp6", mess);
                    vseti6 = 1;
                    flagman=true;
                }
                if(topic.equals("/" + getDataESP("idesp6") + "/esp/DHT/Temperature")) {
                    saveDataESP("temp6", mess);
                    vseti6 = 1;
                    flagman=true;
                }
                if(topic.equals("/" + getDataESP("idesp6") + "/esp/DHT/Humidity")) {
                    saveDataESP("vlag6", mess);
                    vseti6 = 1;
                    flagman=true;
                }
                if(topic.equals("/" + getDataESP("idesp6") + "/esp/Relay/1")){
                    if (mess.equals("off") || mess.equals("0")) {
                        switch6.setChecked(false);
                    }
                    if (mess.equals("1")) {
                        switch6.setChecked(true);
                    }
                    ivVseti6.setVisibility(View.VISIBLE);
                    vseti6 = 1;
                    flagman=true;
                }
                if(topic.equals("/" + getDataESP("idesp6") + "/esp/LDR")) {
                    saveDataESP("ldr6", mess);
                    vseti6 = 1;
                    flagman=true;
                }
                if(topic.equals("/" + getDataESP("idesp6") + "/esp/chisloshagov1")) {
                    saveDataESP("chisloshagov6", mess);
                    if (getDataESP("chisloshagov6").equals("")){
                        saveDataESP("chisloshagov6","0");
                    }
                    if (getDataESP("etGistereziszad6").equals("0")){
                        seekBar6.setMax(1);
                    } else {
                        Integer sbMax = getIntESP("etGistereziszad6");
                        seekBar6.setMax(sbMax);
                    }
                    Integer sbProg = getIntESP("chisloshagov6");
                    seekBar6.setProgress(sbProg);
                    tvChisloshagov6.setText(sbProg.toString());
                }
                if(topic.equals("/" + getDataESP("idesp6") + "/esp/Kanal")) {
                    saveDataESP("etKanal6", mess);
                    vseti6 = 1;
                    flagman=true;
                }

                if(topic.equals("/" + getDataESP("idesp6") + "/esp/TempZAD")) {
                    saveDataESP("etTempzad6", mess);
                    vseti6 = 1;
                    flagman=true;
                }
                if(topic.equals("/" + getDataESP("idesp6") + "/esp/VlagZad")) {
                    saveDataESP("etVlagn6", mess);
                    vseti6 = 1;
                    flagman=true;
                }
                if(topic.equals("/" + getDataESP("idesp6") + "/esp/Gisterezis")) {
                    saveDataESP("etGistereziszad6", mess);
                    vseti6 = 1;
                    flagman=true;
                }
                if(topic.equals("/" + getDataESP("idesp6") + "/esp/VremOtkr")) {
                    saveDataESP("etVremotkr6", mess);
                    vseti6 = 1;
                    flagman=true;
                }
                if(topic.equals("/" + getDataESP("idesp6") + "/esp/TokOtsechki")) {
                    saveDataESP("etTokprivodazad6", mess);
                    vseti6 = 1;
                    flagman=true;
                }
                if(topic.equals("/" + getDataESP("idesp6") + "/esp/PeriodIzmer")) {
                    saveDataESP("etPeriodizmerdatzad6", mess);
                    vseti6 = 1;
                    flagman=true;
                }
                if(topic.equals("/" + getDataESP("idesp6") + "/esp/VersiyaProsh")) {
                    saveDataESP("etVersiyaProsh6", mess);
                }
                if(topic.equals("/" + getDataESP("idesp6") + "/esp/TimeZone")) {
                    saveDataESP("etTimeZone6", mess);
                }

                if(topic.equals("/" + getDataESP("idesp6") + "/esp/VrHour")) {
                    saveDataESP("etVrHour6", mess);
                }
                if(topic.equals("/" + getDataESP("idesp6") + "/esp/VrMinute")) {
                    saveDataESP("etVrMinute6", mess);
                }
                // One redraw for every card-visible update in this message; the firmware, time and
                // step-count branches do not request it.
                if (flagman) risuemVidget();
            }


            // Logs only; called once a published message has been delivered.
            @Override
            public void deliveryComplete(IMqttDeliveryToken token) {
                Log.w(TAG, "Publish success...");
            }
        });
    }
    /**
     * Shared result handler for SettingActivity and ScheduleActivity. It is registered in a field
     * initializer, during construction, which meets the AndroidX rule that launchers are
     * registered before the activity starts. Only RESULT_OK results are handled, and both string
     * extras are expected to be present.
     */
    ActivityResultLauncher<Intent> activityResultLauncher=registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
        @Override
        public void onActivityResult(ActivityResult result) {
            if (result != null) {
                if (result.getResultCode() == RESULT_OK) {
                    Intent intent = result.getData();
                    String otvet1 = intent.getStringExtra("otvetOtSettingActivity1");
                    String otvet2 = intent.getStringExtra("otvetOtSettingActivity2");

                    // butSohr means settings were saved for the slot named in otvet2, so MyPublic
                    // sends that slot's stored values to its device over MQTT. A slot value
                    // outside "1" to "6" matches no case and is ignored.
                    if (otvet1.equals("butSohr")) {
                        switch (otvet2) {
                            case "1":
                                MyPublic("1");
                                break;
                            case "2":
                                MyPublic("2");
                                break;
                            case "3":
                                MyPublic("3");
                                break;
                            case "4":
                                MyPublic("4");
                                break;
                            case "5":
                                MyPublic("5");
                                break;
                            case "6":
                                MyPublic("6");
                                break;
                        }
                    }
                    // Deletion: the device's topics are unsubscribed while its idesp is still
                    // stored, then etip is cleared so every other method treats the slot as free,
                    // and the card is hidden. The next click on the add button can pick this slot
                    // again.
                    if (otvet1.equals("btDeleteustr")) {
                        switch (otvet2) {
                            case "1":
                                MyUnsubscribe(
                                        getDataESP("idesp1"));
                                saveDataESP("etip1", "");
                                group1.setVisibility(View.GONE);
                                break;
                            case "2":
                                MyUnsubscribe(getDataESP("idesp2"));
                                saveDataESP("etip2", "");
                                group2.setVisibility(View.GONE);
                                break;
                            case "3":
                                MyUnsubscribe(getDataESP("idesp3"));
                                saveDataESP("etip3", "");
                                group3.setVisibility(View.GONE);
                                break;
                            case "4":
                                MyUnsubscribe(getDataESP("idesp4"));
                                saveDataESP("etip4", "");
                                group4.setVisibility(View.GONE);
                                break;
                            case "5":
                                MyUnsubscribe(getDataESP("idesp5"));
                                saveDataESP("etip5", "");
                                group5.setVisibility(View.GONE);
                                break;
                            case "6":
                                MyUnsubscribe(getDataESP("idesp6"));
                                saveDataESP("etip6", "");
                                group6.setVisibility(View.GONE);
                                break;
                        }
                        // Redraw after deletion; risuemVidget also sets GONE any group whose etip
                        // is empty.
                        risuemVidget();
                    }
                }
            }
        }
    });
    /**
     * InfoActivity's result carries nothing this screen uses, so its callback is empty.
     */
    ActivityResultLauncher<Intent> startInfoActivity=registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
        @Override
        public void onActivityResult(ActivityResult result) {
        }
    });

    /**
     * Result of AddActivity. On butAddUstr1 the connection is restarted if it is down, readings
     * are requested, the cards are redrawn and the new slot's stored settings are published.
     */
    ActivityResultLauncher<Intent> startAddActivity=registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
        @Override
        public void onActivityResult(ActivityResult result) {
            if (result != null) {
                if (result.getResultCode() == RESULT_OK) {
                    Intent intent = result.getData();
                    String otvet1 = intent.getStringExtra("otvetOtAddActivity1");
                    String otvet2 = intent.getStringExtra("otvetOtAddActivity2");

                    if (otvet1.equals("butAddUstr1")) {
                        // goactivityAdd disconnected before opening the add screen, so this
                        // restarts the connection; once it succeeds, connectMQTT subscribes every
                        // slot whose etip is set, the newly added one included.
                        if (!mqtt.isConnected()) {
                            connectMQTT();
                        }
                        // zapros_datchikov and MyPublic run right away: their MQTT publishes
                        // return early while the client is not yet connected, whereas the HTTP
                        // posts in zapros_datchikov go out regardless. When the connection
                        // succeeds, connectMQTT's listener calls zapros_datchikov again.
                        zapros_datchikov();
                        risuemVidget();
                        switch (otvet2) {
                            case "1":
                                MyPublic("1");
                                break;
                            case "2":
                                MyPublic("2");
                                break;
                            case "3":
                                MyPublic("3");
                                break;
                            case "4":
                                MyPublic("4");
                                break;
                            case "5":
                                MyPublic("5");
                                break;
                            case "6":
                                MyPublic("6");
                                break;
                        }
                    }
                }
            }
        }
    });

    /**
     * Whenever the screen returns to the foreground with the client disconnected, the connection
     * is restarted and the cards are redrawn from stored data; when already connected, nothing is
     * redrawn here.
     */
    @Override
    public void onResume(){
        super.onResume();
        if (!mqtt.isConnected()) {
            connectMQTT();
            risuemVidget();
        }
    }
    /**
     * Asks every configured slot for fresh readings over both routes at once: an MQTT publish of
     * "21" on /Kanal, skipped while disconnected, and an HTTP post of temp=1 to the device
     * address, whose reply post applies to the card. Slots with an empty etip are skipped.
     */
    public void zapros_datchikov(){
        if (!getDataESP("etip1").equals("")) {
            publish("/Kanal","21","1");
            post("refreshtemp", "temp", "1","1");
        }
        if (!getDataESP("etip2").equals("")) {
            publish("/Kanal","21","2");
            post("refreshtemp", "temp", "1","2");
        }
        if (!getDataESP("etip3").equals("")) {
            publish("/Kanal","21","3");
            post("refreshtemp", "temp", "1","3");
        }
        if (!getDataESP("etip4").equals("")) {
            publish("/Kanal","21","4");
            post("refreshtemp", "temp", "1","4");
        }
        if (!getDataESP("etip4").equals("")) {
            publish("/Kanal","21","4");
            post("refreshtemp", "temp", "1","4");
        }
        if (!getDataESP("etip5").equals("")) {
            publish("/Kanal","21","5");
            post("refreshtemp", "temp", "1","5");
        }
        if (!getDataESP("etip6").equals("")) {
            publish("/Kanal","21","6");
            post("refreshtemp", "temp", "1","6");
        }
    }
    /**
     * Redraws all six cards from the preferences file. A slot with a non-empty etip has its group
     * shown and its name, temperature, humidity, LDR, online icon, seek bar and thresholds filled;
     * a slot with an empty etip has its group hidden. sbMax and sbProg are shared across slots and
     * reassigned before each use.
     */
    private void risuemVidget(){
        Integer sbMax = 0;
        Integer sbProg = 0;

        if (!getDataESP("etip1").equals("")) {
            if (group1.getVisibility() == View.GONE) {
                group1.setVisibility(View.VISIBLE);
            }
            // Names longer than 7 characters get text size 12 and shorter ones 20. An empty name
            // sets empty text and leaves the size as it was.
            if (!getDataESP("etNameDevice1").equals("")) {
                tvNameDevice1.setText(getDataESP("etNameDevice1"));
                if (tvNameDevice1.length()>7) {
                    tvNameDevice1.setTextSize(12);
                }else {
                    tvNameDevice1.setTextSize(20);
                }

            } else {
                tvNameDevice1.setText(getDataESP("etNameDevice1"));
            }
            // A temperature shows only when it is non-empty and under 4 characters; otherwise the
            // text view keeps whatever it had. A 3-character value such as "-12" uses size 16, and
            // a 1- or 2-character one such as "25" uses 18 and reads T=25C°.
            if (!getDataESP("temp1").equals("") && (getDataESP("temp1").length() < 4)) {
                ivZnakTermostat1.setVisibility(View.VISIBLE);
                tvTemp1.setVisibility(View.VISIBLE);
                if (getDataESP("temp1").length() > 2){
                    tvTemp1.setTextSize(16);
                } else {
                    tvTemp1.setTextSize(18);
                }
                if (getDataESP("temp1").length() > 3){
                    tvTemp1.setText(" ");
                } else {
                    tvTemp1.setText("T=" + getDataESP("temp1")+ "C°");
                }
            }
            // Any label longer than 7 characters, such as text left from the layout, is replaced
            // by the placeholder T=  C°. A 3-character value gives exactly 7 characters (T=-12C°)
            // and is kept.
            if (tvTemp1.getText().toString().length() > 7){
                tvTemp1.setText("T=  C°");
            }

            // Humidity shows only for 1- or 2-character values: "55" gives H=55%, while an empty
            // value or "100" hides both the icon and the text.
            if (!getDataESP("vlag1").equals("") && (getDataESP("vlag1").length() < 3)) {
                ivHumidity1.setVisibility(View.VISIBLE);
                tvVlagn1.setVisibility(View.VISIBLE);
                tvVlagn1.setText("H=" + getDataESP("vlag1")+ "%");
            } else {
                ivHumidity1.setVisibility(View.GONE);
                tvVlagn1.setVisibility(View.GONE);
            }

            // With Kanal other than "3", the LDR value is labelled with string resource st1 at
            // size 16 and the sun icon is hidden; with "3" the icon shows and the label is
            // L=value. With no LDR value the icon is hidden and the text is left as it was.
            if (!getDataESP("ldr1").equals("")) {
                if (!getDataESP("etKanal1").equals("3")){
                    ivSunny1.setVisibility(View.GONE);
                    tvLDR1.setTextSize(16);
                    tvLDR1.setText(getString(R.string.st1) + "=" + getDataESP("ldr1"));
                } else {
                    ivSunny1.setVisibility(View.VISIBLE);
                    tvLDR1.setText("L=" + getDataESP("ldr1"));
                }
            } else {
                ivSunny1.setVisibility(View.GONE);
            }

            // INVISIBLE rather than GONE keeps the icon's space in the layout while the device has
            // not yet reported.
            if (vseti1==1) {
                ivVseti1.setVisibility(View.VISIBLE);
            } else {
                ivVseti1.setVisibility(View.INVISIBLE);
            }
            // Stores "0" for a missing step count so that the progress read below, and later
            // reads, see a number.
            if (getDataESP("chisloshagov1").equals("")){
                saveDataESP("chisloshagov1","0");
            }
            // Same maximum rule as in messageArrived: "0" gives 1, otherwise the parsed value,
            // with a missing or non-numeric value reading as 0.
            if (getDataESP("etGistereziszad1").equals("0")){
                seekBar1.setMax(1);
            } else {
                sbMax = getIntESP("etGistereziszad1");

                seekBar1.setMax(sbMax);
            }
            // SeekBar clamps progress to its own range, but the label beside it still shows the
            // stored number unchanged.
            sbProg = getIntESP("chisloshagov1");
            seekBar1.setProgress(sbProg);
            tvChisloshagov1.setText(sbProg.toString());
            // The upper threshold shows the stored setpoint text; the lower one is setpoint minus
            // hysteresis, both parsed as whole numbers with 0 for a missing or non-numeric value.
            // Example: etTempzad1 "25" and etGistereziszad1 "3" show 25 and 22; a setpoint of
            // "25.5" parses as 0, so the lower threshold reads -3.
            tvVerhnPorog1.setText(getDataESP("etTempzad1"));
            tvNignPorog1.setText(String.valueOf(getIntESP("etTempzad1") - getIntESP("etGistereziszad1")));
        }else{
            group1.setVisibility(View.GONE);
        }
        // Slots 2 to 6 repeat the slot 1 steps with their own keys and views.
        if (!getDataESP("etip2").equals("")) {
            if (group2.getVisibility() == View.GONE) {
                group2.setVisibility(View.VISIBLE);
            }
            if (!getDataESP("etNameDevice2").equals("")) {
                tvNameDevice2.setText(getDataESP("etNameDevice2"));
                if (tvNameDevice2.length()>7) {
                    tvNameDevice2.setTextSize(12);
                } else {
                    tvNameDevice2.setTextSize(20);
                }
            } else {
                tvNameDevice2.setText(getDataESP("etNameDevice2"));
            }
            if (!getDataESP("temp2").equals("") && (getDataESP("temp2").length() < 4)) {
                ivZnakTermostat2.setVisibility(View.VISIBLE);
                tvTemp2.setVisibility(View.VISIBLE);
                if (getDataESP("temp2").length() > 2){
                    tvTemp2.setTextSize(16);
                } else {
                    tvTemp2.setTextSize(18);
                }
                if (getDataESP("temp2").length() > 3){
                    tvTemp2.setText(" ");
                } else {
                    tvTemp2.setText("T=" + getDataESP("temp2")+ "C°");
                }
            }
            if (tvTemp2.getText().toString().length() > 7){
                tvTemp2.setText("T=  C°");
            }

            if (!getDataESP("vlag2").equals("") && (getDataESP("vlag2").length() < 3)) {
                ivHumidity2.setVisibility(View.VISIBLE);
                tvVlagn2.setVisibility(View.VISIBLE);
                tvVlagn2.setText("H=" + getDataESP("vlag2")+ "%");
            } else {
                ivHumidity2.setVisibility(View.GONE);
                tvVlagn2.setVisibility(View.GONE);
            }
            if (!getDataESP("ldr2").equals("")) {
                if (!getDataESP("etKanal2").equals("3")){
                    ivSunny2.setVisibility(View.GONE);
                    tvLDR2.setTextSize(16);
                    tvLDR2.setText(getString(R.string.st1) + "=" + getDataESP("ldr2"));
                } else {
                    ivSunny2.setVisibility(View.VISIBLE);
                    tvLDR2.setText("L=" + getDataESP("ldr2"));
                }
            } else {
                ivSunny2.setVisibility(View.GONE);
            }

            if (vseti2==1) {
                ivVseti2.setVisibility(View.VISIBLE);
            } else {
                ivVseti2.setVisibility(View.INVISIBLE);
            }

            if (getDataESP("chisloshagov2").equals("")){
                saveDataESP("chisloshagov2","0");
            }
            if (getDataESP("etGistereziszad2").equals("0")){
                seekBar2.setMax(1);
            } else {
                sbMax = getIntESP("etGistereziszad2");
                seekBar2.setMax(sbMax);
            }
            sbProg = getIntESP("chisloshagov2");
            seekBar2.setProgress(sbProg);
            tvChisloshagov2.setText(sbProg.toString());
            tvVerhnPorog2.setText(getDataESP("etTempzad2"));
            tvNignPorog2.setText(String.valueOf(getIntESP("etTempzad2") - getIntESP("etGistereziszad2")));
        } else {
            group2.setVisibility(View.GONE);
        }

        if (!getDataESP("etip3").equals("")) {
            if (group3.getVisibility() == View.GONE) {
                group3.setVisibility(View.VISIBLE);
            }
            if (!getDataESP("etNameDevice3").equals("")) {
                tvNameDevice3.setText(getDataESP("etNameDevice3"));
                if (tvNameDevice3.length()>7) {
                    tvNameDevice3.setTextSize(12);
                } else {
                    tvNameDevice3.setTextSize(20);
                }
            } else {
                tvNameDevice3.setText(getDataESP("etNameDevice3"));
            }
            if (!getDataESP("temp3").equals("") && (getDataESP("temp3").length() < 4)) {
                ivZnakTermostat3.setVisibility(View.VISIBLE);
                tvTemp3.setVisibility(View.VISIBLE);
                if (getDataESP("temp3").length() > 2){
                    tvTemp3.setTextSize(16);
                } else {
                    tvTemp3.setTextSize(18);
                }
                if (getDataESP("temp3").length() > 3){
                    tvTemp3.setText(" ");
                } else {
                    tvTemp3.setText("T=" + getDataESP("temp3")+ "C°");
                }
            }
            if (tvTemp3.getText().toString().length() > 7){
                tvTemp3.setText("T=  C°");
            }

            if (!getDataESP("vlag3").equals("") && (getDataESP("vlag3").length() < 3)) {
                ivHumidity3.setVisibility(View.VISIBLE);
                tvVlagn3.setVisibility(View.VISIBLE);
                tvVlagn3.setText("H=" + getDataESP("vlag3")+ "%");
            } else {
                ivHumidity3.setVisibility(View.GONE);
                tvVlagn3.setVisibility(View.GONE);
            }

            if (!getDataESP("ldr3").equals("")) {
                if (!getDataESP("etKanal3").equals("3")){
                    ivSunny3.setVisibility(View.GONE);
                    tvLDR3.setTextSize(16);
                    tvLDR3.setText(getString(R.string.st1) + "=" + getDataESP("ldr3"));
                } else {
                    ivSunny3.setVisibility(View.VISIBLE);
                    tvLDR3.setText("L=" + getDataESP("ldr3"));
                }
            } else {
                ivSunny3.setVisibility(View.GONE);
            }

            if (vseti3==1) {
                ivVseti3.setVisibility(View.VISIBLE);
            } else {
                ivVseti3.setVisibility(View.INVISIBLE);
            }
            if (getDataESP("chisloshagov3").equals("")){
                saveDataESP("chisloshagov3","0");
            }
            if (getDataESP("etGistereziszad3").equals("0")){
                seekBar3.setMax(1);
            } else {
                sbMax = getIntESP("etGistereziszad3");
                seekBar3.setMax(sbMax);
            }
            sbProg = getIntESP("chisloshagov3");
            seekBar3.setProgress(sbProg);
            tvChisloshagov3.setText(sbProg.toString());
            tvVerhnPorog3.setText(getDataESP("etTempzad3"));
            tvNignPorog3.setText(String.valueOf(getIntESP("etTempzad3") - getIntESP("etGistereziszad3")));
        }else{
            group3.setVisibility(View.GONE);
        }
        if (!getDataESP("etip4").equals("")) {
            if (group4.getVisibility() == View.GONE) {
                group4.setVisibility(View.VISIBLE);
            }
            if (!getDataESP("etNameDevice4").equals("")) {
                tvNameDevice4.setText(getDataESP("etNameDevice4"));
                if (tvNameDevice4.length()>7) {
                    tvNameDevice4.setTextSize(12);
                } else {
                    tvNameDevice4.setTextSize(20);
                }
            } else {
                tvNameDevice4.setText(getDataESP("etNameDevice4"));
            }
            if (!getDataESP("temp4").equals("") && (getDataESP("temp4").length() < 4)) {
                ivZnakTermostat4.setVisibility(View.VISIBLE);
                tvTemp4.setVisibility(View.VISIBLE);
                if (getDataESP("temp4").length() > 2){
                    tvTemp4.setTextSize(16);
                } else {
                    tvTemp4.setTextSize(18);
                }
                if (getDataESP("temp4").length() > 3){
                    tvTemp4.setText(" ");
                } else {
                    tvTemp4.setText("T=" + getDataESP("temp4")+ "C°");
                }
            }
            if (tvTemp4.getText().toString().length() > 7){
                tvTemp4.setText("T=  C°");
            }

            if (!getDataESP("vlag4").equals("") && (getDataESP("vlag4").length() < 3)) {
                ivHumidity4.setVisibility(View.VISIBLE);
                tvVlagn4.setVisibility(View.VISIBLE);
                tvVlagn4.setText("H=" + getDataESP("vlag4")+ "%");
            } else {
                ivHumidity4.setVisibility(View.GONE);
                tvVlagn4.setVisibility(View.GONE);
            }

            if (!getDataESP("ldr4").equals("")) {
                if (!getDataESP("etKanal4").equals("3")){
                    ivSunny4.setVisibility(View.GONE);
                    tvLDR4.setTextSize(16);
                    tvLDR4.setText(getString(R.string.st1) + "=" + getDataESP("ldr4"));
                } else {
                    ivSunny4.setVisibility(View.VISIBLE);
                    tvLDR4.setText("L=" + getDataESP("ldr4"));
                }
            } else {
                ivSunny4.setVisibility(View.GONE);
            }

            if (vseti4==1) {
                ivVseti4.setVisibility(View.VISIBLE);
            } else {
                ivVseti4.setVisibility(View.INVISIBLE);
            }
            if (getDataESP("chisloshagov4").equals("")){
                saveDataESP("chisloshagov4","0");
            }
            if (getDataESP("etGistereziszad4").equals("0")){
                seekBar4.setMax(1);
            } else {
                sbMax = getIntESP("etGistereziszad4");
                seekBar4.setMax(sbMax);
            }
            sbProg = getIntESP("chisloshagov4");
            seekBar4.setProgress(sbProg);
            tvChisloshagov4.setText(sbProg.toString());
            tvVerhnPorog4.setText(getDataESP("etTempzad4"));
            tvNignPorog4.setText(String.valueOf(getIntESP("etTempzad4") - getIntESP("etGistereziszad4")));
        }else{
            group4.setVisibility(View.GONE);
        }
        if (!getDataESP("etip5").equals("")) {
            if (group5.getVisibility() == View.GONE) {
                group5.setVisibility(View.VISIBLE);
            }
            if (!getDataESP("etNameDevice5").equals("")) {
                tvNameDevice5.setText(getDataESP("etNameDevice5"));
                if (tvNameDevice5.length()>7) {
                    tvNameDevice5.setTextSize(12);
                } else {
                    tvNameDevice5.setTextSize(20);
                }
            } else {
                tvNameDevice5.setText(getDataESP("etNameDevice5"));
            }
            if (!getDataESP("temp5").equals("") && (getDataESP("temp5").length() < 4)) {
                ivZnakTermostat5.setVisibility(View.VISIBLE);
                tvTemp5.setVisibility(View.VISIBLE);
                if (getDataESP("temp5").length() > 2){
                    tvTemp5.setTextSize(16);
                } else {
                    tvTemp5.setTextSize(18);
                }
                if (getDataESP("temp5").length() > 3){
                    tvTemp5.setText(" ");
                } else {
                    tvTemp5.setText("T=" + getDataESP("temp5")+ "C°");
                }
            }
            if (tvTemp5.getText().toString().length() > 7){
                tvTemp5.setText("T=  C°");
            }

            if (!getDataESP("vlag5").equals("") && (getDataESP("vlag5").length() < 3)) {
                ivHumidity5.setVisibility(View.VISIBLE);
                tvVlagn5.setVisibility(View.VISIBLE);
                tvVlagn5.setText("H=" + getDataESP("vlag5")+ "%");
            } else {
                ivHumidity5.setVisibility(View.GONE);
                tvVlagn5.setVisibility(View.GONE);
            }

            if (!getDataESP("ldr5").equals("")) {
                if (!getDataESP("etKanal5").equals("3")){
                    ivSunny5.setVisibility(View.GONE);
                    tvLDR5.setTextSize(16);
                    tvLDR5.setText(getString(R.string.st1) + "=" + getDataESP("ldr5"));
                } else {
                    ivSunny5.setVisibility(View.VISIBLE);
                    tvLDR5.setText("L=" + getDataESP("ldr5"));
                }
            } else {
                ivSunny5.setVisibility(View.GONE);
            }

            if (vseti5==1) {
                ivVseti5.setVisibility(View.VISIBLE);
            } else {
                ivVseti5.setVisibility(View.INVISIBLE);
            }
            if (getDataESP("chisloshagov5").equals("")){
                saveDataESP("chisloshagov5","0");
            }
            if (getDataESP("etGistereziszad5").equals("0")){
                seekBar5.setMax(1);
            } else {
                sbMax = getIntESP("etGistereziszad5");
                seekBar5.setMax(sbMax);
            }
            sbProg = getIntESP("chisloshagov5");
            seekBar5.setProgress(sbProg);
            tvChisloshagov5.setText(sbProg.toString());
            tvVerhnPorog5.setText(getDataESP("etTempzad5"));
            tvNignPorog5.setText(String.valueOf(getIntESP("etTempzad5") - getIntESP("etGistereziszad5")));
        }else{
            group5.setVisibility(View.GONE);
        }
        if (!getDataESP("etip6").equals("")) {
            if (group6.getVisibility() == View.GONE) {
                group6.setVisibility(View.VISIBLE);
            }
            if (!getDataESP("etNameDevice6").equals("")) {
                tvNameDevice6.setText(getDataESP("etNameDevice6"));
                if (tvNameDevice6.length()>7) {
                    tvNameDevice6.setTextSize(12);
                } else {
                    tvNameDevice6.setTextSize(20);
                }
            } else {
                tvNameDevice6.setText(getDataESP("etNameDevice6"));
            }
            if (!getDataESP("temp6").equals("") && (getDataESP("temp6").length() < 4)) {
                ivZnakTermostat6.setVisibility(View.VISIBLE);
                tvTemp6.setVisibility(View.VISIBLE);
                if (getDataESP("temp6").length() > 2){
                    tvTemp6.setTextSize(16);
                } else {
                    tvTemp6.setTextSize(18);
                }
                if (getDataESP("temp6").length() > 3){
                    tvTemp6.setText(" ");
                } else {
                    tvTemp6.setText("T=" + getDataESP("temp6")+ "C°");
                }
            }
            if (tvTemp6.getText().toString().length() > 7){
                tvTemp6.setText("T=  C°");
            }

            if (!getDataESP("vlag6").equals("") && (getDataESP("vlag6").length() < 3)) {
                ivHumidity6.setVisibility(View.VISIBLE);
                tvVlagn6.setVisibility(View.VISIBLE);
                tvVlagn6.setText("H=" + getDataESP("vlag6")+ "%");
            } else {
                ivHumidity6.setVisibility(View.GONE);
                tvVlagn6.setVisibility(View.GONE);
            }


            if (!getDataESP("ldr6").equals("")) {
                if (!getDataESP("etKanal6").equals("3")){
                    ivSunny6.setVisibility(View.GONE);
                    tvLDR6.setTextSize(16);
                    tvLDR6.setText(getString(R.string.st1) + "=" + getDataESP("ldr6"));
                } else {
                    ivSunny6.setVisibility(View.VISIBLE);
                    tvLDR6.setText("L=" + getDataESP("ldr6"));
                }
            } else {
                ivSunny6.setVisibility(View.GONE);
            }

            if (vseti6==1) {
                ivVseti6.setVisibility(View.VISIBLE);
            } else {
                ivVseti6.setVisibility(View.INVISIBLE);
            }
            if (getDataESP("chisloshagov6").equals("")){
                saveDataESP("chisloshagov6","0");
            }
            if (getDataESP("etGistereziszad6").equals("0")){
                seekBar6.setMax(1);
            } else {
                sbMax = getIntESP("etGistereziszad6");
                seekBar6.setMax(sbMax);
            }
            sbProg = getIntESP("chisloshagov6");
            seekBar6.setProgress(sbProg);
            tvChisloshagov6.setText(sbProg.toString());
            tvVerhnPorog6.setText(getDataESP("etTempzad6"));
            tvNignPorog6.setText(String.valueOf(getIntESP("etTempzad6") - getIntESP("etGistereziszad6")));
        }else{
            group6.setVisibility(View.GONE);
        }
    }
    /**
     * retrieve saved value for key from memory
     */
    private String getDataESP(String key) {
        return pref.getString(key, "");
    }
    /**
     * a saved whole number; one that is missing or not a number reads as 0
     */
    private int getIntESP(String key) {
        // Example: "12" gives 12, while " 12" or "1.5" gives 0, because parseInt accepts neither
        // spaces nor a decimal point.
        try {
            return Integer.parseInt(getDataESP(key));
        } catch (NumberFormatException e) {
            return 0;
        }
    }
    /**
     * save data to key in memory
     */
    private void saveDataESP(String key, String znachenie) {
        // apply updates the in-memory values at once and writes to disk in the background, so a
        // getDataESP straight after, as in messageArrived, already sees the new value.
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(key, znachenie);
        editor.apply();

    }
    /**
     * Opens the schedule screen with the slot number and that slot's idesp; visibilityDelet is not
     * used. Its result comes back to activityResultLauncher, the same callback used for settings.
     */
    private void goactivitySchedule(String nDevice, String visibilityDelet) {
        Intent intent = new Intent(this, ScheduleActivity.class);
        intent.putExtra("nomDevice", nDevice);
        intent.putExtra("idesp", getDataESP("idesp" + nDevice));
        activityResultLauncher.launch(intent);
    }
    /**
     * Passes the slot number under the extra newDevice, the same name goactivityAdd uses; the
     * result callback expects the slot back in otvetOtSettingActivity2.
     */
    private void goactivitySetting(String nDevice, String visibilityDelet) {
        Intent intent = new Intent(this, SettingActivity.class);

        intent.putExtra("newDevice", nDevice);
        activityResultLauncher.launch(intent);
    }
    private void goactivityInfo() {
        Intent intent = new Intent(this, InfoActivity.class);
        startInfoActivity.launch(intent);
    }
    /**
     * Disconnects before opening the add screen; the add result handler or onResume reconnects,
     * and that connection subscribes every slot with a stored etip, the new one included.
     */
    private void goactivityAdd(String nDevice, String visibilityDelet) {
        Intent intent = new Intent(this, AddActivity.class);
        intent.putExtra("newDevice", nDevice);
        disconnectMQTT();
        startAddActivity.launch(intent);
    }
    void post(String post, String tema, String message,String nomustr) {
        String et = "etip" + nomustr;
        RequestBody requestBody = new FormBody.Builder()
                .add(tema, message)
                .build();
        Request request;
        // An address that does not form a valid URL, for example one with no host, makes
        // Request.Builder.url throw IllegalArgumentException, and the post is then dropped after
        // the stack trace is printed.
        try {
            request = new Request.Builder()
                    .url("http://" + getDataESP(et) + "/" + post)
                    .post(requestBody)
                    .build();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            return;
        }
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Replies with a non-success status are ignored, but the response is still closed
                // below so the connection is released.
                if (response.isSuccessful()) {
                    // The body is read on the background thread; views may only be touched on the
                    // UI thread, which runOnUiThread switches to.
                    final String myResponse = response.body().string();
                    MainActivity.this.runOnUiThread(() -> {
                        Log.d("response", myResponse);
                        int n = 0;
                        // The reply is split on '|' into at most 12 fields. Example: "x|1|23|45"
                        // gives field 1 "1", field 2 "23" and field 3 "45", so the slot shows
                        // T=23C° and H=45%. Characters after the 12th '|' are dropped, and fields
                        // the reply does not reach stay empty.
                        String[] otvet = new String[]{"", "", "", "", "", "", "", "", "", "", "", ""};

                        for (int i = 0; i < myResponse.length(); i++) {
                            if (myResponse.charAt(i) == '|') {
                                n = n + 1;
                            } else if (n < otvet.length) {
                                otvet[n] = otvet[n] + myResponse.charAt(i);  //ответ от датчика
                            }
                        }
                        // Only a reply whose second field is "1" updates the card; the temperature
                        // must be under 4 characters, and an empty humidity field leaves the old
                        // humidity text. Nothing is saved to preferences, so a later redraw
                        // overwrites these views from stored values where those exist.
                        if (otvet[1].equals("1")) {
                            switch (nomustr) {
                                case "1":
                                    if (otvet[2].length() < 4) {
                                        tvTemp1.setText("T=" + otvet[2] + "C°");
                                    }
                                    if (!otvet[3].isEmpty()) {
                                        tvVlagn1.setText("H=" + otvet[3] + "%");
                                    }
                                    break;
                                case "2":
                                    if (otvet[2].length() < 4) {
                                        tvTemp2.setText("T=" + otvet[2] + "C°");
                                    }
                                    if (!otvet[3].isEmpty()) {
                                        tvVlagn2.setText("H=" + otvet[3] + "%");
                                    }
                                    break;
                                case "3":
                                    if (otvet[2].length() < 4) {
                                        tvTemp3.setText("T=" + otvet[2] + "C°");
                                    }
                                    if (!otvet[3].isEmpty()) {
                                        tvVlagn3.setText("H=" + otvet[3] + "%");
                                    }
                                    break;
                                case "4":
                                    if (otvet[2].length() < 4) {
                                        tvTemp4.setText("T=" + otvet[2] + "C°");
                                    }
                                    if (!otvet[3].isEmpty()) {
                                        tvVlagn4.setText("H=" + otvet[3] + "%");
                                    }
                                    break;
                                case "5":
                                    if (otvet[2].length() < 4) {
                                        tvTemp5.setText("T=" + otvet[2] + "C°");
                                    }
                                    if (!otvet[3].isEmpty()) {
                                        tvVlagn5.setText("H=" + otvet[3] + "%");
                                    }
                                    break;
                                case "6":
                                    if (otvet[2].length() < 4) {
                                        tvTemp6.setText("T=" + otvet[2] + "C°");
                                    }
                                    if (!otvet[3].isEmpty()) {
                                        tvVlagn6.setText("H=" + otvet[3] + "%");
                                    }
                                    break;
                            }
                        }
                    });
                }
                response.close();
            }
        });
    }
    private void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }
    /**
     * Connects only when at least one slot has an address; with none configured the client stays
     * disconnected, and publish and subscribe then return early. Automatic reconnect and a clean
     * session are enabled on the options.
     */
    private void connectMQTT() {
        if (!getDataESP("etip1").equals("") || (!getDataESP("etip2").equals("")) || (!getDataESP("etip3").equals(""))
                || (!getDataESP("etip4").equals("")) || (!getDataESP("etip5").equals("")) || (!getDataESP("etip6").equals(""))) {
            Log.w(TAG, "Connecting MQTT server...");
            MqttConnectOptions options = new MqttConnectOptions();
            options.setUserName("MQTT_USER");
            options.setPassword("MQTT_PASSWORD".toCharArray());
            options.setAutomaticReconnect(true);
            // A clean session means the broker keeps no subscriptions or queued messages from an
            // earlier session with this client id.
            options.setCleanSession(true);
            try {
                // connect returns at once; subscriptions and the first readings request wait for
                // onSuccess, after the broker has accepted the connection, because subscribe and
                // publish both do nothing while disconnected.
                IMqttToken token = mqtt.connect(options);
                token.setActionCallback(new IMqttActionListener() {
                    @Override
                    public void onSuccess(IMqttToken asyncActionToken) {
                        Log.w(TAG, "Connect success");
                        // Subscriptions are requested before zapros_datchikov asks the devices for
                        // readings, so the replies have subscribed topics to arrive on.
                        MySubscribe();
                        zapros_datchikov();
                    }

                    @Override
                    public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                        // Something went wrong e.g. connection timeout or firewall problems
                        Log.e(TAG, "Error..." + exception.getMessage());
                    }
                });
            } catch (MqttException e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * Subscribes with QoS 0 to 17 device topics for each slot 1 to 6 whose etip is set, each under
     * that slot's idesp prefix. This list has to match MyUnsubscribe and the topics messageArrived
     * compares against.
     */
    private void MySubscribe(){
        for (int f1 = 1; f1 < 7; f1++) {
            String nomustr = Integer.toString(f1);
            if (!getDataESP("etip" + f1).equals("")) {
                subscribe("/esp/LDR", nomustr);
                subscribe("/esp/DS1820/Temperature", nomustr);
                subscribe("/esp/Relay/1", nomustr);
                subscribe("/esp/DHT/Temperature", nomustr);
                subscribe("/esp/DHT/Humidity", nomustr);
                subscribe("/esp/Kanal", nomustr);
                subscribe("/esp/TempZAD", nomustr);
                subscribe("/esp/VlagZad", nomustr);
                subscribe("/esp/Gisterezis", nomustr);
                subscribe("/esp/VremOtkr", nomustr);
                subscribe("/esp/TokOtsechki", nomustr);
                subscribe("/esp/PeriodIzmer", nomustr);
                subscribe("/esp/chisloshagov1", nomustr);
                subscribe("/esp/VersiyaProsh", nomustr);
                subscribe("/esp/VrHour", nomustr);
                subscribe("/esp/VrMinute", nomustr);
                subscribe("/esp/TimeZone", nomustr);
            }
        }
    }
    /**
     * Takes the idesp value itself rather than a slot number, so callers must read it before
     * clearing the slot. Unsubscribes from the same 17 topics that MySubscribe uses.
     */
    private void MyUnsubscribe(String idesp){
        unsubscribe("/esp/LDR", idesp);
        unsubscribe("/esp/DS1820/Temperature", idesp);
        unsubscribe("/esp/Relay/1", idesp);
        unsubscribe("/esp/DHT/Temperature", idesp);
        unsubscribe("/esp/DHT/Humidity", idesp);
        unsubscribe("/esp/Kanal", idesp);
        unsubscribe("/esp/TempZAD", idesp);
        unsubscribe("/esp/VlagZad", idesp);
        unsubscribe("/esp/Gisterezis", idesp);
        unsubscribe("/esp/VremOtkr", idesp);
        unsubscribe("/esp/TokOtsechki", idesp);
        unsubscribe("/esp/PeriodIzmer", idesp);
        unsubscribe("/esp/chisloshagov1", idesp);
        unsubscribe("/esp/VersiyaProsh", idesp);
        unsubscribe("/esp/VrHour", idesp);
        unsubscribe("/esp/VrMinute", idesp);
        unsubscribe("/esp/TimeZone", idesp);
    }
    /**
     * Does nothing when not connected; otherwise starts an asynchronous disconnect whose outcome
     * is only logged.
     */
    private void disconnectMQTT() {
        if (mqtt.isConnected()) {
            Log.d(TAG, "Disconnecting MQTT server...");
            try {
                IMqttToken token = mqtt.disconnect();
                token.setActionCallback(new IMqttActionListener() {
                    @Override
                    public void onSuccess(IMqttToken asyncActionToken) {
                        Log.w(TAG, "Disconnect success...");
                    }

                    @Override
                    public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                        Log.e(TAG, "Disconnect failed...");
                    }
                });
            } catch (MqttException e) {
                e.printStackTrace();
                Log.e(TAG, "Error..." + e.getMessage());
            }
        }
    }
    /**
     * Builds /<idespN><topic1>; the log line is written even when the method then returns early
     * because the client is disconnected.
     */
    private void subscribe(String topic1, String nomustr) {
        String topic="/" + getDataESP("idesp" + nomustr) + topic1;
        Log.w(TAG, "Try to subscribe " + topic + " topics");
        if (!mqtt.isConnected()) return;
        if (TextUtils.isEmpty(topic)) return;
        topic = topic.trim();
        try {
            // QoS 0 means each message arrives at most once, with no redelivery.
            IMqttToken token = mqtt.subscribe(topic, 0);
            token.setActionCallback(new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken asyncActionToken) {
                    Log.w(TAG, "Subscribed..." + Arrays.toString(asyncActionToken.getTopics()));
                }

                @Override
                public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                    Log.e(TAG, "Subscribe failed..." + Arrays.toString(asyncActionToken.getTopics()));
                }
            });
        } catch (MqttException e) {
            e.printStackTrace();
        }
    }
    /**
     * Unlike subscribe, no connection check is made; an MqttException from the client is printed
     * and the caller's remaining unsubscribes still run.
     */
    private void unsubscribe(String topic, String idesp) {
        topic="/" + idesp + topic;

        try {
            IMqttToken token = mqtt.unsubscribe(topic);
            token.setActionCallback(new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken asyncActionToken) {
                    Log.w(TAG, "UnSubscribed..." + Arrays.toString(asyncActionToken.getTopics()));
                }

                @Override
                public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                    Log.e(TAG, "UnSubscribed failed..." + Arrays.toString(asyncActionToken.getTopics()));
                }
            });
        } catch (MqttException e) {
            e.printStackTrace();
        }
    }
    /**
     * Publishes every stored setting of slot nomDevice to its device; empty values are skipped by
     * publish, so settings never entered are not sent. etFlagUpdate and etReload act as one-shot
     * flags: each is cleared before its message goes out, so each setting of a flag produces at
     * most one request.
     */
    private void MyPublic(String nomDevice){
        publish("/Kanal", getDataESP("etKanal" + nomDevice), nomDevice);
        publish("/TempZAD", getDataESP("etTempzad" + nomDevice), nomDevice);
        publish("/VlagZad", getDataESP("etVlagn" + nomDevice), nomDevice);
        publish("/Gisterezis", getDataESP("etGistereziszad" + nomDevice), nomDevice);
        publish("/VremOtkr", getDataESP("etVremotkr" + nomDevice), nomDevice);
        publish("/TokOtsechki", getDataESP("etTokprivodazad" + nomDevice), nomDevice);
        publish("/PeriodIzmer", getDataESP("etPeriodizmerdatzad" + nomDevice), nomDevice);
        if (!getDataESP("etFlagUpdate" + nomDevice).isEmpty()) {
            saveDataESP("etFlagUpdate" + nomDevice, "");
            if (!getDataESP("etVersiyaProsh" + nomDevice).isEmpty()) {
                // Firmware update request: the payload is a fixed address with the stored version
                // plus one appended, so a stored version of 7 sends a payload ending in 8. The
                // stored version must be a whole number, as Integer.parseInt is called here with
                // no catch.
                publish("/OtaUpdate", "http://mqtt.example/app/fw_USEDS1820.ino.binf" + (Integer.parseInt(getDataESP("etVersiyaProsh" + nomDevice)) + 1), nomDevice);
            }
        }
        if (!getDataESP("etReload" + nomDevice).isEmpty()) {
            saveDataESP("etReload" + nomDevice, "");
            publish("/Reload", "1", nomDevice);
        }
        // The time zone is sent last, after any update or reload request.
        publish("/TimeZone", getDataESP("etTimeZone" + nomDevice), nomDevice);
    }
    /**
     * Publishes payload on /<idesp of slot nomustr><topic1>. It returns without sending when
     * disconnected or when payload is empty, which lets callers pass stored values without
     * checking them first. Topic and payload are trimmed, and the payload is encoded as UTF-8.
     */
    public void publish(String topic1, String payload,String nomustr) {
        String topic="/" + getDataESP("idesp" + nomustr) + topic1 ;
        if (!mqtt.isConnected()) return;

        if (TextUtils.isEmpty(topic) || TextUtils.isEmpty(payload)) {

            return;
        }

        topic = topic.trim();
        payload = payload.trim();

        try {
            // The message keeps MqttMessage's default QoS and retain settings.
            MqttMessage message = new MqttMessage(payload.getBytes(StandardCharsets.UTF_8));
            mqtt.publish(topic, message);

        } catch (MqttException e) {
            e.printStackTrace();
        }
    }
    /**
     * Disconnects and blanks each slot's cached temperature, LDR and humidity, plus the vseti
     * keys, so a new instance starts with empty readings until devices report again. Addresses,
     * ids and settings are kept.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        disconnectMQTT();
        saveDataESP("temp1", "");
        saveDataESP("ldr1", "");
        saveDataESP("vlag1", "");
        saveDataESP("vseti1", "");
        saveDataESP("temp2", "");
        saveDataESP("ldr2", "");
        saveDataESP("vlag2", "");
        saveDataESP("vseti2", "");
        saveDataESP("temp3", "");
        saveDataESP("ldr3", "");
        saveDataESP("vlag3", "");
        saveDataESP("vseti3", "");
        saveDataESP("temp4", "");
        saveDataESP("ldr4", "");
        saveDataESP("vlag4", "");
        saveDataESP("vseti4", "");
        saveDataESP("temp5", "");
        saveDataESP("ldr5", "");
        saveDataESP("vlag5", "");
        saveDataESP("vseti5", "");
        saveDataESP("temp6", "");
        saveDataESP("ldr6", "");
        saveDataESP("vlag6", "");
        saveDataESP("vseti6", "");
    }
}
