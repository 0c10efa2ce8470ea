/*
 * Groups static helpers in nested classes: byte, hex and integer conversions, MINA session writes,
 * node login and resync PUTs to the platform, JSON mapping, Modbus CRC-16, and 32-bit decoding in
 * four byte orders. NodeDevice ties several of them together: it serialises an IotNodeInfo through
 * json, sends it with HttpServiceSender, and parses the reply body back into a ReturnObj.
 * binhexoct builds on protocal.getHexFromByte, and MD5Util builds on binhexoct.
 */
package com.alrifen.iot.utils;

import com.alrifen.iot.bean.IotNodeInfo;
import com.alrifen.iot.bean.ReturnObj;
import com.alrifen.iot.common.Code;
import com.alrifen.iot.common.Config;
import com.alrifen.iot.common.Constants;

import java.io.IOException;
import java.math.BigInteger;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * @Description 工具类
 */
public class Util {

    public static class protocal {

        /**
         * Two characters per byte, e.g. "0A1F" gives {0x0A, 0x1F}; values over 127 wrap, so "FF"
         * becomes -1. An odd trailing character is dropped, and spaces or other non-hex characters
         * throw NumberFormatException.
         */
        public static byte[] hexString2ByteArray(String hex) {
            byte[] bytes = new byte[hex.length() / 2];
            for (int i = 0; i < bytes.length; i++) {
                bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
            }
            return bytes;
        }

        //无符号值
        public static int getOtcFromByte(byte b) {
            // e.g. (byte) 0xFE gives 254 instead of -2.
            return b & 0xFF;
        }

        public static String getHexFromByte(byte b) {
            // Always two upper-case digits, e.g. 10 gives "0A" and -1 gives "FF".
            return String.format("%02X", b & 0xFF);
        }

        //data[start..end] 大端无符号数的十进制文本
        public static String getOctFromHexBytes(byte[] data, int start, int end) {
            // end is inclusive, and signum 1 keeps the value unsigned, e.g. {0x01, 0x2C} gives
            // "300" and {0xFF} gives "255", with no limit on length.
            byte[] bytes = new byte[end - start + 1];
            System.arraycopy(data, start, bytes, 0, bytes.length);
            return new BigInteger(1, bytes).toString();
        }

        public static byte[] append(byte[] data, byte... bytes) {
            // Returns a new array; neither input is changed.
            byte[] result = new byte[data.length + bytes.length];
            System.arraycopy(data, 0, result, 0, data.length);
            System.arraycopy(bytes, 0, result, data.length, bytes.length);
            return result;
        }

        //大端 length 字节
        public static byte[] octInt2ByteArray(int value, int length) {
            byte[] bytes = new byte[length];
            // Fills from the last byte back, shifting 8 bits each time, e.g. (300, 2) gives {0x01,
            // 0x2C}; higher bytes that don't fit are dropped, and the arithmetic shift fills with
            // 0xFF for negatives, so (-2, 2) gives {0xFF, 0xFE}.
            for (int i = length - 1; i >= 0; i--, value >>= 8) {
                bytes[i] = (byte) value;
            }
            return bytes;
        }

        public static byte[] StringToBytes(String str) {
            // Uses the platform default charset.
            return str.getBytes();
        }
    }

    public static class mina {

        public static void write(IoSession session, byte[] data) {
            // MINA writes asynchronously; the returned WriteFuture is not waited on, so a failed
            // write is not reported here.
            session.write(IoBuffer.wrap(data));
        }

        public static void writeStr(IoSession session, String str) {
            write(session, str.getBytes());
        }
    }

    public static class NodeDevice {

        /**
         * Same as loginReturn.
         */
        public static ReturnObj login(String deviceCode) {
            return loginReturn(deviceCode);
        }

        //节点上线, 返回节点及其传感器
        public static ReturnObj loginReturn(String deviceCode) {
            return putNode(Constants.URL.NODE_INFO, deviceCode);
        }

        //重新读取节点
        public static ReturnObj syncDeviceReturn(String deviceCode) {
            return putNode(Constants.URL.SYNC_NODE, deviceCode);
        }

        /**
         * Always reports the node as online with Config.IOT_LPM_KEY. The result is null only when
         * HttpServiceSender hit an IOException; otherwise the body is parsed whatever the HTTP
         * status, so a non-JSON error body surfaces as IllegalArgumentException from
         * json.string2Object.
         */
        private static ReturnObj putNode(String url, String deviceCode) {
            IotNodeInfo iotNodeInfo = new IotNodeInfo();
            iotNodeInfo.setDevice_code(deviceCode);
            iotNodeInfo.setIot_node_status(Code.IOT_NODE_STATUS.online);
            iotNodeInfo.setLpmKey(Config.IOT_LPM_KEY);
            String[] response = HttpServiceSender.doPut(url, Config.IOT_USER_KEY, json.object2Json(iotNodeInfo));
            return response == null ? null : (ReturnObj) json.string2Object(response[1], ReturnObj.class);
        }
    }

