/*
 * Part of the stand-in for the app's servers (see StubServer): the chat API (protobuf Output
 * messages over http and https) and the MQTT broker it publishes through (moquette). A message to
 * user T from user S goes to the topic
 *   afanty/msg/<T>/<S>/<mid>/<timespan>/<etype><two-digit eid length><eid>
 * with the text as payload (UTF-8); /afanty/login gives user T the topic afanty/msg/<T>/# and MQTT
 * credentials that the broker accepts, and only T may subscribe under afanty/msg/<T>/.
 */
package com.solvonex.stub;

import com.alibaba.fastjson.JSONObject;
import com.solvonex.im.Output;

import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;
import io.moquette.broker.security.IAuthenticator;
import io.moquette.broker.security.IAuthorizatorPolicy;
import io.moquette.broker.subscriptions.Topic;
import io.netty.buffer.Unpooled;
import io.netty.handler.codec.mqtt.MqttMessageBuilders;
import io.netty.handler.codec.mqtt.MqttQoS;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

final class ChatApi {

    static final int MQTT_PORT = 1883;
    static final String TOPIC_ROOT = "afanty/msg/";

    private final Store st;
    private final String ip;
    private final Server broker = new Server();
    /** MQTT user name -> the passwords /afanty/login issued to it (kept across reset()). */
    private final Map<String, Set<String>> mqttPasswords = new HashMap<String, Set<String>>();
    /** Message ids stay unique for the life of the JVM, across reset(). */
    private final AtomicLong nextMid = new AtomicLong(1);
    private final SecureRandom random = new SecureRandom();

    ChatApi(Store st, String ip) {
        this.st = st;
        this.ip = ip;
    }

    void startBroker() throws IOException {
        Properties p = new Properties();
        p.setProperty("host", ip);
        p.setProperty("port", String.valueOf(MQTT_PORT));
        p.setProperty("websocket_port", "disabled");
        p.setProperty("allow_anonymous", "false");
        p.setProperty("persistence_enabled", "false");
        p.setProperty("telemetry_enabled", "false");
        IAuthenticator auth = new IAuthenticator() {
            @Override
            public boolean checkValid(String clientId, String user, byte[] password) {
                if (user == null || password == null) {
                    return false;
                }
                synchronized (mqttPasswords) {
                    Set<String> issued = mqttPasswords.get(user);
                    return issued != null && issued.contains(new String(password, StandardCharsets.UTF_8));
                }
            }
        };
        IAuthorizatorPolicy policy = new IAuthorizatorPolicy() {
            @Override
            public boolean canWrite(Topic topic, String user, String client) {
                return false; // only the server publishes
            }

            @Override
            public boolean canRead(Topic topic, String user, String client) {
                return user != null && user.startsWith("u")
                        && topic.toString().startsWith(TOPIC_ROOT + user.substring(1) + "/");
            }
        };
        broker.startServer(new MemoryConfig(p), Collections.emptyList(), null, auth, policy);
    }

    /** Answers the protobuf bytes for a chat path, null when the path is not one of them. */
    byte[] handle(Req r) {
        switch (r.path) {
        case "/afanty/login": return login(r);
        case "/afanty/send": return send(r);
        case "/afanty/accountinfo": return accountInfo(r);
        case "/afanty/received": return received(r);
        case "/afanty/offlines": return offlines(r);
        default: return null;
        }
    }

    /** Undelivered messages are published again on /afanty/offlines; this says if mid was acknowledged. */
    boolean delivered(String mid) {
        JSONObject m = st.message(mid);
        return m != null && m.getBooleanValue("delivered");
    }

    /** No or wrong credentials: null, which the server answers with http 403. */
    private byte[] login(Req r) {
        JSONObject u = st.session(r.p("z_key"), r.p("z_ticket"));
        if (u == null) {
            return null;
        }
        String uid = u.getString("uid");
        String user = "u" + uid;
        byte[] b = new byte[12];
        random.nextBytes(b);
        String pass = Store.hex(b);
        synchronized (mqttPasswords) {
            mqttPasswords.computeIfAbsent(user, k -> new HashSet<String>()).add(pass);
        }
        return Output.login.newBuilder()
                .setHost(ip)
                .setPort(String.valueOf(MQTT_PORT))
                .setTopic(TOPIC_ROOT + uid + "/#")
                .addAuth(Output.login.authInfo.newBuilder().setUser(user).setPass(pass))
                .addUser(Output.login.userInfo.newBuilder()
                        .setUid(uid)
                        .setName(u.getString("name"))
                        .setAvator(u.getString("avator")))
                .build().toByteArray();
    }

