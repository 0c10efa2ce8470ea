/*
 * Tests that the gateway starts from the settings file given as its first argument. A device code
 * listed in nodes.json gets "loginok", is reported online to the platform stub and is cached with
 * its protocol, while a code the stub does not know gets no reply. A malformed settings file must
 * not make either main method throw.
 */
package com.alrifen.iot;

import static com.alrifen.iot.TestServer.device;
import static com.alrifen.iot.TestServer.read;
import static com.alrifen.iot.TestServer.readStr;
import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alrifen.iot.common.Cache;
import com.alrifen.iot.common.Code;
import com.alrifen.iot.common.Constants;
import com.alrifen.iot.mqtt.MqttService;
import com.alrifen.iot.server.MainServer;
import com.alrifen.iot.server.MinaServer;
import com.alrifen.iot.utils.PropertiesUtil;

import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import platform.PlatformStub;

class ServerStartTest {

    /**
     * TestServer.start is guarded by a flag, so the broker, platform stub and gateway start once
     * however many test classes call it.
     */
    @BeforeAll
    static void start() throws Exception {
        TestServer.start();
    }

    @Test
    void listensOnThePortOfTheFileAndLogsKnownDevicesIn() throws Exception {
        // The MQTT client must already be connected when TestServer.start returns, because the
        // broker is started before MinaServer.main.
        assertTrue(MqttService.client.isConnected());
        // config.properties says 9000; the file given as first argument says 19000
        try (Socket device = device("ming_start")) {
            assertEquals("loginok", readStr(device));
            // PlatformStub.status holds the last status posted for each code, so online here means
            // the gateway reported the login to the platform.
            assertEquals(Code.IOT_NODE_STATUS.online, PlatformStub.status.get("ming_start"));
            assertEquals("ProtocalMing", Cache.nodeIdsessionMap.get("ming_start").getAttribute(Constants.PROTOCOL_CATEGORY));
        }
        try (Socket unknown = device("nobody")) {
            // The stub answers 404 for "nobody", which is absent from nodes.json, so the server is
            // expected to close the connection unanswered; read gives null on end of stream or a
            // socket error.
            assertNull(read(unknown));
        }
    }

    @Test
    void aBadSettingsFileIsReportedAndASettingIsReadFromTheFileAskedFor() throws Exception {
        Path bad = Files.createTempFile("bad", ".properties");
        Files.writeString(bad, "iot.port=abc\n");
        // as in a new JVM, where the logger is not yet assigned
        MinaServer.LOGGER = null;
        // A non-numeric iot.port must be reported, not thrown out of either main method.
        assertDoesNotThrow(() -> MinaServer.main(new String[]{bad.toString()}));
        assertDoesNotThrow(() -> MainServer.main(new String[]{bad.toString()}));
        // config.properties is loaded already
        assertEquals("19000", PropertiesUtil.getProperty("iot.port", "src/test/resources/test.properties"));
    }
}
