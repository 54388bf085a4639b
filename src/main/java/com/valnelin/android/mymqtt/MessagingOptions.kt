/*
 * Shared constants for one SSL MQTT broker connection, a generated client id, and a set of string
 * key names, all as top-level values.
 */
package com.valnelin.android.mymqtt

import org.eclipse.paho.client.mqttv3.MqttClient

const val MQTT_HOST = "mqtt.example"
const val MQTT_PORT = 8883
const val MQTT_USERNAME = "YOUR_MQTT_USERNAME"
const val MQTT_PASSWORD = "YOUR_MQTT_PASSWORD"
/**
 * Built from the ssl scheme plus host and port, so changing either constant changes this value.
 */
const val MQTT_URL = "ssl://$MQTT_HOST:$MQTT_PORT"

/**
 * Unlike MQTT_HOST, this already holds the full scheme, host and port.
 */
const val SOLACE_MQTT_HOST = "ssl://mqtt.example:8883"
const val SOLACE_CLIENT_USER_NAME = "YOUR_MQTT_USERNAME"
const val SOLACE_CONNECTION_CLEAN_SESSION = true
const val SOLACE_CONNECTION_KEEP_ALIVE_INTERVAL = 60
const val SOLACE_CONNECTION_TIMEOUT = 3
const val SOLACE_CLIENT_PASSWORD = "YOUR_MQTT_PASSWORD"
const val SOLACE_CONNECTION_RECONNECT = true
/**
 * This cannot be const because generateClientId runs at runtime; as a top-level val it is computed
 * once, so every reader in the process sees the same id.
 */
val MQTT_ID = MqttClient.generateClientId()

const val temp1 = "temp1"
const val vlag1 = "vlag1"
const val idesp1 = "idesp1"
const val APP_PREFERENCES = "DataESP"

const val etip1 = "etip1"
const val flMqttPub1time1 = "flMqttPub1time1"
const val etGistereziszad1 = "etGistereziszad1"
const val etKanal1 = "etKanal1"
const val etPeriodizmerdatzad1 = "etPeriodizmerdatzad1"
const val etTempzad1 = "etTempzad1"
const val etTokprivodazad1 = "etTokprivodazad1"
const val etVlagn1 = "etVlagn1"
const val etVremotkr1 = "etVremotkr1"
const val etLoginWifizad1 = "etLoginWifizad1"
const val etParWifizad1 = "etParWifizad1"
const val etNameDevice1 = "etNameDevice1"
const val constrefresh = "refreshtemp"

private const val TAG = "MainActivity"
