/*
 * Wraps one Paho MqttAsyncClient so that what it reports reaches the app on the main thread.
 * setCallback places a forwarding callback between Paho and the app's callback, and it posts each
 * event to a Handler on the main looper. connect, disconnect, subscribe and unsubscribe give Paho
 * a fresh Token as the action listener and return that Token. Paho reports completion to the
 * Token, and the Token posts it on to whatever listener the caller set on it. publish returns
 * Paho's own token, so its completion is not moved to the main thread.
 */
package com.valnelin.android.mqtt;

import android.content.Context;
import android.os.Handler;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttAsyncClient;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.internal.wire.MqttWireMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

/**
 * The app's MQTT client: Paho's MqttAsyncClient with in-memory persistence, whose callback and
 * action listeners run on the app's main thread, as they change views.
 */
public class MqttAndroidClient {

    /**
     * With MemoryPersistence, in-flight messages are kept in memory only and do not outlive the
     * process.
     */
    private final MqttAsyncClient client;
    private final Handler mainThread;

    public MqttAndroidClient(Context context, String serverURI, String clientId) {
        // Bound to the context's main looper, so posted runnables run on the UI thread in posting
        // order, whichever Paho thread posts them.
        mainThread = new Handler(context.getMainLooper());
        try {
            client = new MqttAsyncClient(serverURI, clientId, new MemoryPersistence());
        } catch (MqttException e) {
            // The constructor reports a malformed server URI as a checked MqttException, which is
            // rethrown unchecked so callers need no try block.
            throw new IllegalArgumentException(e);
        }
    }

    public void setCallback(MqttCallbackExtended callback) {
        // Paho calls these methods on its own threads, and each one only posts the call to the
        // app's callback, so the app's code never runs on them.
        client.setCallback(new MqttCallbackExtended() {
            @Override
            public void connectComplete(boolean reconnect, String serverURI) {
                mainThread.post(() -> callback.connectComplete(reconnect, serverURI));
            }

            @Override
            public void connectionLost(Throwable cause) {
                mainThread.post(() -> callback.connectionLost(cause));
            }

            @Override
            public void messageArrived(String topic, MqttMessage message) {
                mainThread.post(() -> {
                    try {
                        callback.messageArrived(topic, message);
                    } catch (Exception e) {
                        // A Runnable cannot throw checked exceptions, so anything the app's
                        // messageArrived throws is rethrown unchecked on the main thread.
                        throw new RuntimeException(e);
                    }
                });
            }

            @Override
            public void deliveryComplete(IMqttDeliveryToken token) {
                mainThread.post(() -> callback.deliveryComplete(token));
            }
        });
    }

    public boolean isConnected() {
        return client.isConnected();
    }

    public IMqttToken connect(MqttConnectOptions options) throws MqttException {
        Token token = new Token();
        // The Token is passed as Paho's listener and gets Paho's real token afterwards. Its own
        // listener is read only inside the posted runnable, so a caller on the main thread can set
        // it after connect returns and still be told of the result.
        token.token = client.connect(options, null, token);
        return token;
    }

    public IMqttToken disconnect() throws MqttException {
        Token token = new Token();
        token.token = client.disconnect(null, token);
        return token;
    }

    public IMqttToken subscribe(String topic, int qos) throws MqttException {
        Token token = new Token();
        token.token = client.subscribe(topic, qos, null, token);
        return token;
    }

    public IMqttToken unsubscribe(String topic) throws MqttException {
        Token token = new Token();
        token.token = client.unsubscribe(topic, null, token);
        return token;
    }

    public IMqttDeliveryToken publish(String topic, MqttMessage message) throws MqttException {
        // Paho's token is returned as it is, so a listener set on it runs on Paho's thread and not
        // on the main thread.
        return client.publish(topic, message);
    }

    /**
     * Paho's token of one action, whose listener, set after the action has started, is told of
     * its end on the main thread.
     */
    private class Token implements IMqttToken, IMqttActionListener {
        /**
         * Paho's token for the same action, and the IMqttToken methods below delegate to it. It is
         * assigned once Paho's call returns.
         */
        private IMqttToken token;
        /**
         * Set by the caller through setActionCallback. While it is null, the end of the action is
         * reported to no one.
         */
        private IMqttActionListener listener;

        @Override
        public void onSuccess(IMqttToken asyncActionToken) {
            mainThread.post(() -> {
                // Passes this wrapper rather than Paho's token, so the listener sees the same
                // token it was handed.
                if (listener != null) listener.onSuccess(this);
            });
        }

        @Override
        public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
            mainThread.post(() -> {
                if (listener != null) listener.onFailure(this, exception);
            });
        }

        @Override
        public void setActionCallback(IMqttActionListener listener) {
            this.listener = listener;
        }

        @Override
        public IMqttActionListener getActionCallback() {
            return listener;
        }

        @Override
        public void waitForCompletion() throws MqttException {
            token.waitForCompletion();
        }

        @Override
        public void waitForCompletion(long timeout) throws MqttException {
            token.waitForCompletion(timeout);
        }

        @Override
        public boolean isComplete() {
            return token.isComplete();
        }

        @Override
        public MqttException getException() {
            return token.getException();
        }

        @Override
        public IMqttAsyncClient getClient() {
            return token.getClient();
        }

        @Override
        public String[] getTopics() {
            return token.getTopics();
        }

        @Override
        public void setUserContext(Object userContext) {
            token.setUserContext(userContext);
        }

        @Override
        public Object getUserContext() {
            return token.getUserContext();
        }

        @Override
        public int getMessageId() {
            return token.getMessageId();
        }

        @Override
        public int[] getGrantedQos() {
            return token.getGrantedQos();
        }

        @Override
        public boolean getSessionPresent() {
            return token.getSessionPresent();
        }

        @Override
        public MqttWireMessage getResponse() {
            return token.getResponse();
        }
    }
}