    public static class json {
        /**
         * Unknown properties in platform replies are ignored instead of failing; once configured,
         * an ObjectMapper can be shared across threads.
         */
        private static final ObjectMapper MAPPER = new ObjectMapper()
                .configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);

        public static String object2Json(Object obj) {
            try {
                // Honours the NON_NULL annotation on the beans, so null fields are left out.
                return MAPPER.writeValueAsString(obj);
            } catch (IOException e) {
                throw new IllegalArgumentException(e);
            }
        }

        /**
         * The caller casts the result; any malformed input becomes an IllegalArgumentException.
         */
        public static Object string2Object(String str, Class<?> clazz) {
            try {
                return MAPPER.readValue(str, clazz);
            } catch (IOException e) {
                throw new IllegalArgumentException(e);
            }
        }
    }

    public static class binhexoct {

        /**
         * Upper-case, two characters per byte, e.g. {0x01, 0xAB} gives "01AB"; an empty array
         * gives "".
         */
        public static String bytesToHex(byte[] data) {
            StringBuilder sb = new StringBuilder();
            for (byte b : data) {
                sb.append(protocal.getHexFromByte(b));
            }
            return sb.toString();
        }
    }

    public static class date {

        public static Date parse(String pattern, String text) throws ParseException {
            // A new SimpleDateFormat is made on each call because one instance must not be shared
            // across threads; parsing is lenient by default.
            return new SimpleDateFormat(pattern).parse(text);
        }
    }

    public static class crc {

        //Modbus CRC-16, reverse 为 true 时高低字节互换(低字节在前发送)
        public static int getCRC162Int(byte[] data, boolean reverse) {
            // Reflected CRC-16 starting at 0xFFFF with polynomial 0xA001. For 01 03 00 00 00 01
            // the result is 0x0A84, whose low byte goes first on the wire as 84 0A; with reverse
            // set, the method returns 0x840A, ready to be written high byte first.
            int crc = 0xFFFF;
            for (byte b : data) {
                crc ^= b & 0xFF;
                for (int i = 0; i < 8; i++) {
                    crc = (crc & 1) != 0 ? (crc >> 1) ^ 0xA001 : crc >> 1;
                }
            }
            // crc never exceeds 0xFFFF, so crc >> 8 is just the high byte.
            return reverse ? (crc & 0xFF) << 8 | crc >> 8 : crc;
        }
    }

    public static class ByteArrayConveter {

        private static int toInt(byte a, byte b, byte c, byte d) {
            // Each byte is masked to 0..255 before shifting so that sign extension cannot spread 1
            // bits over the higher bytes; the first argument is the most significant.
            return (a & 0xFF) << 24 | (b & 0xFF) << 16 | (c & 0xFF) << 8 | (d & 0xFF);
        }

        //ABCD
        public static int getInt(byte[] b, int i) {
            // Reads b[i..i+3]; fewer than four bytes from i throws ArrayIndexOutOfBoundsException.
            return toInt(b[i], b[i + 1], b[i + 2], b[i + 3]);
        }

        //CDAB
        public static int getInt3412(byte[] b, int i) {
            // Word-swapped: the register pair 00 00 41 48 becomes 0x41480000.
            return toInt(b[i + 2], b[i + 3], b[i], b[i + 1]);
        }

        //DCBA
        public static int getInt4321(byte[] b, int i) {
            // Fully reversed: 00 00 48 41 becomes 0x41480000.
            return toInt(b[i + 3], b[i + 2], b[i + 1], b[i]);
        }

        //BADC
        public static int getInt2143(byte[] b, int i) {
            // Bytes swapped within each word: 48 41 00 00 becomes 0x41480000.
            return toInt(b[i + 1], b[i], b[i + 3], b[i + 2]);
        }

        public static float getFloat(byte[] b, int i) {
            // Reinterprets the bits, e.g. 0x41480000 is 12.5f; each float variant uses the int
            // order of the same name.
            return Float.intBitsToFloat(getInt(b, i));
        }

        public static float getFloat3412(byte[] b, int i) {
            return Float.intBitsToFloat(getInt3412(b, i));
        }

        public static float getFloat4321(byte[] b, int i) {
            return Float.intBitsToFloat(getInt4321(b, i));
        }

        public static float getFloat2143(byte[] b, int i) {
            return Float.intBitsToFloat(getInt2143(b, i));
        }
    }
}
