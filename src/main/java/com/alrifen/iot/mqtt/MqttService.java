/*
 * Holds one MQTT client in a static field shared by all callers: the constructor builds it with
 * in-memory persistence, installs MessageCallback to handle incoming messages, and connects.
 * subscribe must follow a successful connect, and connect and subscribe can be called again later
 * on the same client to recover a lost session. Broker errors (MqttException) are logged and not
 * rethrown, so callers see a failure only through the client's state.
 */
package com.alrifen.iot.mqtt;

import com.alrifen.iot.common.Config;
import com.alrifen.iot.utils.ObjectUtil;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @Description MQTT 客户端: 订阅平台指令, 发布调试数据
 */
public class MqttService {

    public static final Logger LOGGER = LoggerFactory.getLogger(MqttService.class);

    public static MqttClient client = null;

    public MqttService() {
        try {
            // If this throws, client keeps its earlier value, which is null on first construction.
            client = new MqttClient(Config.IOT_MQTT_HOST, Config.IOT_MQTT_CLIENTID, new MemoryPersistence());
            client.setCallback(new MessageCallback());
            connect();
        } catch (MqttException e) {
            LOGGER.error("mqtt client error:" + e.getMessage());
        }
    }

    public static void connect() {
        // Fresh options on each call; credentials are sent only when a username is configured, and
        // then the password must be non-null for toCharArray.
        MqttConnectOptions options = new MqttConnectOptions();
        if (ObjectUtil.isNotEmpty(Config.IOT_MQTT_USERNAME)) {
            options.setUserName(Config.IOT_MQTT_USERNAME);
            options.setPassword(Config.IOT_MQTT_PASSWORD.toCharArray());
        }
        try {
            client.connect(options);
            LOGGER.info("mqtt connected to " + Config.IOT_MQTT_HOST);
        } catch (MqttException e) {
            LOGGER.error("mqtt connect " + Config.IOT_MQTT_HOST + " error:" + e.getMessage());
        }
    }

    public static void subscribe() {
        try {
            // IOT_MQTT_TOPIC is a comma-separated list, e.g. "a,b" subscribes to two topics, each
            // with Paho's default QoS 1; parts are not trimmed, so "a, b" would subscribe to " b".
            client.subscribe(Config.IOT_MQTT_TOPIC.split(","));
        } catch (MqttException e) {
            LOGGER.error("mqtt subscribe error:" + e.getMessage());
        }
    }

    public static void pubMessage(String message, String topic) {
        try {
            // The payload uses the platform default charset; a new MqttMessage has QoS 1 and is
            // not retained.
            client.publish(topic, new MqttMessage(message.getBytes()));
        } catch (MqttException e) {
            LOGGER.error("mqtt publish error:" + e.getMessage());
        }
    }
}
