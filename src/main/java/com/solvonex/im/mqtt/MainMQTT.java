/*
 * Wraps a FuseSource MQTT client for the IM push channel. init configures the client from the
 * login data in JApplication.imLoginEntity and the given client ID, stores the two listeners and
 * calls connect. connect opens a callback connection and, once connected, subscribes to the
 * login's topic with QoS AT_LEAST_ONCE, reporting success through mcListener.connectDone. The
 * connection lives in a static field, so all instances share one, and each connect first
 * disconnects the previous one.
 */
package com.solvonex.im.mqtt;

import android.util.Log;

import com.solvonex.im.Output;
import com.solvonex.im.PushService;
import com.solvonex.jiajumap.app.JApplication;

import org.fusesource.hawtdispatch.Dispatch;
import org.fusesource.mqtt.client.Callback;
import org.fusesource.mqtt.client.CallbackConnection;
import org.fusesource.mqtt.client.Listener;
import org.fusesource.mqtt.client.MQTT;
import org.fusesource.mqtt.client.QoS;
import org.fusesource.mqtt.client.Topic;

public class MainMQTT {

    /**
     * Static, so it is shared by every MainMQTT and replaced on each connect.
     */
    public static CallbackConnection callbackConnection;
    public MQTT mqtt;
    private Listener listener;
    private PushService.MQTTConnectListener mcListener;

    public MainMQTT(){
        if (mqtt==null) mqtt = new MQTT();
    }

    public void init(Listener listener,final PushService.MQTTConnectListener mcListener,
                     String deviceID){
        final Output.login imInfo = JApplication.imLoginEntity;
        try {
            // Only the first auth entry supplies the user name and password; an exception anywhere
            // in this block, an empty auth list included, is printed and connect is then not
            // called.
            final Output.login.authInfo authInfo = imInfo.getAuth(0);
            mqtt.setHost("tcp://"+imInfo.getHost()+":"+imInfo.getPort());
            mqtt.setClientId(deviceID);
            // MQTT keep-alive is in seconds, so the broker expects traffic or a ping at least
            // every 60 seconds.
            mqtt.setKeepAlive((short)60);
            mqtt.setUserName(authInfo.getUser());
            mqtt.setPassword(authInfo.getPass());
            mqtt.setWillQos(QoS.AT_LEAST_ONCE);
            mqtt.setVersion("3.1");
            // Up to 10 initial connect attempts; after a drop, up to 3 reconnects starting at 10
            // ms and doubling each time (10, 20, 40) with a 30000 ms cap.
            mqtt.setConnectAttemptsMax(10L);
            mqtt.setReconnectAttemptsMax(3L);
            mqtt.setReconnectDelay(10L);
            mqtt.setReconnectDelayMax(30000L);
            mqtt.setReconnectBackOffMultiplier(2.0);
            mqtt.setReceiveBufferSize(65536);
            mqtt.setSendBufferSize(65536);
            mqtt.setTrafficClass(8);
            // A rate of 0 turns throttling off for reads and writes.
            mqtt.setMaxReadRate(0);
            mqtt.setMaxWriteRate(0);
            mqtt.setDispatchQueue(Dispatch.createQueue("foo"));
            this.listener = listener;
            this.mcListener = mcListener;
            connect();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void connect(){
        final Output.login imInfo = JApplication.imLoginEntity;
        try {
            // The earlier connection is closed before the static reference is replaced, so at most
            // one connection is left open by this class.
            if (callbackConnection != null) callbackConnection.disconnect(null);
            callbackConnection = mqtt.callbackConnection();
            // Incoming messages go to the listener stored by init.
            callbackConnection.listener(listener);
            callbackConnection.connect(new Callback<Void>() {
                public void onFailure(Throwable value){
                    // A failed connect is only printed; mcListener is not told.
                    System.out.println("============连接失败："+value.getLocalizedMessage()+"============");
                }

                public void onSuccess(Void v){
                    // Subscribing happens inside onSuccess because it needs an open connection.
                    final Topic[] topics={new Topic(imInfo.getTopic(), QoS.AT_LEAST_ONCE)};
                    callbackConnection.subscribe(topics ,new Callback<byte[]>() {
                        @Override
                        public void onSuccess(byte[] value) {
                            System.out.println("========订阅成功=======");
                            mcListener.connectDone();
                        }

                        @Override
                        public void onFailure(Throwable value) {
                            System.out.println("========订阅失败=======");
                            // A failed subscription closes the connection without telling
                            // mcListener, so connectDone fires only when both connect and
                            // subscribe succeed.
                            callbackConnection.disconnect(null);
                        }
                    });
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void disconnect(){
        // Closes the shared static connection; the outcome is only logged.
        callbackConnection.disconnect(new Callback<Void>() {
            public void onSuccess(Void v) {
                Log.d("MQTT", "disconnect onSuccess");
            }
            public void onFailure(Throwable value) {
                Log.d("MQTT", "disconnect onFailure");
            }
        });
    }

}
