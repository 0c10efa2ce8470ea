/*
 * Receives MQTT events: each incoming message becomes a MessageHandler task on the MINA server
 * thread pool, and every successful connect subscribes again.
 */
package com.alrifen.iot.mqtt;

import com.alrifen.iot.server.MinaServer;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @Description MQTT回调类
 */


public class MessageCallback implements MqttCallbackExtended {

    private static Logger LOGGER = LoggerFactory.getLogger(MqttService.class);


    @Override
    public void connectionLost(Throwable throwable) {
    }

    @Override
    public void deliveryComplete(IMqttDeliveryToken iMqttDeliveryToken) {

    }

    /**
     * The payload is passed both as raw bytes and as text decoded with the platform default
     * charset; the work runs on the pool, not on the MQTT callback thread.
     */
    @Override
    public void messageArrived(String topic, MqttMessage mqttMessage) throws Exception {
        //处理收到的消息
        MinaServer.threadPool.execute(new MessageHandler(mqttMessage.getPayload(), new String(mqttMessage.getPayload()), topic));
    }

    @Override
    public void connectComplete(boolean b, String s) {
        // connectComplete runs after first connects and reconnects alike, so subscriptions are
        // restored after each reconnect.
        MqttService.subscribe();
    }
}
