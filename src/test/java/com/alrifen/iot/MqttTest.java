/*
 * End-to-end tests of the MQTT side against the server and broker run by TestServer: a test client
 * named platform publishes commands and reads the mirrored debug traffic, while plain sockets act
 * as devices. They cover a control command reaching a device, debug mirroring and its expiry,
 * delivery of transmitted data, offline reporting, and recovery after the broker restarts.
 */
package com.alrifen.iot;

import static com.alrifen.iot.TestServer.device;
import static com.alrifen.iot.TestServer.hex;
import static com.alrifen.iot.TestServer.read;
import static com.alrifen.iot.TestServer.readStr;
import static com.alrifen.iot.TestServer.send;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.alibaba.fastjson.JSON;
import com.alrifen.iot.common.Cache;
import com.alrifen.iot.mqtt.MqttService;
import com.alrifen.iot.service.impl.task.SysHealthExam;

import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class MqttTest {
    private MqttClient platform;

    @BeforeAll
    static void start() throws Exception {
        TestServer.start();
    }

    @BeforeEach
    void connect() throws Exception {
        // A fresh client for each test; the server's own MqttService.client is a separate
        // connection to the same broker on port 11883.
        platform = new MqttClient("tcp://localhost:11883", "platform", new MemoryPersistence());
        platform.connect();
    }

    @AfterEach
    void disconnect() throws Exception {
        platform.disconnect();
    }

    @Test
    void commandOnTheLpmTopicReachesTheDeviceInItsFrame() throws Exception {
        // The ming device's "loginok" must be read before the command so that the reply is not
        // mixed with it.
        try (Socket device = device("ming_mq")) {
            assertEquals("loginok", readStr(device));
            // QoS 1 and not retained; the fields 1,0,7 reach the device as the frame S1:0*7E.
            platform.publish("/lpm/lpmtest", "cmd:control,ming_mq,1,0,7".getBytes(), 1, false);
            assertEquals("S1:0*7E", readStr(device));
        }
    }

    @Test
    void transmitTopicMirrorsTrafficWritesToTheDeviceAndReportsOfflineOnes() throws Exception {
        BlockingQueue<String> debug = new LinkedBlockingQueue<>();
        // Collects every message under /sys/debug/ as "topic payload"; the queue lets the test
        // wait with a timeout.
        platform.subscribe("/sys/debug/#", (topic, message) -> debug.add(topic + " " + message));
        try (Socket device = device("ming_dbg")) {
            assertEquals("loginok", readStr(device));
            platform.publish("/transmit/device", "{\"messageType\":1,\"deviceCode\":\"ming_dbg\"}".getBytes(), 1, false);
            // The publish is handled asynchronously, so the test waits for the debug entry before
            // sending traffic; traffic sent earlier would not be mirrored.
            TestServer.await(() -> Cache.deviceMap.containsKey("ming_dbg"), 5);
            send(device, "S1:0*1E".getBytes());
            assertEquals("rok", readStr(device));
            // Split at the first space only, because the payload JSON may contain spaces; the
            // device's ASCII text appears under askii.
            String[] mirrored = debug.poll(5, TimeUnit.SECONDS).split(" ", 2);
            assertEquals("/sys/debug/ming_dbg", mirrored[0]);
            assertEquals("S1:0*1E", JSON.parseObject(mirrored[1]).getString("askii"));

            // With dataType 1, the spaced hex string reaches the device as eight raw bytes.
            platform.publish("/transmit/device", "{\"messageType\":2,\"deviceCode\":\"ming_dbg\",\"dataType\":1,\"data\":\"01 03 00 00 00 01 84 0A\"}".getBytes(), 1, false);
            assertArrayEquals(hex("010300000001840A"), read(device));
            // Any other dataType sends the text unchanged.
            platform.publish("/transmit/device", "{\"messageType\":2,\"deviceCode\":\"ming_dbg\",\"dataType\":0,\"data\":\"hello\"}".getBytes(), 1, false);
            assertEquals("hello", readStr(device));
            // ming_gone never logged in, so instead of a write the server publishes "error" on
            // that device's debug topic.
            platform.publish("/transmit/device", "{\"messageType\":2,\"deviceCode\":\"ming_gone\",\"dataType\":0,\"data\":\"hello\"}".getBytes(), 1, false);
            assertEquals("/sys/debug/ming_gone error", debug.poll(5, TimeUnit.SECONDS));

            // three minutes on, SysHealthExam drops the entry and the mirroring stops
            Cache.deviceMap.put("ming_dbg", System.currentTimeMillis() - 3 * 60 * 1000 - 1000);
            // Runs one health-check pass on the test thread.
            new SysHealthExam().run();
            send(device, "S1:0*2E".getBytes());
            assertEquals("rok", readStr(device));
            // The device still gets "rok", but nothing is mirrored within one second.
            assertNull(debug.poll(1, TimeUnit.SECONDS));
        }
    }

    @Test
    void sysHealthExamReconnectsAndResubscribesAfterTheBrokerWasLost() throws Exception {
        // Stopping the broker with the test client still attached is avoided; the client is
        // reconnected before the end so that @AfterEach can disconnect it.
        platform.disconnect();
        TestServer.broker.stopServer();
        // Waits up to 10 s for the server's client to notice the lost connection, so the health
        // check sees a real disconnect.
        TestServer.await(() -> !MqttService.client.isConnected(), 10);
        TestServer.startBroker();
        // This pass is expected to reconnect and resubscribe the server's client.
        new SysHealthExam().run();
        TestServer.await(() -> MqttService.client.isConnected(), 10);
        platform.connect();
        // Reuses the first test's steps; the command arrives only if the subscription to
        // /lpm/lpmtest was renewed.
        commandOnTheLpmTopicReachesTheDeviceInItsFrame();
    }
}
