/*
 * Drives the server end to end over TCP sockets, one test per device protocol: HJ212 text frames,
 * YinTlink, ming, yw, Modbus RTU and Modbus TCP, plus platform control and reset commands.
 * TestServer.device opens a socket and sends its argument as the first message; the test then
 * plays the device by reading polls and writing replies. It checks what PlatformStub recorded
 * through readings, keyed like "1:0". device(null) opens a socket without a login, which acts as
 * the platform.
 */
package com.alrifen.iot;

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

import com.alibaba.fastjson.JSONObject;
import com.alrifen.iot.bean.IotNodeInfoBO;
import com.alrifen.iot.common.Cache;
import com.alrifen.iot.common.Code;

import java.io.ByteArrayOutputStream;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HexFormat;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import platform.PlatformStub;

class ProtocolTest {

    @BeforeAll
    static void start() throws Exception {
        TestServer.start();
    }

    /**
     * A missing key throws NullPointerException here, so a wrong port in an assertion fails loudly
     * instead of comparing against 0.
     */
    private static float sdata(Map<String, JSONObject> readings, String sensorPort) {
        return readings.get(sensorPort).getFloatValue("sdata");
    }

    /**
     * TCP may deliver a reply in pieces, so reads repeat until at least length bytes have arrived;
     * the last read may overshoot.
     */
    private static byte[] readBytes(Socket socket, int length) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        while (out.size() < length) {
            out.write(TestServer.read(socket));
        }
        return out.toByteArray();
    }

    /** A Modbus TCP reply: the transaction id of the request, then the given bytes. */
    private static byte[] answer(byte[] request, String hex) {
        byte[] rest = hex(hex);
        // Arrays.copyOf keeps the request's first two bytes, the transaction id, and zero-fills
        // the rest before the given bytes overwrite it, e.g. a request starting 00 07 with "0000
        // 0005 01 03 02 FFFE" gives 00 07 00 00 00 05 01 03 02 FF FE.
        byte[] reply = Arrays.copyOf(request, 2 + rest.length);
        System.arraycopy(rest, 0, reply, 2, rest.length);
        return reply;
    }

    @Test
    void hj212FrameLogsInAndReportsItsValuesAtItsDataTime() throws Exception {
        // DataTime uses the current time so that the server keeps it; the next test shows old or
        // future times being replaced.
        String now = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
        String head = "##0101QN=20240101;ST=22;CN=2011;MN=HJ001;CP=&&DataTime=" + now + ";";
        try (Socket device = device(head + "a01001-Rtd=12.5,a01001-Flag=N;a01002-Rtd=60.1,a01002-Flag=N&&4C81\r\n")) {
            // The count passed to readings grows 2, 4, 6 through this test, because each batch
            // adds two more values for HJ001.
            Map<String, JSONObject> readings = readings("HJ001", 2);
            assertEquals(12.5f, sdata(readings, "a01001-Rtd:0"));
            assertEquals(60.1f, sdata(readings, "a01002-Rtd:0"));
            // mtime equals DataTime at whole-second precision, not the time the frame was
            // received.
            assertEquals(new SimpleDateFormat("yyyyMMddHHmmss").parse(now).getTime(), readings.get("a01001-Rtd:0").getLongValue("mtime"));
            // a frame in two pieces is joined
            send(device, (head + "a01001-Rtd=13.5,a01001-Flag=N;").getBytes());
            // The pause makes the two halves arrive as separate reads, which exercises the join.
            Thread.sleep(300);
            send(device, "a01002-Rtd=61.5,a01002-Flag=N&&4C81\r\n".getBytes());
            readings = readings("HJ001", 4);
            assertEquals(13.5f, sdata(readings, "a01001-Rtd:0"));
            assertEquals(61.5f, sdata(readings, "a01002-Rtd:0"));
            // two frames in one read are both taken
            Thread.sleep(300);
            // Both frames go in one write, yet each value is reported.
            send(device, (head + "a01001-Rtd=14.5&&4C81\r\n" + head + "a01002-Rtd=62.5&&4C81\r\n").getBytes());
            readings = readings("HJ001", 6);
            assertEquals(14.5f, sdata(readings, "a01001-Rtd:0"));
            assertEquals(62.5f, sdata(readings, "a01002-Rtd:0"));
        }
    }

    @Test
    void hj212TakesNowForADataTimeOlderThanADayOrAheadOfNow() throws Exception {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
        // Two days back and ten minutes ahead: both are outside what the server keeps, so each
        // mtime must fall between before, one second ahead of the frames, and the moment of the
        // check.
        String old = format.format(new Date(System.currentTimeMillis() - 2 * 24 * 3600 * 1000L));
        String ahead = format.format(new Date(System.currentTimeMillis() + 10 * 60 * 1000L));
        long before = System.currentTimeMillis() - 1000;
        try (Socket device = device("##0101QN=1;ST=22;CN=2011;MN=HJ003;CP=&&DataTime=" + old + ";a01001-Rtd=1&&4C81\r\n")) {
            Thread.sleep(300);
            send(device, ("##0101QN=1;ST=22;CN=2011;MN=HJ003;CP=&&DataTime=" + ahead + ";a01002-Rtd=2&&4C81\r\n").getBytes());
            Map<String, JSONObject> readings = readings("HJ003", 2);
            for (JSONObject reading : readings.values()) {
                long mtime = reading.getLongValue("mtime");
                assertTrue(mtime >= before && mtime <= System.currentTimeMillis());
            }
        }
    }

    @Test
    void yinTlinkReportsValuesAnswersQAndClosesWhenThePlatformSaysOffline() throws Exception {
        try (Socket device = device("fyzn_t1")) {
            // The first message is only the device code; the 300 ms pause lets the login finish
            // before data is sent.
            Thread.sleep(300);
            // Values between S and E are comma separated; position i becomes key "i:i", so 12.5 is
            // 0:0 and 3.4 is 1:1.
            send(device, "S12.5,3.4,E".getBytes());
            Map<String, JSONObject> readings = readings("fyzn_t1", 2);
            assertEquals(12.5f, sdata(readings, "0:0"));
            assertEquals(3.4f, sdata(readings, "1:1"));
            // Q is answered with A.
            send(device, "Q".getBytes());
            assertEquals("A", readStr(device));
            // logging in again takes the place of the old session
            try (Socket again = device("fyzn_t1")) {
                Thread.sleep(300);
                send(again, "Q".getBytes());
                assertEquals("A", readStr(again));
                // The old socket reads null, meaning the server closed the replaced session.
                assertNull(read(device));
                // From here the stub reports the node offline, so the next data frame makes the
                // server close the connection.
                PlatformStub.status.put("fyzn_t1", Code.IOT_NODE_STATUS.offline);
                send(again, "S1.0,E".getBytes());
                assertNull(read(again));
            }
        }
    }

    @Test
    void mingAnswersLoginAndReadingsAndConvertsPositions() throws Exception {
        try (Socket device = device("ming_t1")) {
            // ming acknowledges login with "loginok" and each data frame with "rok".
            assertEquals("loginok", readStr(device));
            // Entries are "sensor:port*value" separated by commas; 3 without a decimal point still
            // parses as 3f.
            send(device, "S1:0*12.5,1:1*3E".getBytes());
            assertEquals("rok", readStr(device));
            Map<String, JSONObject> readings = readings("ming_t1", 2);
            assertEquals(12.5f, sdata(readings, "1:0"));
            assertEquals(3f, sdata(readings, "1:1"));
            // A "lng+lat" value is a position; it is reported as text in str_sdata after
            // conversion from WGS-84 to BD-09.
            send(device, "S1:2*113.1+23.0E".getBytes());
            assertEquals("rok", readStr(device));
            // WGS-84 113.1,23.0 is about 113.1120,23.0031 in BD-09
            String[] bd = readings("ming_t1", 3).get("1:2").getString("str_sdata").split(",");
            assertEquals(113.1120, Double.parseDouble(bd[0]), 0.0005);
            assertEquals(23.0031, Double.parseDouble(bd[1]), 0.0005);
        }
    }

    @Test
    void ywPollsEachAddressAndDecodesItsReply() throws Exception {
        try (Socket device = device("yw_t1")) {
            // one read frame for each distinct address, 7 and 8, with its sum
            assertArrayEquals(hex("77 07 00000007 04 12 77 07 00000008 04 13"), readBytes(device, 16));
            // One reply for address 7 yields four values, at ports 0 to 3.
            send(device, hex("77 13 00000007 84 00 123456 01 005000 00 2550 87 00"));
            Map<String, JSONObject> readings = readings("yw_t1", 4);
            assertEquals(12.3456f, sdata(readings, "7:0"));
            assertEquals(-0.5f, sdata(readings, "7:1"));
            assertEquals(25.5f, sdata(readings, "7:2"));
            assertEquals(87f, sdata(readings, "7:3"));
        }
        // a node without a frequency is polled every 2 s
        try (Socket device = device("yw_nofreq")) {
            // Address 5 gives a sum of 07+05+04 = 0x10.
            assertArrayEquals(hex("77 07 00000005 04 10"), read(device));
        }
    }

    @Test
    void modbusRtuPollsEachSensorWithItsCrcAndDecodesEachType() throws Exception {
        // Port numbers equal the start register in decimal, e.g. 000A is port 10 and 0012 is port
        // 18; FFFE and FFFFFFFE read as ints give -2, FFFEFFFF word-swapped is FFFFFFFE and so
        // also -2, and 80000000 read unsigned gives 2147483648.
        String[][] pollsAndReplies = {
                {"01 03 0000 0001 840A", "01 03 02 0005"},              // default: unsigned word
                {"01 03 000A 0001 A408", "01 03 02 FFFE"},              // int
                {"01 03 000B 0002", "01 03 04 41480000"},               // float ABCD
                {"01 03 000C 0002", "01 03 04 00004148"},               // float CDAB
                {"01 03 000D 0002", "01 03 04 00004841"},               // float DCBA
                {"01 03 000E 0002", "01 03 04 48410000"},               // float BADC
                {"01 03 000F 0002", "01 03 04 80000000"},               // uint32
                {"01 03 0010 0002", "01 03 04 FFFEFFFF"},               // int32 CDAB
                {"01 01 0011 0001", "01 01 01 01"},                     // coil
                {"01 03 0012 0002", "01 03 04 FFFFFFFE"}};              // int32
        try (Socket device = device("mb_rtu")) {
            for (String[] pollAndReply : pollsAndReplies) {
                byte[] poll = read(device);
                byte[] expected = hex(pollAndReply[0]);
                // Only the prefix is compared because some expected polls leave out the CRC; the
                // first two include it, e.g. 84 0A after 01 03 0000 0001.
                assertArrayEquals(expected, Arrays.copyOf(poll, expected.length));
                // Two zero bytes sit where the reply CRC would go.
                send(device, hex(pollAndReply[1] + "0000"));
            }
            Map<String, JSONObject> readings = readings("mb_rtu", 10);
            assertEquals(5f, sdata(readings, "1:0"));
            assertEquals(-2f, sdata(readings, "1:10"));
            // Ports 11 to 14 read 12.5 through each of the four float orders.
            for (int port = 11; port <= 14; port++) {
                assertEquals(12.5f, sdata(readings, "1:" + port));
            }
            assertEquals(2147483648f, sdata(readings, "1:15"));
            assertEquals(-2f, sdata(readings, "1:16"));
            assertEquals(1f, sdata(readings, "1:17"));
            assertEquals(-2f, sdata(readings, "1:18"));
            // a GPS line goes to the sensor of type 90
            send(device, "GPS:23.0513,112.9528\r\n".getBytes());
            // Waits up to 10 s and matches the GPS value by its text rather than by port.
            TestServer.await(() -> PlatformStub.readings.stream().anyMatch(r -> "23.0513,112.9528".equals(r.getString("str_sdata"))), 10);
        }
    }

    @Test
    void modbusRtuBlockReadGivesEachMatchingSensorItsValue() throws Exception {
        try (Socket device = device("mb_block")) {
            // The first block reads 4 registers from 0; only the first 6 bytes are compared,
            // leaving out the CRC.
            assertArrayEquals(hex("01 03 0000 0004"), Arrays.copyOf(read(device), 6));
            // Sensors map to registers by offset: FFFE at 0 is -2, the float at registers 1 and 2
            // decodes to 12.5, and 012C at 3 is 300.
            send(device, hex("01 03 08 FFFE 00004148 012C 0000"));
            assertArrayEquals(hex("02 01 0000 0008"), Arrays.copyOf(read(device), 6));
            // A block of 8 coils from unit 2: data byte 0x21 sets bits 0 and 5, so ports 0 and 5
            // read 1 and port 1 reads 0.
            send(device, hex("02 01 01 21 0000"));
            // 64 registers: a byte count over 127
            assertArrayEquals(hex("03 03 0000 0040"), Arrays.copyOf(read(device), 6));
            // Byte count 0x80 is 128 for 64 registers; register 63 holds 0x0040, which is 64,
            // followed by a zero CRC.
            send(device, hex("03 03 80" + "00".repeat(126) + "0040 0000"));
            Map<String, JSONObject> readings = readings("mb_block", 7);
            assertEquals(64f, sdata(readings, "3:63"));
            assertEquals(-2f, sdata(readings, "1:0"));
            assertEquals(12.5f, sdata(readings, "1:1"));
            assertEquals(300f, sdata(readings, "1:3"));
            assertEquals(1f, sdata(readings, "2:0"));
            assertEquals(0f, sdata(readings, "2:1"));
            assertEquals(1f, sdata(readings, "2:5"));
        }
    }

    @Test
    void modbusTcpPollsEachSensorOverMbapAndDecodesItsReply() throws Exception {
        // For function 03 the port is the register address plus 40001, so 0000 is 40001 and 0004
        // is 40005; the coil at 0002 is port 3, the address plus 1.
        String[][] pollsAndReplies = {
                {"0000 0006 01 03 0000 0002", "0000 0007 01 03 04 41480000"},
                {"0000 0006 01 03 0004 0001", "0000 0005 01 03 02 FFFE"},
                {"0000 0006 01 01 0002 0001", "0000 0004 01 01 01 01"}};
        try (Socket device = device("mbtcp_t1")) {
            for (String[] pollAndReply : pollsAndReplies) {
                byte[] poll = read(device);
                // Bytes 0 and 1 hold the transaction id the server chose, so the comparison starts
                // at byte 2; 0006 is the MBAP length covering unit, function, address and count.
                assertArrayEquals(hex(pollAndReply[0]), Arrays.copyOfRange(poll, 2, poll.length));
                // answer echoes that transaction id.
                send(device, answer(poll, pollAndReply[1]));
            }
            Map<String, JSONObject> readings = readings("mbtcp_t1", 3);
            assertEquals(12.5f, sdata(readings, "1:40001"));
            assertEquals(-2f, sdata(readings, "1:40005"));
            assertEquals(1f, sdata(readings, "1:3"));
        }
    }

    @Test
    void modbusTcpBlockReadMapsRegistersAndCoilsToSensorPorts() throws Exception {
        try (Socket device = device("mbtcp_block")) {
            byte[] poll = read(device);
            assertArrayEquals(hex("0000 0006 01 03 0000 0005"), Arrays.copyOfRange(poll, 2, poll.length));
            // A block of 5 registers: 0800 at 40001 is 2048, FFFE at 40002 is -2, FFFFFFFE over
            // 40003 and 40004 is -2, and 012C at 40005 is 300.
            send(device, answer(poll, "0000 000D 01 03 0A 0800 FFFE FFFFFFFE 012C"));
            poll = read(device);
            assertArrayEquals(hex("0000 0006 02 01 0000 0008"), Arrays.copyOfRange(poll, 2, poll.length));
            // 0x21 sets coil bits 0 and 5, which appear as ports 2:1 and 2:6.
            send(device, answer(poll, "0000 0004 02 01 01 21"));
            // 64 registers: a frame over 133 bytes
            poll = read(device);
            assertArrayEquals(hex("0000 0006 03 03 0000 0040"), Arrays.copyOfRange(poll, 2, poll.length));
            // MBAP length 0x83 is 131 bytes: unit, function, count and 128 data bytes, so the
            // whole frame is 137 bytes.
            send(device, answer(poll, "0000 0083 03 03 80" + "00".repeat(126) + "0040"));
            // a GPS reply shorter than 79 bytes
            poll = read(device);
            String gps = "$GPRMC,081836,A,2303.0780,N,11257.1690,E";
            // Length 0x2B, or 43, is three header bytes plus the 40 text bytes of the sentence;
            // 2303.0780 N is 23 + 3.0780/60 = 23.0513 and 11257.1690 E is 112 + 57.1690/60 ≈
            // 112.9528 before the BD-09 conversion.
            send(device, answer(poll, "0000 002B 04 03 28" + HexFormat.of().formatHex(gps.getBytes())));
            Map<String, JSONObject> readings = readings("mbtcp_block", 8);
            assertEquals(64f, sdata(readings, "3:40064"));
            String[] bd = readings.get("4:40001").getString("str_sdata").split(",");
            assertEquals(112.9645, Double.parseDouble(bd[0]), 0.0005);
            assertEquals(23.0543, Double.parseDouble(bd[1]), 0.0005);
            assertEquals(2048f, sdata(readings, "1:40001"));
            assertEquals(-2f, sdata(readings, "1:40002"));
            assertEquals(-2f, sdata(readings, "1:40003"));
            assertEquals(300f, sdata(readings, "1:40005"));
            assertEquals(1f, sdata(readings, "2:1"));
            assertEquals(1f, sdata(readings, "2:6"));
        }
    }

    @Test
    void controlOverTcpReachesEachDeviceInItsProtocolsFrame() throws Exception {
        // The null-login socket sends commands with the IOT_SERVER_LPM: prefix, as the platform
        // would.
        try (Socket ming = device("ming_ctl"); Socket yinTlink = device("fyzn_ctl"); Socket yw = device("yw_ctl");
             Socket rtu = device("mb_ctl"); Socket tcp = device("mbtcp_ctl"); Socket platform = device(null)) {
            assertEquals("loginok", readStr(ming));
            // Gives the other devices time to log in, since only ming sends an acknowledgement to
            // wait on.
            Thread.sleep(500);
            send(platform, "IOT_SERVER_LPM:control,ming_ctl,1,0,5".getBytes());
            assertEquals("S1:0*5E", readStr(ming));
            send(platform, "IOT_SERVER_LPM:control,fyzn_ctl,1,0,5".getBytes());
            // The same control fields become "FY_02_1:5" for YinTlink.
            assertEquals("FY_02_1:5", readStr(yinTlink));
            send(platform, "IOT_SERVER_LPM:control,yw_ctl,7,3".getBytes());
            // yw write frame: the sum after 77 is 08+07+05+03 = 0x17.
            assertArrayEquals(hex("77 08 00000007 05 03 17"), read(yw));
            send(platform, "IOT_SERVER_LPM:control,mb_ctl,1,6,300".getBytes());
            byte[] write = read(rtu);
            // Function 06 writes 300 (012C) to register 6 followed by its CRC; echoing the frame
            // back is recorded as the reading for port 6.
            assertArrayEquals(hex("01 06 0006 012C 6986"), write);
            send(rtu, write);
            assertEquals(300f, sdata(readings("mb_ctl", 1), "1:6"));
            // An fcode override of 05 writes a coil instead, with value 1 sent as FF00.
            send(platform, "IOT_SERVER_LPM:control,mb_ctl,1,5,1,{\"fcode\":\"05\"}".getBytes());
            write = read(rtu);
            assertArrayEquals(hex("01 05 0005 FF00 9C3B"), write);
            send(rtu, write);
            assertEquals(1f, sdata(readings("mb_ctl", 2), "1:5"));
            send(platform, "IOT_SERVER_LPM:control,mbtcp_ctl,1,40003,300".getBytes());
            write = read(tcp);
            // Port 40003 maps to register 0002, that is 40003 - 40001.
            assertArrayEquals(hex("0000 0006 01 06 0002 012C"), Arrays.copyOfRange(write, 2, write.length));
            send(tcp, write);
            assertEquals(300f, sdata(readings("mbtcp_ctl", 1), "1:40003"));
        }
    }

    @Test
    void resetReadsTheNodeAgainFromThePlatform() throws Exception {
        String now = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
        try (Socket device = device("##0101QN=1;ST=22;CN=2011;MN=HJ002;CP=&&DataTime=" + now + ";a01001-Rtd=1&&4C81\r\n");
             Socket platform = device(null)) {
            readings("HJ002", 1);
            // The stub changes after login, so frequency 90 can reach the session only through a
            // fresh fetch.
            PlatformStub.nodes.get("HJ002").put("frequency", 90);
            send(platform, "IOT_SERVER_LPM:reset,HJ002".getBytes());
            // The reset is handled asynchronously, so the test polls the NODE_SENSORS_DATA session
            // attribute for up to 5 s.
            TestServer.await(() -> ((IotNodeInfoBO) Cache.nodeIdsessionMap.get("HJ002").getAttribute("NODE_SENSORS_DATA")).getFrequency() == 90, 5);
        }
    }
}
