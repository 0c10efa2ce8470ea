package com.alrifen.iot;

import static com.alrifen.iot.TestServer.device;
import static com.alrifen.iot.TestServer.read;
import static com.alrifen.iot.TestServer.readStr;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alrifen.iot.common.Cache;
import com.alrifen.iot.common.Code;
import com.alrifen.iot.mqtt.MqttService;

import java.net.Socket;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import platform.PlatformStub;

class ServerStartTest {

    @BeforeAll
    static void start() throws Exception {
        TestServer.start();
    }

    @Test
    void listensOnThePortOfTheFileAndLogsKnownDevicesIn() throws Exception {
        assertTrue(MqttService.client.isConnected());
        // config.properties says 9000; the file given as first argument says 19000
        try (Socket device = device("ming_start")) {
            assertEquals("loginok", readStr(device));
            assertEquals(Code.IOT_NODE_STATUS.online, PlatformStub.status.get("ming_start"));
            assertEquals("ProtocalMing", Cache.nodeIdsessionMap.get("ming_start").getAttribute("ProtocolCategory"));
        }
        try (Socket unknown = device("nobody")) {
            assertNull(read(unknown));
        }
    }
}
