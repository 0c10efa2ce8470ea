/*
 * Drives the running gateway through raw TCP and UDP sockets, as devices would. It checks that a
 * second connection can be linked to a logged-in device with a salted MD5 token, that the
 * heartbeat closes silent sessions, and that logout reports the node offline and removes its cache
 * entries. It also checks that a UDP device is polled and its reading reaches the platform stub.
 * Each test uses its own device codes, because all tests share one server and one PlatformStub.
 */
package com.alrifen.iot;

import static com.alrifen.iot.TestServer.await;
import static com.alrifen.iot.TestServer.device;
import static com.alrifen.iot.TestServer.hex;
import static com.alrifen.iot.TestServer.read;
import static com.alrifen.iot.TestServer.readStr;
import static com.alrifen.iot.TestServer.readings;
import static com.alrifen.iot.TestServer.send;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alrifen.iot.common.Cache;
import com.alrifen.iot.common.Code;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HexFormat;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import platform.PlatformStub;

class SessionTest {

    @BeforeAll
    static void start() throws Exception {
        TestServer.start();
    }

    /**
     * Builds "code,token", where the token is the first 6 hex digits of the MD5 of the code
     * followed by "testsalt". For example, "ming_pass" hashes "ming_passtestsalt". The test
     * expects the server to accept exactly this token.
     */
    private static String link(String code) throws Exception {
        return code + "," + HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest((code + "testsalt").getBytes())).substring(0, 6);
    }

    @Test
    void passThroughLinksASecondConnectionToTheDevice() throws Exception {
        // device(null) sends no login, so the first bytes on link, second and idle are link
        // requests rather than logins.
        try (Socket device = device("ming_pass"); Socket link = device(null); Socket second = device(null); Socket idle = device(null)) {
            assertEquals("loginok", readStr(device));
            send(link, link("ming_pass").getBytes());
            assertEquals("success", readStr(link));
            send(second, link("ming_pass").getBytes());
            // Only one link per device is accepted, so a second request for ming_pass is refused.
            assertEquals("failure", readStr(second));
            send(idle, link("ming_idle").getBytes());
            // ming_idle has no logged-in session to link to.
            assertEquals("failure", readStr(idle));

            // Once linked, bytes pass unchanged in both directions, including text shaped like a
            // protocol frame.
            send(link, "S1:0*1E".getBytes());
            assertEquals("S1:0*1E", readStr(device));
            send(device, "raw reply".getBytes());
            assertEquals("raw reply", readStr(link));
            link.close();
            // Closing the link also closes the device connection, so the device reads end of
            // stream.
            assertNull(read(device));
        }
    }

    @Test
    void heartbeatClosesASilentSessionAndKeepsABusyOne() throws Exception {
        // a node without a frequency, which the heartbeat visits before fyzn_hb, is not idle-checked
        try (Socket silent = device("fyzn_hb"); Socket busy = device("fyzn_live");
             Socket noFrequency = device("##0101QN=1;ST=22;CN=2011;MN=HJ_nofreq;CP=&&a01001-Rtd=1&&4C81\r\n")) {
            // Waits up to 5 s for all three sessions to be cached, and fails the test otherwise.
            await(() -> Cache.nodeIdsessionMap.containsKey("fyzn_hb") && Cache.nodeIdsessionMap.containsKey("fyzn_live")
                    && Cache.nodeIdsessionMap.containsKey("HJ_nofreq"), 5);
            // frequency 1 s: silent longer than 21 s is closed at the next 10 s check
            long end = System.currentTimeMillis() + 45000;
            // The busy device sends every 3 s, well inside the 21 s limit. The 45 s cap leaves
            // room for that limit plus the wait for the next check.
            while (Cache.nodeIdsessionMap.containsKey("fyzn_hb") && System.currentTimeMillis() < end) {
                send(busy, "Q".getBytes());
                assertEquals("A", readStr(busy));
                Thread.sleep(3000);
            }
            assertNull(read(silent));
            assertTrue(Cache.nodeIdsessionMap.containsKey("fyzn_live") && Cache.nodeIdsessionMap.containsKey("HJ_nofreq"));
        }
    }

    @Test
    void logoutReportsTheNodeOfflineAndStopsItsPoller() throws Exception {
        try (Socket modbus = device("mb_logout"); Socket yw = device("yw_logout")) {
            // Waiting for the poller entry and the session ensures the sockets close only after
            // login has finished. Closing them at the end of the try is the logout.
            await(() -> Cache.timerTaskMap.containsKey("mb_logout") && Cache.nodeIdsessionMap.containsKey("yw_logout"), 5);
        }
        // The stub records offline for any code, so this only waits for the gateway to post it.
        await(() -> Code.IOT_NODE_STATUS.offline.equals(PlatformStub.status.get("mb_logout"))
                && Code.IOT_NODE_STATUS.offline.equals(PlatformStub.status.get("yw_logout")), 5);
        assertTrue(!Cache.nodeIdsessionMap.containsKey("mb_logout") && !Cache.nodeIdsessionMap.containsKey("yw_logout"));
        assertTrue(!Cache.timerTaskMap.containsKey("mb_logout"));
    }

    @Test
    void udpDeviceLogsInIsPolledAndReportsReadings() throws Exception {
        try (DatagramSocket device = new DatagramSocket()) {
            device.setSoTimeout(8000);
            device.connect(new InetSocketAddress("localhost", TestServer.UDP_PORT));
            // The login datagram is just the 6 bytes of the device code.
            device.send(new DatagramPacket("yw_udp".getBytes(), 6));
            DatagramPacket poll = new DatagramPacket(new byte[64], 64);
            device.receive(poll);
            // The poll request is compared byte for byte, trimmed to the datagram's length, since
            // the receive buffer is 64 bytes.
            assertArrayEquals(hex("77 07 00000009 04 14"), Arrays.copyOf(poll.getData(), poll.getLength()));
            byte[] reply = hex("77 13 00000009 84 00 123456 01 005000 00 2550 87 00");
            device.send(new DatagramPacket(reply, reply.length));
            // readings waits up to 10 s for 4 readings and keys them as
            // "sensor_device_id:port_id". The stub keeps readings only from nodes it holds online,
            // so this also shows the UDP login was reported.
            assertEquals(25.5f, readings("yw_udp", 4).get("9:2").getFloatValue("sdata"));
        }
    }
}
