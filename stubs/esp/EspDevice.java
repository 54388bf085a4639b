package esp;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

/**
 * A stand-in for the ESP device that the app adds and drives, not its firmware. It answers the
 * app's HTTP requests on 127.0.0.1:port, which the JVM's http.proxyHost/http.proxyPort settings
 * also make of the device's fixed setup address 192.168.4.1, and speaks MQTT on the app's broker
 * as /id, all from its own state: a relay, its readings and the settings it is sent.
 */
public class EspDevice {

    private final String id;
    private final String ip;
    private final String temperature = "21";
    private final String humidity = "45";
    private final Map<String, String> settings = new ConcurrentHashMap<>();
    private final MqttAsyncClient mqtt;
    private volatile boolean relay;

    /** Arguments: the port (the JVM's http.proxyPort by default) and the id (esp01). */
    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args.length > 0 ? args[0] : System.getProperty("http.proxyPort"));
        new EspDevice(port, args.length > 1 ? args[1] : "esp01");
    }

    public EspDevice(int port, String id) throws Exception {
        this.id = id;
        this.ip = "127.0.0.1:" + port;
        mqtt = new MqttAsyncClient("ssl://mqtt.example:8883", id, new MemoryPersistence());
        MqttConnectOptions options = new MqttConnectOptions();
        options.setUserName("MQTT_USER");
        options.setPassword("MQTT_PASSWORD".toCharArray());
        options.setAutomaticReconnect(true);
        mqtt.connect(options).waitForCompletion();
        mqtt.subscribe("/" + id + "/#", 0, (topic, message) -> command(topic, message.toString()))
                .waitForCompletion();

        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::answer);
        http.start();
    }

    private void answer(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            String[] nameValue = pair.split("=", 2);
            if (nameValue.length == 2) {
                form.put(nameValue[0], URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8));
            }
        }
        String answer;
        switch (exchange.getRequestURI().getPath()) {
            case "/rele1":
                settings.putAll(form);
                answer = "rele1|" + ip + "|" + id + "|ok|temp|" + temperature + "|" + humidity;
                break;
            case "/refreshtemp":
                if ("on".equals(form.get("temp")) || "off".equals(form.get("temp"))) {
                    setRelay("on".equals(form.get("temp")));
                }
                answer = "x|1|" + temperature + "|" + humidity;
                break;
            case "/param":
                settings.putAll(form);
                answer = "x|ok";
                break;
            default:
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
        }
        byte[] body = answer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** A message on /id/...: "Kanal" "21" asks for the readings, "Relay/1" switches, the rest are settings. */
    private void command(String topic, String payload) throws MqttException {
        String name = topic.substring(id.length() + 2);
        if (name.startsWith("esp/")) return;
        if (name.equals("Kanal") && payload.equals("21")) {
            publish("DHT/Temperature", temperature);
            publish("DHT/Humidity", humidity);
            publish("Relay/1", relay ? "1" : "0");
        } else if (name.equals("Relay/1")) {
            setRelay(payload.equals("1"));
        } else {
            settings.put(name, payload);
        }
    }

    private void setRelay(boolean on) {
        relay = on;
        try {
            publish("Relay/1", on ? "1" : "0");
        } catch (MqttException e) {
            System.err.println("EspDevice: relay state not published: " + e);
        }
    }

    private void publish(String reading, String value) throws MqttException {
        if (mqtt.isConnected()) {
            mqtt.publish("/" + id + "/esp/" + reading, new MqttMessage(value.getBytes(StandardCharsets.UTF_8)));
        }
    }
}