    private byte[] send(Req r) {
        Output.sendMsg.Builder out = Output.sendMsg.newBuilder()
                .setTimespan(String.valueOf(System.currentTimeMillis() / 1000));
        JSONObject from = st.session(r.p("z_key"), r.p("z_ticket"));
        if (from == null) {
            return out.setErrorno(1).build().toByteArray();
        }
        String tid = r.p("tid");
        String etype = r.p("etype");
        String eid = r.p("eid");
        if (st.user(tid) == null) {
            return out.setErrorno(2).build().toByteArray();
        }
        if (r.p("msg").isEmpty()) {
            return out.setErrorno(3).build().toByteArray();
        }
        // etype is one character and eid fits the two-digit length of the topic's last level
        if (etype.length() != 1 || eid.length() > 99 || (etype + eid).matches(".*[/+#].*")) {
            return out.setErrorno(4).build().toByteArray();
        }
        JSONObject m = new JSONObject(true);
        m.put("mid", String.valueOf(nextMid.getAndIncrement()));
        m.put("from", from.getString("uid"));
        m.put("to", tid);
        m.put("msg", r.p("msg"));
        m.put("etype", etype);
        m.put("eid", eid);
        m.put("timespan", out.getTimespan());
        m.put("delivered", false);
        st.messages.add(m);
        publish(m);
        return out.setErrorno(0).setMid(m.getString("mid")).build().toByteArray();
    }

    /** uid by POST (with the caller's credentials, which must then be right) or by GET query. */
    private byte[] accountInfo(Req r) {
        Output.accountInfo.Builder out = Output.accountInfo.newBuilder();
        if ((r.has("z_key") || r.has("z_ticket")) && st.session(r.p("z_key"), r.p("z_ticket")) == null) {
            return out.setErrorno(1).build().toByteArray();
        }
        JSONObject u = st.user(r.p("uid"));
        if (u == null) {
            return out.setErrorno(2).build().toByteArray();
        }
        String shop = "";
        for (JSONObject s : st.shopsOf(u.getString("uid"))) {
            shop = s.getString("name");
            break;
        }
        return out.setErrorno(0)
                .addUser(Output.accountInfo.userInfo.newBuilder()
                        .setUid(u.getString("uid"))
                        .setName(u.getString("name"))
                        .setAvator(u.getString("avator"))
                        .setShop(shop)
                        .setBrand(u.getString("brand") == null ? "" : u.getString("brand")))
                .build().toByteArray();
    }

    private byte[] received(Req r) {
        Output.received.Builder out = Output.received.newBuilder();
        JSONObject u = st.session(r.p("z_key"), r.p("z_ticket"));
        JSONObject m = st.message(r.p("mid"));
        if (u == null || m == null || !u.getString("uid").equals(m.getString("to"))) {
            return out.setErrorno(1).build().toByteArray();
        }
        m.put("delivered", true);
        return out.setErrorno(0).build().toByteArray();
    }

    private byte[] offlines(Req r) {
        Output.offlines.Builder out = Output.offlines.newBuilder();
        JSONObject u = st.session(r.p("z_key"), r.p("z_ticket"));
        if (u == null) {
            return out.setErrorno(1).build().toByteArray();
        }
        for (JSONObject m : st.messages) {
            if (u.getString("uid").equals(m.getString("to")) && !m.getBooleanValue("delivered")) {
                publish(m);
            }
        }
        return out.setErrorno(0).build().toByteArray();
    }

    private void publish(JSONObject m) {
        String eid = m.getString("eid");
        String topic = TOPIC_ROOT + m.getString("to") + "/" + m.getString("from") + "/" + m.getString("mid") + "/"
                + m.getString("timespan") + "/" + m.getString("etype") + String.format("%02d", eid.length()) + eid;
        broker.internalPublish(MqttMessageBuilders.publish()
                .topicName(topic)
                .retained(false)
                .qos(MqttQoS.AT_LEAST_ONCE)
                .payload(Unpooled.copiedBuffer(m.getString("msg").getBytes(StandardCharsets.UTF_8)))
                .build(), "stand-in");
    }
}
