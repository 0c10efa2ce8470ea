/*
 * Runs one framed binary device protocol over MINA sessions. Login binds a device code to a
 * session and starts a polling thread that sends a read frame to each distinct sensor address.
 * Replies are decoded into four readings and uploaded by HTTP PUT. Frames start with 0x77,
 * followed by a byte counting every byte after the header, and outgoing frames end with a wrapping
 * byte sum. Shared state lives in session attributes and Cache.nodeIdsessionMap; handbert closes
 * silent sessions and logout reports the device offline.
 */
package com.alrifen.iot.protocal.impl;

import com.alibaba.fastjson.JSON;
import com.alrifen.iot.bean.IotNodeInfo;
import com.alrifen.iot.bean.IotNodeInfoBO;
import com.alrifen.iot.bean.IotSensorInfo;
import com.alrifen.iot.bean.IotSensorInfoBO;
import com.alrifen.iot.bean.ReturnObj;
import com.alrifen.iot.common.Cache;
import com.alrifen.iot.common.Code;
import com.alrifen.iot.common.Config;
import com.alrifen.iot.common.Constants;
import com.alrifen.iot.mqtt.MqttService;
import com.alrifen.iot.protocal.Iprotocal;
import com.alrifen.iot.server.MinaServer;
import com.alrifen.iot.utils.HttpServiceSender;
import com.alrifen.iot.utils.ObjectUtil;
import com.alrifen.iot.utils.Util;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.mina.core.session.IoSession;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProtocalYw implements Iprotocal {

    public static final Logger LOGGER = LoggerFactory.getLogger(ProtocalYw.class);

    @Override
    public boolean match(IoSession session, byte[] data, String msg) {
        // Always false, so this protocol is never picked through match.
        return false;
    }

    @Override
    public void loginProtocal(IoSession session, byte[] data, String msg, ReturnObj obj) {
        String deviceCode = msg;
        // A null obj means the caller has not logged in yet; msg longer than 60 characters is
        // dropped before msg is tried as a device code.
        if (obj == null) {
            if (msg.length() > 60) {
                return;
            }
            obj = Util.NodeDevice.login(deviceCode);
        }
        if (obj.getStatus().intValue() == Code.ResponseCode.OK.intValue()) {
            session.setAttribute(Constants.DEVICECODE, deviceCode);
            session.setAttribute(Constants.NODE_INFO, obj.getData());
            session.setAttribute(Constants.DATA_CACHE, "");
            session.setAttribute(Constants.PROTOCOL_CATEGORY, this.getClass().getSimpleName());
            // Only one session is kept per device code: an older session loses its device code
            // attribute and is closed at once before the new one is registered.
            if (Cache.nodeIdsessionMap.containsKey(deviceCode)) {
                Cache.nodeIdsessionMap.get(deviceCode).removeAttribute(Constants.DEVICECODE);
                Cache.nodeIdsessionMap.get(deviceCode).close(true);
            }
            Cache.nodeIdsessionMap.put(deviceCode, session);
            // One polling thread is started per login; its hash is stored on the session so any
            // earlier thread for this device sees a mismatch and stops.
            TimerTaskThread timerTaskThread = new TimerTaskThread(obj.getData());
            Thread thread = new Thread(timerTaskThread);
            thread.start();
            session.setAttribute(Constants.THREAD_HASH_CODE, thread.hashCode());
        }
    }

    @Override
    public void analysisData(IoSession session, byte[] data, String msg) {
        Object deviceCode = session.getAttribute(Constants.DEVICECODE);

        // For devices in Cache.deviceMap, the raw frame is mirrored to an MQTT debug topic as text
        // and as hex.
        if (Cache.deviceMap.containsKey(deviceCode)) {
            Map<String, String> map = new HashMap<>();
            map.put("askii", msg);
            map.put("byte", Util.binhexoct.bytesToHex(data));
            MqttService.pubMessage(JSON.toJSONString(map), "/sys/debug/" + deviceCode);
        }
        LOGGER.info("Lora YW 数据=" + msg);
        try {
            if (0x77 == Util.protocal.getOtcFromByte(data[0])) {
                int length = Util.protocal.getOtcFromByte(data[1]);
                // Since the length byte counts every byte after the header, one frame is length +
                // 1 bytes. A buffer holding a whole number of frames also passes, but only the
                // first frame is decoded.
                if (length + 1 == data.length || data.length % (length + 1) == 0) {

                    String address = Util.protocal.getOctFromHexBytes(data, 2, 5);
                    // From index 7: x has its sign at 7 and digits at 8-10, y its sign at 11 and
                    // digits at 12-14, temperature its sign at 15 and digits at 16-17, and battery
                    // sits at 18. Any nonzero sign byte makes the value negative.
                    int i = 7;
                    // each value: one sign byte followed by BCD-style digit bytes
                    float x = (data[i++] == 0x00 ? +1 : -1) *
                            Integer.parseInt(Util.protocal.getHexFromByte(data[i++])
                                    + "" + Util.protocal.getHexFromByte(data[i++])
                                    + Util.protocal.getHexFromByte(data[i++])) / 10000.0f;

                    float y = (data[i++] == 0x00 ? +1 : -1) *
                            Integer.parseInt(Util.protocal.getHexFromByte(data[i++])
                                    + "" + Util.protocal.getHexFromByte(data[i++])
                                    + Util.protocal.getHexFromByte(data[i++])) / 10000.0f;
                    // The hex text of the digit bytes is joined and parsed as a decimal integer,
                    // then x and y are divided by 10000 and temperature by 100. If each byte
                    // renders as two digits, 0x12 0x34 gives 1234, that is 12.34.
                    float temperature = (data[i++] == 0x00 ? +1 : -1) *
                            Integer.parseInt(Util.protocal.getHexFromByte(data[i++])
                                    + "" + Util.protocal.getHexFromByte(data[i++])) / 100f;
                    float battery = Integer.parseInt(Util.protocal.getHexFromByte(data[18]));
                    final List<IotSensorInfo> list = new ArrayList<>();
                    // Readings are indexed 0 to 3 (x, y, temperature, battery) under the frame's
                    // address.
                    list.add(new IotSensorInfo(address, 0, x, deviceCode.toString()));
                    list.add(new IotSensorInfo(address, 1, y, deviceCode.toString()));
                    list.add(new IotSensorInfo(address, 2, temperature, deviceCode.toString()));
                    list.add(new IotSensorInfo(address, 3, battery, deviceCode.toString()));
                    // The HTTP PUT runs on MinaServer.threadPool instead of the session's thread.
                    MinaServer.threadPool.execute(new Runnable() {
                        @Override
                        public void run() {
                            String body = Util.json.object2Json(list);
                            String url = Constants.URL.SENSORS_DATA;
                            HttpServiceSender.doPut(url, Config.IOT_USER_KEY, body);
                        }
                    });
                } else {
                    LOGGER.info("Lora YW 数据不完整，length=" + length + ", datalength=" + data.length);
                    return;
                }
            }
        } catch (Exception e) {
            // Any failure, such as an index past the end of a short buffer or a digit string that
            // is not decimal, is logged and the frame is dropped.
            LOGGER.error("Lora YW 数据解析失败", e);
            return;
        }
    }


    @Override
    public void handbert(IoSession session) {
        try {
            // A session with no node info never logged in, so it is closed.
            if (!session.containsAttribute(Constants.NODE_INFO)) {
                session.close(true);
                return;
            }
            IotNodeInfoBO nodeBO = (IotNodeInfoBO) session.getAttribute(Constants.NODE_INFO);
            if (nodeBO.getFrequency() < 1) {
                return;
            }
            // Allows the reporting interval plus 60 seconds of silence: with frequency 30, the
            // session closes once 90 s pass with no read.
            if (session.getLastReadTime() + (nodeBO.getFrequency() + 60) * 1000 < new Date().getTime()) {
                session.close(true);
            }

        } catch (Exception e) {
            session.close(true);
        }
    }

    @Override
    public void logout(IoSession session) {

        IotNodeInfo iotNodeInfo = new IotNodeInfo();
        // If the session never logged in, string concatenation sends the text "null" as the device
        // code.
        iotNodeInfo.setDevice_code(session.getAttribute(Constants.DEVICECODE) + "");
        iotNodeInfo.setIot_node_status(Code.IOT_NODE_STATUS.offline);
        iotNodeInfo.setLpmKey(Config.IOT_LPM_KEY);
        String body = Util.json.object2Json(iotNodeInfo);
        HttpServiceSender.doPut(Constants.URL.NODE_INFO, Config.IOT_USER_KEY, body);
    }

    @Override
    public void execServer(IoSession session, byte[] data, String msg) {
        // Expects msg as prefix:type,nodeDeviceCode,address,subType; missing fields throw out of
        // this method.
        String subStr = msg.split(":")[1];
        String[] commands = subStr.split(",");
        String type = commands[0];
        String nodeDeviceCode = commands[1];
        String address = commands[2];
        String subType = commands[3];
        // subType must fit a signed byte (-128 to 127), or parseByte throws.
        byte btype = Byte.parseByte(subType);

        // Write frame: header, length 8 (the bytes after the header), a 4-byte address, 0x05,
        // subType and checksum, 9 bytes in all.
        byte command[] = new byte[]{0x77, 0x08};
        command = Util.protocal.append(command, Util.protocal.octInt2ByteArray(Integer.parseInt(address), 4));
        command = Util.protocal.append(command, new byte[]{0x05, btype});
        // checksum: sum of all bytes after the header byte
        byte checksum = 0x00;
        // Byte addition wraps modulo 256, so 0xF0 plus 0x20 leaves 0x10.
        for (int i = 1; i < command.length; i++) {
            checksum += command[i];
        }
        command = Util.protocal.append(command, new byte[]{checksum});

        // The frame goes to the session registered for nodeDeviceCode, not to the session that
        // sent the command.
        IoSession nodeSession = Cache.nodeIdsessionMap.get(nodeDeviceCode);
        Util.mina.write(nodeSession, command);
    }

    /**
     * Builds the read frame for address 1 the way the polling thread does, and prints it.
     */
    public static void main(String[] args) {
        String address = "1";
        byte command[] = new byte[]{0x77, 0x07};
        command = Util.protocal.append(command, Util.protocal.octInt2ByteArray(Integer.parseInt(address), 4));
        command = Util.protocal.append(command, new byte[]{0x04});
        byte checksum = 0x00;
        for (int i = 1; i < command.length; i++) {
            checksum += command[i];
        }
        command = Util.protocal.append(command, new byte[]{checksum});
        System.out.println(command);
    }

    /**
     * Polling loop tied to one login's node info; it writes only to the session currently
     * registered for that device code.
     */
    public class TimerTaskThread implements Runnable {
        private IotNodeInfoBO nodeInfo;

        public TimerTaskThread(IotNodeInfoBO nodeInfo) {
            this.nodeInfo = nodeInfo;
        }

        @Override
        public void run() {
            while (true) {
                try {
                    while (ObjectUtil.isNotEmpty(nodeInfo)) {
                        Integer period = nodeInfo.getFrequency();
                        // The interval is in seconds and at least 2, so a null or tiny frequency
                        // cannot spin the loop.
                        if (period == null || period < 2)
                            period = 2;
                        Thread.sleep(period * 1000);
                        IoSession session = Cache.nodeIdsessionMap.get(nodeInfo.getDevice_code());
                        // With no registered session for the device, the thread ends.
                        if (ObjectUtil.isEmpty(session)) return;
                        // stop when a newer polling thread has taken over this session
                        Integer hashCode = (Integer) session.getAttribute(Constants.THREAD_HASH_CODE);
                        if (hashCode.intValue() != Thread.currentThread().hashCode()) return;
                        // Sensors are read from the session's current node info, not from the copy
                        // this thread holds.
                        List<IotSensorInfoBO> sensorList = ((IotNodeInfoBO) session.getAttribute(Constants.NODE_INFO)).getIotSensorList();
                        Set<String> addressSet = new HashSet<>();
                        for (IotSensorInfoBO tmp : sensorList) {
                            String address;
                            // Sensors that share a sensor_device_id are polled once per round.
                            if (!addressSet.contains(tmp.getSensor_device_id())) {
                                addressSet.add(tmp.getSensor_device_id());
                                address = tmp.getSensor_device_id();
                            } else {
                                continue;
                            }

                            // Read frame: header, length 7, a 4-byte address, 0x04 and checksum, 8
                            // bytes in all.
                            byte command[] = new byte[]{0x77, 0x07};
                            command = Util.protocal.append(command, Util.protocal.octInt2ByteArray(Integer.parseInt(address), 4));
                            command = Util.protocal.append(command, new byte[]{0x04});
                            byte checksum = 0x00;
                            for (int i = 1; i < command.length; i++) {
                                checksum += command[i];
                            }
                            command = Util.protocal.append(command, new byte[]{checksum});

                            Util.mina.write(session, command);
                        }
                    }
                    // Reached only when nodeInfo is empty, which ends the thread.
                    break;
                } catch (Exception e) {
                    // Any exception, such as a non-numeric sensor id or a missing hash attribute,
                    // restarts the loop with a fresh sleep and skips the rest of that round.
                    continue;
                }
            }
        }
    }


}
